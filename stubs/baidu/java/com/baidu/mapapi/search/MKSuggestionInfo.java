// Stand-in for the map SDK's MKSuggestionInfo: one suggested place name and its city.
package com.baidu.mapapi.search;

public class MKSuggestionInfo {

	public String city;
	public String key;
}
