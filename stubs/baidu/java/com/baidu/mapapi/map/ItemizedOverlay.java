// Stand-in for the map SDK's ItemizedOverlay: a layer of markers kept in a list, drawn by MapView.
// A tap on marker i is onTap(i); a test taps a marker by calling it.
// The list is read directly, never through size() or createItem(), which subclasses override.
package com.baidu.mapapi.map;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import com.baidu.platform.comapi.basestruct.GeoPoint;

import java.util.ArrayList;
import java.util.List;

public class ItemizedOverlay extends Overlay {

	private final List<OverlayItem> items = new ArrayList<OverlayItem>();
	private final Drawable marker;

	public ItemizedOverlay(Drawable marker, MapView mapView) {
		this.marker = marker;
	}

	/** Each marker with its bottom centre on its point, (x, y) being the map's centre. */
	void draw(Canvas canvas, int x, int y, GeoPoint center, double pixelsPerE6) {
		int w = marker.getIntrinsicWidth();
		int h = marker.getIntrinsicHeight();
		for (OverlayItem item : new ArrayList<OverlayItem>(items)) {
			int left = x + (int) ((item.getPoint().getLongitudeE6() - center.getLongitudeE6()) * pixelsPerE6) - w / 2;
			int bottom = y - (int) ((item.getPoint().getLatitudeE6() - center.getLatitudeE6()) * pixelsPerE6);
			marker.setBounds(left, bottom - h, left + w, bottom);
			marker.draw(canvas);
		}
	}

	public void addItem(OverlayItem item) {
		items.add(item);
	}

	public OverlayItem getItem(int i) {
		return items.get(i);
	}

	public int size() {
		return items.size();
	}

	public void removeAll() {
		items.clear();
	}

	/** The item's point was changed in place; the next draw shows it there. */
	public void updateItem(OverlayItem item) {
	}

	protected OverlayItem createItem(int i) {
		return items.get(i);
	}

	public boolean onTap(int i) {
		return false;
	}
}
