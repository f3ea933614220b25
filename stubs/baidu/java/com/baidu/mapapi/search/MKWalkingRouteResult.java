// Stand-in for the map SDK's MKWalkingRouteResult: a walking route search result (never produced here).
package com.baidu.mapapi.search;

public class MKWalkingRouteResult {
}
