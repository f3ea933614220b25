/*
 * One row of the order list. The type, evaluation state and driver id are kept as strings, so they
 * are matched with equals against "3", "1" or the empty string.
 */
package com.fm1039.taxi.passenger.bean;

/**
 * 描述:我的订单中的一条订单
 */
public class SuccessOrder {

	private String type;// "3"预约, "1"语音叫车
	private String from_add;// 出发地
	private String to_add;// 目的地, 语音叫车为空串
	private String phone;// 司机电话
	private String time;// 用车时间
	/**
	 * An int, unlike the string fields around it, and 0 when it was never set.
	 */
	private int subid;// 订单号, 评价时用
	private String evaluate;// "1"可评价, 其他为已评价
	/**
	 * The empty string and null differ here: null means the setter was never called.
	 */
	private String taxi_uid;// 司机编号, 空串表示没有司机接单

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getFrom_add() {
		return from_add;
	}

	public void setFrom_add(String from_add) {
		this.from_add = from_add;
	}

	public String getTo_add() {
		return to_add;
	}

	public void setTo_add(String to_add) {
		this.to_add = to_add;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public int getSubid() {
		return subid;
	}

	public void setSubid(int subid) {
		this.subid = subid;
	}

	public String getEvaluate() {
		return evaluate;
	}

	public void setEvaluate(String evaluate) {
		this.evaluate = evaluate;
	}

	public String getTaxi_uid() {
		return taxi_uid;
	}

	public void setTaxi_uid(String taxi_uid) {
		this.taxi_uid = taxi_uid;
	}
}
