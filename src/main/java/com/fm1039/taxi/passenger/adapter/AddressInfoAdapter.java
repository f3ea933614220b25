package com.fm1039.taxi.passenger.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.fm1039.taxi.passenger.R;

import java.util.List;

/**
 * 描述:地址列表适配器(出发地、目的地的历史记录与联想地址)
 */
public class AddressInfoAdapter extends BaseAdapter {

	private Context context;
	private List<String> addresses;// 数据源

	public AddressInfoAdapter(Context context, List<String> addresses) {
		this.context = context;
		this.addresses = addresses;
	}

	@Override
	public int getCount() {
		return addresses.size();
	}

	@Override
	public Object getItem(int position) {
		return addresses.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view;
		ViewHolders holder;
		if (convertView == null) {
			view = View.inflate(context, R.layout.from_address_item, null);
			holder = new ViewHolders();
			holder.address = (TextView) view.findViewById(R.id.tv_from_address);
			view.setTag(holder);
		} else {
			view = convertView;
			holder = (ViewHolders) view.getTag();
		}
		holder.address.setText(addresses.get(position));
		return view;
	}

	/**
	 * 视图容器
	 */
	static class ViewHolders {
		TextView address;// 地址
	}
}
