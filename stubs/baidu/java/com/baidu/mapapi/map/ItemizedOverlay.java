// Stand-in for the map SDK's ItemizedOverlay: a layer of markers kept in a list and not drawn.
// A tap on marker i is onTap(i); a test taps a marker by calling it.
// The list is read directly, never through size() or createItem(), which subclasses override.
package com.baidu.mapapi.map;

import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

public class ItemizedOverlay extends Overlay {

	private final List<OverlayItem> items = new ArrayList<OverlayItem>();

	public ItemizedOverlay(Drawable marker, MapView mapView) {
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

	/** The item's point was changed in place; with nothing drawn there is nothing to move. */
	public void updateItem(OverlayItem item) {
	}

	protected OverlayItem createItem(int i) {
		return items.get(i);
	}

	public boolean onTap(int i) {
		return false;
	}
}
