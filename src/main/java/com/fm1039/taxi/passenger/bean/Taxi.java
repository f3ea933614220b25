/*
 * Holds one nearby-taxi record, filled once through the constructor and never changed afterwards.
 * Every value except the two flags stays a String as received, so callers parse coordinates and
 * distance themselves. Only some fields have getters; the rest are stored and not read in this
 * class.
 */
package com.fm1039.taxi.passenger.bean;

/**
 * 描述:附近的出租车(司机), 由gettaxi接口的一条记录生成
 */
public class Taxi {

	private String id;
	private String lng;// 经度
	private String lat;// 纬度
	private String speed;
	private String distance;// 距乘客的距离(米)
	private String username;// 司机名字
	private String cardid;
	private String phone;// 司机电话
	private String company;// 司机归属公司
	private String brand;
	private String deposit;
	private String address;
	private String carid;// 车牌号
	private String reamount;
	/**
	 * Comes in already as a boolean, unlike the other status fields, so no string compare is
	 * needed.
	 */
	private boolean work;// 是否接单
	private boolean iscall;
	private String dateline;
	private String imei;// 车辆imei, 点名叫车时用
	private String phone_state;// "1"为接乘客电话

	/**
	 * The 19 arguments are positional and most are Strings, so two swapped arguments still compile
	 * and are only noticed when the wrong value shows up, such as a plate number in the phone
	 * slot.
	 */
	public Taxi(String id, String lng, String lat, String speed, String distance, String username, String cardid, String phone, String company,
			String brand, String deposit, String address, String carid, String reamount, boolean work, boolean iscall, String dateline,
			String imei, String phone_state) {
		this.id = id;
		this.lng = lng;
		this.lat = lat;
		this.speed = speed;
		this.distance = distance;
		this.username = username;
		this.cardid = cardid;
		this.phone = phone;
		this.company = company;
		this.brand = brand;
		this.deposit = deposit;
		this.address = address;
		this.carid = carid;
		this.reamount = reamount;
		this.work = work;
		this.iscall = iscall;
		this.dateline = dateline;
		this.imei = imei;
		this.phone_state = phone_state;
	}

	public String getId() {
		return id;
	}

	public String getLng() {
		return lng;
	}

	public String getLat() {
		return lat;
	}

	public String getDistance() {
		return distance;
	}

	public String getUsername() {
		return username;
	}

	public String getPhone() {
		return phone;
	}

	public String getCompany() {
		return company;
	}

	public String getCarid() {
		return carid;
	}

	public String getImei() {
		return imei;
	}

	/**
	 * The value is returned as stored; callers compare it with "1" as a string.
	 */
	public String getPhone_state() {
		return phone_state;
	}
}
