// Stand-in for the map SDK's ItemizedOverlay: a layer of markers kept in a list, drawn by MapView.
// A tap on marker i is onTap(i); a test taps a marker by calling it.
// The list is read directly, never through size() or createItem(), which subclasses override.
package com.baidu.mapapi.map;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

public class ItemizedOverlay extends Overlay {

	private final List<OverlayItem> items = new ArrayList<OverlayItem>();
	private final Drawable marker;

	public ItemizedOverlay(Drawable marker, MapView mapView) {
		this.marker = marker;
	}

	/** Each marker with its bottom centre on its point. */
	void draw(Canvas canvas, MapView map) {
		int w = marker.getIntrinsicWidth();
		int h = marker.getIntrinsicHeight();
		for (OverlayItem item : new ArrayList<OverlayItem>(items)) {
			int[] at = map.toPixels(item.getPoint());
			marker.setBounds(at[0] - w / 2, at[1] - h, at[0] + w / 2, at[1]);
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
