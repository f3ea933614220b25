// Stand-in for the map SDK's MKPoiResult: a place search result (never produced here).
package com.baidu.mapapi.search;

public class MKPoiResult {
}
