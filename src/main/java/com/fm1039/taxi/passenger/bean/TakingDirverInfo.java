/*
 * A driver record that is Serializable so it can travel in an Intent Bundle. All fields are plain
 * values; lat and lng are doubles that stay 0.0 when not set.
 */
package com.fm1039.taxi.passenger.bean;

import java.io.Serializable;

/**
 * 描述:语音叫车成功后接单司机的信息, 由TakingCarActivity放在Bundle里交给HomeActivity
 */
public class TakingDirverInfo implements Serializable {

	/**
	 * Fixed at 1, and BookingDirverInfo declares its own. With the same id, adding a field still
	 * lets older serialized forms load, and the new field takes its default value.
	 */
	private static final long serialVersionUID = 1L;

	private String username;// 司机姓名
	private String carid;// 车牌号
	/**
	 * Test for the literal text "null" with equals before parsing, since Integer.parseInt("null")
	 * throws NumberFormatException.
	 */
	private String distance;// 司机距离(米), 可能为"null"
	private String phone;// 司机电话
	private String company;// 司机公司
	private String complain;// 投诉次数
	private String subscribeNum;// 成功订单数
	private String imei;// 车辆imei
	/**
	 * An int order number that stays 0 when never set.
	 */
	private int subid;// 订单号
	/**
	 * lat and lng both default to 0.0, which is a real coordinate, so an unset position cannot be
	 * told apart from one at 0,0.
	 */
	private double lat;// 司机纬度
	private double lng;// 司机经度

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getCarid() {
		return carid;
	}

	public void setCarid(String carid) {
		this.carid = carid;
	}

	public String getDistance() {
		return distance;
	}

	public void setDistance(String distance) {
		this.distance = distance;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getCompany() {
		return company;
	}

	public void setCompany(String company) {
		this.company = company;
	}

	public String getComplain() {
		return complain;
	}

	public void setComplain(String complain) {
		this.complain = complain;
	}

	public String getSubscribeNum() {
		return subscribeNum;
	}

	public void setSubscribeNum(String subscribeNum) {
		this.subscribeNum = subscribeNum;
	}

	public String getImei() {
		return imei;
	}

	public void setImei(String imei) {
		this.imei = imei;
	}

	public int getSubid() {
		return subid;
	}

	public void setSubid(int subid) {
		this.subid = subid;
	}

	public double getLat() {
		return lat;
	}

	public void setLat(double lat) {
		this.lat = lat;
	}

	public double getLng() {
		return lng;
	}

	public void setLng(double lng) {
		this.lng = lng;
	}
}
