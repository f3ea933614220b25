package com.fm1039.taxi.passenger.bean;

import java.io.Serializable;

/**
 * 描述:预约成功后接单司机的信息, 由BookingCarActivity放在Bundle里交给BookingCarOkActivity
 */
public class BookingDirverInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private String username;// 司机姓名
	private String carid;// 车牌号
	private String phone;// 司机电话
	private String company;// 司机公司
	private String complain;// 投诉次数
	private String subscribeNum;// 成功订单数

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
}
