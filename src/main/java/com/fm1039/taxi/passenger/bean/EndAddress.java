/*
 * Holds one address string; the setter does no checks, so null and empty values pass through
 * unchanged.
 */
package com.fm1039.taxi.passenger.bean;

/**
 * 描述:目的地历史记录 (endaddress表的一行)
 */
public class EndAddress {

	private String address;

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}
}
