// Stand-in for the map SDK's MKTransitRouteResult: a transit route search result (never produced here).
package com.baidu.mapapi.search;

public class MKTransitRouteResult {
}
