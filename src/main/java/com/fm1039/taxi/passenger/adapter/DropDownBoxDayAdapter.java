/*
 * Binds day strings to drop_down_box_item rows, one per row in tv_drop_down; apart from the layout
 * it is a plain ArrayAdapter.
 */
package com.fm1039.taxi.passenger.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.fm1039.taxi.passenger.R;

import java.util.List;

/**
 * 描述:预约时间的日期下拉框适配器(今天、明天、后天)
 */
public class DropDownBoxDayAdapter extends ArrayAdapter<String> {

	public DropDownBoxDayAdapter(Context context, List<String> datas) {
		super(context, R.layout.drop_down_box_item, R.id.tv_drop_down, datas);
	}
}
