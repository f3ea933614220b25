// Stand-in for the map SDK's MapController: keeps the view state it is given (centre, zoom,
// rotation, compass margin, click flag, span); moves happen at once, with no animation.
package com.baidu.mapapi.map;

import com.baidu.platform.comapi.basestruct.GeoPoint;

public class MapController {

	GeoPoint center;
	float zoom;
	private int rotation;
	private int compassX;
	private int compassY;
	private boolean clickEnabled;
	private int latSpanE6;
	private int lonSpanE6;

	MapController() {
	}

	public void setCompassMargin(int x, int y) {
		compassX = x;
		compassY = y;
	}

	public void setZoom(float zoom) {
		this.zoom = zoom;
	}

	public void enableClick(boolean enabled) {
		clickEnabled = enabled;
	}

	public void setRotation(int rotation) {
		this.rotation = rotation;
	}

	public void animateTo(GeoPoint point) {
		center = point;
	}

	public void setCenter(GeoPoint point) {
		center = point;
	}

	/**
	 * Only stored: the zoom stays as it is, whereas the real call zooms to fit the span.
	 */
	public void zoomToSpan(int latSpanE6, int lonSpanE6) {
		this.latSpanE6 = latSpanE6;
		this.lonSpanE6 = lonSpanE6;
	}
}
