// Stand-in for the map SDK's MKBusLineResult: a bus line search result (never produced here).
package com.baidu.mapapi.search;

public class MKBusLineResult {
}
