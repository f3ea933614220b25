// Stand-in for the map SDK's MapView (the renderer): a ViewGroup that draws a plain background
// and the markers of its marker layers around the centre. It holds its overlays, its controller's
// state and the traffic flag; views added with MapView.LayoutParams are real children, laid out
// with their bottom centre on their point, so popups show and can be clicked.
package com.baidu.mapapi.map;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import com.baidu.mapapi.BMapManager;
import com.baidu.platform.comapi.basestruct.GeoPoint;

import java.util.ArrayList;
import java.util.List;

public class MapView extends ViewGroup {

	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private final MapController controller = new MapController();
	private boolean traffic;
	private boolean builtInZoomControls;
	private MKMapViewListener listener;

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (getBackground() == null) {
			setBackgroundColor(0xFFECE9E1);
		}
	}

	public MapController getController() {
		return controller;
	}

	/** The point the controller last centred on, or null before any. */
	public GeoPoint getMapCenter() {
		return controller.center;
	}

	public List<Overlay> getOverlays() {
		return overlays;
	}

	public void setTraffic(boolean traffic) {
		this.traffic = traffic;
	}

	public boolean isTraffic() {
		return traffic;
	}

	public void setBuiltInZoomControls(boolean on) {
		builtInZoomControls = on;
	}

	public void regMapViewListener(BMapManager manager, MKMapViewListener listener) {
		this.listener = listener;
	}

	/** Thread-safe, as a view's postInvalidate is. */
	public void refresh() {
		postInvalidate();
	}

	/**
	 * Empty, as are onResume and onPause; the real view releases or pauses its renderer.
	 */
	public void destroy() {
	}

	public void onResume() {
	}

	public void onPause() {
	}

	public void onSaveInstanceState(Bundle outState) {
	}

	public void onRestoreInstanceState(Bundle savedInstanceState) {
	}

	/** Markers sit around the centre at the zoom set: a world 256 dp wide at zoom 0. */
	@Override
	protected void dispatchDraw(Canvas canvas) {
		if (controller.center != null) {
			// Only marker layers are drawn; route and my-location layers, which the real view
			// draws, are skipped.
			for (Overlay overlay : new ArrayList<Overlay>(overlays)) {
				if (overlay instanceof ItemizedOverlay) {
					((ItemizedOverlay) overlay).draw(canvas, this);
				}
			}
		}
		super.dispatchDraw(canvas);
	}

	/** Where the point is on this view, in pixels ({x, y}); the centre is the view's middle. */
	int[] toPixels(GeoPoint point) {
		// Linear in both axes; the real map uses a Mercator projection, which stretches
		// north-south distances away from the equator.
		double pixelsPerE6 = 256 * Math.pow(2, controller.zoom) / 360 / 1E6 * getResources().getDisplayMetrics().density;
		return new int[] { getWidth() / 2 + (int) ((point.getLongitudeE6() - controller.center.getLongitudeE6()) * pixelsPerE6),
				getHeight() / 2 - (int) ((point.getLatitudeE6() - controller.center.getLatitudeE6()) * pixelsPerE6) };
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		measureChildren(widthMeasureSpec, heightMeasureSpec);
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l;
		int height = b - t;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE) {
				continue;
			}
			int w = child.getMeasuredWidth();
			int h = child.getMeasuredHeight();
			int[] anchor = { width / 2, height / 2 };
			GeoPoint point = ((LayoutParams) child.getLayoutParams()).point;
			if (point != null && controller.center != null) {
				anchor = toPixels(point);
			}
			// The child's alignment is ignored here; the real view places the child by it.
			int left = anchor[0] - w / 2;
			int top = anchor[1] - h;
			child.layout(left, top, left + w, top + h);
		}
	}

	/** Child layout parameters: size, the point the child belongs to and its alignment there. */
	public static class LayoutParams extends ViewGroup.LayoutParams {

		public static final int BOTTOM_CENTER = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;

		public GeoPoint point;
		public int alignment;

		public LayoutParams(int width, int height, GeoPoint point, int alignment) {
			super(width, height);
			this.point = point;
			this.alignment = alignment;
		}
	}
}
