/*
 * Binds a list of Taxi records to rows of a nearby-driver list, each row showing the driver's
 * name, company, plate, distance and arrival estimate, with a call button and a voice-hail button.
 * getView inflates a row only when no recycled one is offered and caches its child views in a
 * ViewHolders tag, so reuse only rebinds data. One distance string drives both the distance text
 * and the arrival bucket. The call button dials only when phone_state is "1"; the voice button
 * passes the taxi's IMEI to HomeActivity, or opens the login screen when no login is stored.
 */
package com.fm1039.taxi.passenger.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.fm1039.taxi.passenger.R;
import com.fm1039.taxi.passenger.activity.HomeActivity;
import com.fm1039.taxi.passenger.activity.LoginBeforeActivity;
import com.fm1039.taxi.passenger.bean.Taxi;

import java.math.BigDecimal;
import java.util.List;

/**
 * 附近司机适配器
 * 
 */
public class NearbyDirverAdapter extends BaseAdapter {

	private Context context;
	/**
	 * Scratch fields overwritten on every getView call; they hold the row being bound, not state
	 * shared between rows.
	 */
	private View view;
	private ViewHolders holder;// 视图容器
	private List<Taxi> dirverLists;// 数据源

	public NearbyDirverAdapter(Context context, List<Taxi> dirverLists) {
		this.context = context;
		this.dirverLists = dirverLists;
	}

	@Override
	public int getCount() {
		return dirverLists.size();
	}

	@Override
	public Object getItem(int position) {
		return dirverLists.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// 以下两步为复用机制
		if (convertView == null) {// 如果之前没有缓存
			holder = new ViewHolders();
			// 把条目布局填充成View对象
			view = View.inflate(context, R.layout.nearby_dirver_list_item, null);
			holder.dirver_name = (TextView) view.findViewById(R.id.tv_nearby_dirver_name);// 司机名字
			holder.dirver_company = (TextView) view.findViewById(R.id.tv_nearby_dirver_company);// 司机归属
			holder.dirver_number = (TextView) view.findViewById(R.id.tv_nearby_dirver_number);// 出租车牌号
			holder.dirver_kilo = (TextView) view.findViewById(R.id.tv_nearby_dirver_kilo);// 距离你多少千米
			holder.dirver_minute = (TextView) view.findViewById(R.id.tv_nearby_dirver_minute);// 预估多久到达
			holder.dirver_phone = (Button) view.findViewById(R.id.bt_nearby_dirver_phone);// 打电话
			holder.dirver_voice = (Button) view.findViewById(R.id.bt_nearby_dirver_voice);// 声音点播
			view.setTag(holder);// 背后的绳子--其实就是给View绑定一个数据
		} else {
			view = convertView;
			holder = (ViewHolders) view.getTag();
		}
		// Final so the listeners below act on this row's taxi; binding a recycled row replaces
		// both listeners.
		final Taxi taxi = dirverLists.get(position);// 获取当前条目对应的司机
		holder.dirver_name.setText(taxi.getUsername());// 司机名字
		holder.dirver_company.setText(taxi.getCompany());// 司机归属
		holder.dirver_number.setText(taxi.getCarid());// 出租车牌号

		// Distance is a string of metres; four or more characters switch to kilometres rounded
		// half-up to two places, e.g. "1234" gives 1.234, shown as 1.23公里, while "850" shows as
		// 850米.
		if (taxi.getDistance().length() >= 4) {// 大于4位转换公里
			float distance = Float.valueOf(taxi.getDistance())/1000;
			BigDecimal dis = new BigDecimal(distance);
			double number = dis.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
			holder.dirver_kilo.setText(number + "公里");// 距离你多少千米
		} else {
			holder.dirver_kilo.setText(taxi.getDistance() + "米");// 距离你多少米
		}

		// Integer.valueOf needs a whole-number string and throws NumberFormatException otherwise.
		// Buckets: under 2000 gives 5 minutes, 2000 to 5000 gives 10, 5001 to 10000 gives 20 (5000
		// falls in the earlier branch), above 10000 gives 30 plus.
		int metres = Integer.valueOf(taxi.getDistance());
		if (metres < 2000) {
			holder.dirver_minute.setText("预计到达5分钟");
		} else {// 2000-5000 5000-10000 10000以上
			if (metres >= 2000 && metres <= 5000) {
				holder.dirver_minute.setText("预计到达10分钟");
			} else if (metres >= 5000 && metres <= 10000) {
				holder.dirver_minute.setText("预计到达20分钟");
			} else {
				holder.dirver_minute.setText("预计30分钟以上");
			}

		}

		// Any value other than "1" shows the disabled icon, but the button stays clickable and its
		// click shows a toast instead.
		if (!taxi.getPhone_state().equals("1")) {//不接乘客的电话
			holder.dirver_phone.setBackgroundResource(R.drawable.img_no_phone);
		} else {
			holder.dirver_phone.setBackgroundResource(R.drawable.bt_img_phone_selector);
		}

		holder.dirver_phone.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (taxi.getPhone_state().equals("1")) {
					// ACTION_DIAL only opens the dialer with the number filled in; the user still
					// places the call.
					context.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse(String.format("tel:%s", taxi.getPhone()))));
				} else {
					Toast.makeText(context, "抱歉，司机设置了不接乘客电话", Toast.LENGTH_SHORT).show();
				}
			}
		});

		holder.dirver_voice.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Login is judged only by both username and password being present in the private
				// "config" preferences.
				SharedPreferences sp = context.getSharedPreferences("config", Context.MODE_PRIVATE);
				String username = sp.getString("username", null);
				String password = sp.getString("password", null);
				if (username != null && password != null) {// 登录
					HomeActivity.getInstance().startTakingCar(taxi.getImei());
				} else {// 跳转登录页面
					Intent intent = new Intent(context, LoginBeforeActivity.class);
					// The cast below requires the adapter's context to be an Activity.
					context.startActivity(intent);
					((Activity) context).overridePendingTransition(R.anim.tran_in, R.anim.tran_out);
				}
			}
		});
		return view;
	}

	/**
	 * 视图容器
	 * 
	 */
	static class ViewHolders {
		TextView dirver_name;// 司机名字
		TextView dirver_company;// 司机归属
		TextView dirver_number;// 出租车牌号
		TextView dirver_kilo;// 距离你多少千米
		TextView dirver_minute;// 估计自己多久到达
		Button dirver_phone;// 打电话
		Button dirver_voice;// 声音点播
	}
}
