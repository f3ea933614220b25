/*
 * Binds a list of address strings to from_address_item rows, putting each string into
 * tv_from_address; everything else is plain ArrayAdapter behavior.
 */
package com.fm1039.taxi.passenger.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.fm1039.taxi.passenger.R;

import java.util.List;

/**
 * 描述:地址列表适配器(出发地、目的地的历史记录与联想地址)
 */
public class AddressInfoAdapter extends ArrayAdapter<String> {

	public AddressInfoAdapter(Context context, List<String> datas) {
		super(context, R.layout.from_address_item, R.id.tv_from_address, datas);
	}
}
