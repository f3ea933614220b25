// Stand-in for the map SDK's MKRoutePlan: one plan of a driving search, made of routes.
package com.baidu.mapapi.search;

import java.util.List;

public class MKRoutePlan {

	private final List<MKRoute> routes;

	MKRoutePlan(List<MKRoute> routes) {
		this.routes = routes;
	}

	public MKRoute getRoute(int i) {
		return routes.get(i);
	}
}
