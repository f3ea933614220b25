/*
 * Adds no fields, so a booked driver carries the same serializable data as TakingDirverInfo under
 * its own type.
 */
package com.fm1039.taxi.passenger.bean;

/**
 * 描述:预约成功后接单司机的信息, 由BookingCarActivity放在Bundle里交给BookingCarOkActivity;
 * 与立即打车的司机信息相同(用到其中的姓名、车牌、电话、公司、投诉次数、成功订单数)
 */
public class BookingDirverInfo extends TakingDirverInfo {

	private static final long serialVersionUID = 1L;
}
