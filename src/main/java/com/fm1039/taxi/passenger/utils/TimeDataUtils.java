/*
 * Builds the option lists for a day, hour and minute picker: three day labels, the hours 00 to 23
 * as two digits, and minutes in ten-minute steps.
 */
package com.fm1039.taxi.passenger.utils;

import java.util.ArrayList;
import java.util.List;

public class TimeDataUtils {
	public static List<String> getDay(){
		List<String> datas = new ArrayList<String>();
		datas.add("今天");
		datas.add("明天");
		datas.add("后天");
		return datas;
	}
	
	public static List<String> getHour(){
		List<String> data_hours = new ArrayList<String>();
		for (int i = 0; i < 24; i++) {
			// Pads single digits, so 7 becomes "07".
			if (i < 10) {
				data_hours.add("0" + i);
			} else {
				data_hours.add(i + "");
			}
		}
		return data_hours;
	}
	
	public static List<String> getMinute(){
		List<String> datas_minute = new ArrayList<String>();
		// Appending "0" to 0 through 5 gives six values, "00", "10" and so on up to "50".
		for(int min = 0;min <=5;min++){
			datas_minute.add(min+"0");
		}
		return datas_minute;
	}
}
