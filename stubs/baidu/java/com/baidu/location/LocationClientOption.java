// Stand-in for the location SDK's LocationClientOption: only the scan span is used by LocationClient.
package com.baidu.location;

public class LocationClientOption {

	private boolean openGps;
	private String coorType;
	int scanSpan;

	public void setOpenGps(boolean openGps) {
		this.openGps = openGps;
	}

	/**
	 * Stored only: real fixes use this coordinate type.
	 */
	public void setCoorType(String coorType) {
		this.coorType = coorType;
	}

	public void setScanSpan(int scanSpan) {
		this.scanSpan = scanSpan;
	}
}
