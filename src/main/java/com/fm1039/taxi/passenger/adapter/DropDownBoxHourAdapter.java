package com.fm1039.taxi.passenger.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.fm1039.taxi.passenger.R;

import java.util.List;

/**
 * 描述:预约时间的小时、分钟下拉框适配器(两位数字, 例如 "07"、"50")
 */
public class DropDownBoxHourAdapter extends BaseAdapter {

	private Context context;
	private List<String> datas;// 数据源

	public DropDownBoxHourAdapter(Context context, List<String> datas) {
		this.context = context;
		this.datas = datas;
	}

	@Override
	public int getCount() {
		return datas.size();
	}

	/**
	 * 选中的文字, BookingCarActivity通过getItemAtPosition取得
	 */
	@Override
	public Object getItem(int position) {
		return datas.get(position);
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
			view = View.inflate(context, R.layout.drop_down_box_hour_item, null);
			holder = new ViewHolders();
			holder.text = (TextView) view.findViewById(R.id.tv_drop_down);
			view.setTag(holder);
		} else {
			view = convertView;
			holder = (ViewHolders) view.getTag();
		}
		holder.text.setText(datas.get(position));
		return view;
	}

	/**
	 * 视图容器
	 */
	static class ViewHolders {
		TextView text;
	}
}
