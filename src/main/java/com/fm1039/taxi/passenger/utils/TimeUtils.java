/*
 * Formats today's date and measures how far a chosen booking time lies from now, using the
 * device's default time zone.
 */
package com.fm1039.taxi.passenger.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 描述:预约时间计算
 */
public class TimeUtils {

	/**
	 * 当前日期
	 * 
	 * @return "yyyy-MM-dd", 例如 "2013-05-07"; BookingCarActivity按"-"拆成年、月、日三段
	 */
	public static String getLocalTime() {
		// SimpleDateFormat keeps state in the instance, so each call builds its own instead of
		// sharing a static one.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
		return format.format(new Date());
	}

	/**
	 * 计算预约时间距现在还有多久
	 * 
	 * @param selectTime "yyyy-MM-dd HH:mm:ss", 由BookingCarActivity拼成. 按宽松模式解析,
	 *            所以 日+1 超过月底、"24"点、":60"秒 都会顺延, 例如 "2013-05-31 24:10:60" 即 2013-06-01 00:11:00
	 * @return [0] 相差的整小时数, [1] 除去整小时后剩下的分钟数 (都向零取整; 预约时间已过时两者都不大于0).
	 *         例如相差1小时10分为 {1, 10}, 相差55分为 {0, 55}. 无法解析时为 {0, 0}
	 */
	public static int[] compareTime(String selectTime) {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		try {
			Date select = format.parse(selectTime);
			// Integer division drops partial minutes: 59 999 ms gives 0. Example: 70 minutes ahead
			// gives {1, 10}, and 70 minutes past gives -70 / 60 = -1 and -70 % 60 = -10, so {-1,
			// -10}.
			long minutes = (select.getTime() - System.currentTimeMillis()) / (60 * 1000);
			return new int[] { (int) (minutes / 60), (int) (minutes % 60) };
		} catch (ParseException e) {
			e.printStackTrace();
			return new int[] { 0, 0 };
		}
	}
}
