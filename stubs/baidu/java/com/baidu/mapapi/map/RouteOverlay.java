// Stand-in for the map SDK's RouteOverlay: a layer holding one route (not drawn); its spans are
// those of the route's points.
package com.baidu.mapapi.map;

import android.app.Activity;

import com.baidu.mapapi.search.MKRoute;
import com.baidu.platform.comapi.basestruct.GeoPoint;

public class RouteOverlay extends Overlay {

	private MKRoute route;

	public RouteOverlay(Activity activity, MapView mapView) {
	}

	public void setData(MKRoute route) {
		this.route = route;
	}

	public void removeAll() {
		route = null;
	}

	public int getLatSpanE6() {
		if (route == null) {
			return 0;
		}
		int min = Integer.MAX_VALUE;
		int max = Integer.MIN_VALUE;
		for (GeoPoint p : route.getArrayPoints()) {
			min = Math.min(min, p.getLatitudeE6());
			max = Math.max(max, p.getLatitudeE6());
		}
		return max - min;
	}

	public int getLonSpanE6() {
		if (route == null) {
			return 0;
		}
		int min = Integer.MAX_VALUE;
		int max = Integer.MIN_VALUE;
		for (GeoPoint p : route.getArrayPoints()) {
			min = Math.min(min, p.getLongitudeE6());
			max = Math.max(max, p.getLongitudeE6());
		}
		return max - min;
	}
}
