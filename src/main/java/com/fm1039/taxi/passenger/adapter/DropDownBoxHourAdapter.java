/*
 * Works like the day adapter but uses drop_down_box_hour_item rows with the same tv_drop_down text
 * id, so both layouts must define that id.
 */
package com.fm1039.taxi.passenger.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.fm1039.taxi.passenger.R;

import java.util.List;

/**
 * 描述:预约时间的小时、分钟下拉框适配器(两位数字, 例如 "07"、"50")
 */
public class DropDownBoxHourAdapter extends ArrayAdapter<String> {

	public DropDownBoxHourAdapter(Context context, List<String> datas) {
		super(context, R.layout.drop_down_box_hour_item, R.id.tv_drop_down, datas);
	}
}
