package com.fm1039.taxi.passenger.bean;

/**
 * 描述:出发地历史记录 (startaddress表的一行)
 */
public class StartAddress {

	private String address;

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}
}
