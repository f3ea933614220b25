// Stand-in for the map SDK's MKGeocoderAddressComponent: the parts of an address (null when unknown).
package com.baidu.mapapi.search;

public class MKGeocoderAddressComponent {

	public String city;
	public String street;
	public String streetNumber;
}
