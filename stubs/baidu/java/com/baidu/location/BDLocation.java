// Stand-in for the location SDK's BDLocation: one fix in degrees, as LocationClient reports it.
// The setting it comes from gives no accuracy or heading, so both are 0.
package com.baidu.location;

public class BDLocation {

	private final double latitude;
	private final double longitude;

	BDLocation(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	/**
	 * Always 0 here, while a real fix reports its accuracy radius in metres.
	 */
	public float getRadius() {
		return 0f;
	}

	public float getDerect() {
		return 0f;
	}
}
