// Stand-in for the map SDK's MKRoute: one route as its points in order and its length in metres.
package com.baidu.mapapi.search;

import com.baidu.platform.comapi.basestruct.GeoPoint;

import java.util.List;

public class MKRoute {

	private final List<GeoPoint> points;
	private final int distance;

	MKRoute(List<GeoPoint> points, int distance) {
		this.points = points;
		this.distance = distance;
	}

	public List<GeoPoint> getArrayPoints() {
		return points;
	}

	public int getDistance() {
		return distance;
	}
}
