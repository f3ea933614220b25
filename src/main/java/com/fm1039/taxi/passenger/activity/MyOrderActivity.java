/*
 * Shows the passenger's orders as a paged list, ten per request, with the two totals the server
 * returns shown above it. onCreate reads the saved credentials and starts TaskGetOrder for page 1.
 * Its onPostExecute appends the parsed orders to the shared orders list, advances page, rebinds
 * MyorderAdapter and posts the totals to handler, which stores count and decides whether the more
 * link shows. The more link repeats the request for the next page until orders.size() reaches
 * count. Rating a driver opens EvaluateDirverActivity with the row position as request code, and
 * onActivityResult uses that position to mark the row.
 */
package com.fm1039.taxi.passenger.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.fm1039.taxi.passenger.R;
import com.fm1039.taxi.passenger.bean.SuccessOrder;
import com.fm1039.taxi.passenger.utils.ActivityManager;
import com.fm1039.taxi.passenger.utils.Api;
import com.fm1039.taxi.passenger.utils.NetWorkUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//我的订单
public class MyOrderActivity extends Activity implements OnClickListener {

	private TextView tv_ok_number, tv_cancle_number,tv_more;// 完成订单数目，投诉中订单的数目，更多
	private ListView lv_my_order;// 我的订单列表
	private String username, password;// 用户名密码
	private MyorderAdapter adapter;// 我的订单适配器
	public static final int COUNT_NUMBER = 0;// 订单总数标识
	/**
	 * Server total of orders, set only by handler from each response; it stays 0 until the first
	 * response arrives, and the more link compares it with orders.size().
	 */
	private int count;// 分页中数据总数
	/**
	 * Next page to request; it starts at 1 and goes up after each successful response, so the more
	 * link fetches the following page.
	 */
	private int page = 1;// 页数
	/**
	 * Every order loaded so far across all pages; the adapter reads this same list, and each
	 * response appends to it rather than replacing it.
	 */
	private List<SuccessOrder> orders = new ArrayList<SuccessOrder>();
	/**
	 * Visible while a TaskGetOrder runs; onClick checks it so a second request for the same page
	 * is not started.
	 */
	private ProgressBar pb;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_order_activity);
		ActivityManager.getInstance().addActivity(this);
		initFindViewById();
		if (!NetWorkUtils.isNetworkAvailable(this)) {
			Toast.makeText(getApplicationContext(), "网络有问题，请检查",
					Toast.LENGTH_SHORT).show();
		} else {
			// Credentials are read from the config preferences only when a network is available;
			// otherwise username and password are still null when the task below starts.
			SharedPreferences sp = getSharedPreferences("config", MODE_PRIVATE);
			username = sp.getString("username", null);
			password = sp.getString("password", null);
		}
		// 获取订单列表
		new TaskGetOrder().execute(username, password, String.valueOf(page),
				"10");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		ActivityManager.getInstance().finishActivity(this);
	}

	private void initFindViewById() {
		Button bt_my_order_back = (Button) findViewById(R.id.bt_my_order_back);// 返回
		bt_my_order_back.setOnClickListener(this);
		tv_ok_number = (TextView) findViewById(R.id.tv_my_order_ok_number);
		tv_cancle_number = (TextView) findViewById(R.id.tv_my_order_cancle_number);
		lv_my_order = (ListView) findViewById(R.id.lv_my_order);
		pb = (ProgressBar) findViewById(R.id.my_order_pb);
		tv_more = (TextView) findViewById(R.id.tv_more);
		tv_more.setOnClickListener(this);
		Button bt_publish_rule = (Button) findViewById(R.id.bt_publish_rule);
		bt_publish_rule.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bt_my_order_back:
			finish();
			overridePendingTransition(R.anim.slide_out_left,
					R.anim.slide_out_right);
			break;
		case R.id.bt_publish_rule:
			Intent intent = new Intent(getApplicationContext(),
					PublishRuleActivity.class);
			startActivity(intent);
			overridePendingTransition(R.anim.tran_in, R.anim.tran_out);
			break;
		case R.id.tv_more:
			// Everything is loaded once the list size equals the server total. Otherwise the next
			// page of 10 is requested, unless a page is still loading (the progress bar shows).
			if (orders.size() == count) {
				Toast.makeText(getApplicationContext(), "已经没有更多数据了",
						Toast.LENGTH_SHORT).show();
			} else if (pb.getVisibility() != View.VISIBLE) {
				// With a count of 23, pages 1 and 2 bring orders to 10 and then 20, leaving page
				// at 3; the third request brings 23, and after that a tap only shows the no-more
				// toast.
				new TaskGetOrder().execute(username, password,
						String.valueOf(page), "10");
			}
			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Result code 3 marks a row as rated. requestCode is the list position the adapter passed
		// to startActivityForResult, so it indexes straight into orders, and an evaluate value of
		// "0" makes getView show the rated label instead of the rating button.
		switch (resultCode) {
		case 3:
			orders.get(requestCode).setEvaluate("0");
			adapter.notifyDataSetChanged();
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		// Back finishes with the same slide animation as the back button, and the event still
		// reaches super.onKeyDown.
		case KeyEvent.KEYCODE_BACK:
			finish();
			overridePendingTransition(R.anim.slide_out_left,
					R.anim.slide_out_right);
			break;
		}
		return super.onKeyDown(keyCode, event);
	}

	// 我的订单适配器
	private class MyorderAdapter extends BaseAdapter {
		/**
		 * holder and view are fields that getView overwrites on every call; nothing reads them
		 * between calls.
		 */
		private ViewHolders holder;
		private View view;
		private Context context;
		/**
		 * This is the activity's orders list itself, so orders appended there show once the
		 * adapter is notified or set again.
		 */
		private List<SuccessOrder> orders;

		public MyorderAdapter(Context context, List<SuccessOrder> orders) {
			this.context = context;
			this.orders = orders;
		}

		@Override
		public int getCount() {
			return orders.size();
		}

		@Override
		public Object getItem(int position) {
			return orders.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A row is inflated and its child views are cached in a ViewHolders tag only when no
			// recycled view is offered; a recycled view brings its holder back through getTag.
			if (convertView == null) {
				view = View.inflate(context, R.layout.my_order_item, null);
				holder = new ViewHolders();
				holder.type = (ImageView) view
						.findViewById(R.id.iv_my_order_type);
				holder.time = (TextView) view.findViewById(R.id.tv_my_order_time);
				holder.from_add = (TextView) view.findViewById(R.id.tv_my_order_from_address);
				holder.to_add = (TextView) view.findViewById(R.id.tv_my_order_to_address);
				holder.phone = (Button) view.findViewById(R.id.bt_my_order_phone);
				holder.evaluate = (Button) view.findViewById(R.id.bt_my_order_evaluate);
				holder.alreadyevaluate = (TextView) view.findViewById(R.id.tv_already_evaluate);
				view.setTag(holder);
			} else {
				view = convertView;
				holder = (ViewHolders) view.getTag();
			}

			final SuccessOrder successOrder = orders.get(position);
			// 到的时间
			holder.time.setText(successOrder.getTime());
			// 设置订单类型及地址
			if (successOrder.getType().equals("3")) {
				holder.from_add.setVisibility(View.VISIBLE);
				holder.type.setImageResource(R.drawable.img_booking_notification);
				holder.from_add.setText("从:" + successOrder.getFrom_add());
				holder.to_add.setText("到:" + successOrder.getTo_add());
			} else {
				holder.type.setImageResource(R.drawable.img_taking_notification);
				holder.to_add.setText(successOrder.getFrom_add());
				holder.from_add.setVisibility(View.INVISIBLE);
			}

			// An empty driver id marks an unfinished order: the dial and rate buttons are hidden
			// and only the unfinished label shows. Otherwise an evaluate flag of "1" offers the
			// rating button, and any other value shows the rated label.
			if (successOrder.getTaxi_uid().equals("")) {
				holder.evaluate.setVisibility(View.INVISIBLE);
				holder.phone.setVisibility(View.INVISIBLE);
				holder.alreadyevaluate.setVisibility(View.VISIBLE);
				holder.alreadyevaluate.setText("未完成   ");
			}else {
				holder.phone.setVisibility(View.VISIBLE);
				// 设置是否评论
				if (successOrder.getEvaluate().equals("1")) {
					holder.alreadyevaluate.setVisibility(View.INVISIBLE);
					holder.evaluate.setVisibility(View.VISIBLE);
				} else {
					holder.alreadyevaluate.setVisibility(View.VISIBLE);
					holder.alreadyevaluate.setText("已评价   ");
					holder.evaluate.setVisibility(View.INVISIBLE);
				}
			}
			// Listeners are set again on every bind so they capture this row's order, not the one
			// a recycled view held before.
			holder.phone.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					context.startActivity(new Intent(Intent.ACTION_DIAL, Uri
							.parse(String.format("tel:%s",
									successOrder.getPhone()))));
				}
			});
			holder.evaluate.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(context,
							EvaluateDirverActivity.class);
					intent.putExtra("taxi_uid", successOrder.getTaxi_uid());
					intent.putExtra("subid", successOrder.getSubid());
					// The row position is the request code, so onActivityResult can find this
					// order again.
					startActivityForResult(intent, position);
					((Activity) context).overridePendingTransition(
							R.anim.tran_in, R.anim.tran_out);
				}
			});
			return view;
		}
	}

	/**
	 * Child views of one order row, kept in the row's tag so recycled rows skip findViewById.
	 */
	static class ViewHolders {
		ImageView type;
		TextView time;
		TextView alreadyevaluate;
		TextView from_add;
		TextView to_add;
		Button phone;
		Button evaluate;
	}

	// 获取成功订单列表
	private class TaskGetOrder extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {
			// Arguments are username, password, page and page size, all as strings; the last two
			// are parsed back to ints for Api.getMyOrder.
			return Api.getMyOrder(params[0], params[1],
					Integer.valueOf(params[2]), Integer.valueOf(params[3]));
		}

		@Override
		protected void onPreExecute() {
			pb.setVisibility(View.VISIBLE);
		}

		@Override
		protected void onPostExecute(String result) {
			pb.setVisibility(View.GONE);
			try {
				// The response must hold a boolean status. When it is true the response also needs
				// result, count and cp; when it is false, tips is shown as a toast. A
				// JSONException is only printed, so the screen keeps whatever was applied before
				// the failing field.
				JSONObject object = new JSONObject(result);
				boolean status = object.getBoolean("status");
				if (status) {
					JSONArray array = new JSONArray(object.getString("result"));
					if (array.length() > 0) {
						for (int i = 0; i < array.length(); i++) {
							JSONObject item = array.getJSONObject(i);
							String type = item.getString("type");
							// Types 3 and 1 read different fields, time from subscribetime or
							// datetime; items of any other type are skipped and never added.
							if (type.equals("3")) {
								// 司机id
								String taxi_uid = item.getString("taxi");
								// 目的地地址
								String txt = item.getString("txt");
								// 订单id,用于评论服务
								int subid = item.getInt("id");
								// 出发地地址
								String starttxt = item.getString("starttxt");
								// 到的时间
								String subscribetime = item
										.getString("subscribetime");
								// 是否评论标志
								String complain = item.getString("complain");
								// 司机电话
								String taxi_phone = item
										.getString("taxi_phone");
								SuccessOrder order = new SuccessOrder();
								order.setType("3");
								order.setFrom_add(starttxt);
								order.setTo_add(txt);
								order.setPhone(taxi_phone);
								order.setTime(subscribetime);
								order.setSubid(subid);
								order.setEvaluate(complain);
								order.setTaxi_uid(taxi_uid);
								orders.add(order);
							} else if (type.equals("1")) {
								// 订单id,用于评论服务
								int subid = item.getInt("id");
								//提车时间
								String datetime = item.getString("datetime");
								// 出发地地址
								String starttxt = item.getString("starttxt");
								//是否评论
								String complain = item.getString("complain");
								//驾驶员编号
								String taxi_uid = item.getString("taxi");
								// 司机电话
								String taxi_phone = item
										.getString("taxi_phone");
								SuccessOrder order = new SuccessOrder();
								order.setType("1");
								order.setFrom_add(starttxt);
								// Type 1 orders have no destination, so it is stored empty;
								// getView shows the start address in that slot instead.
								order.setTo_add("");
								order.setPhone(taxi_phone);
								order.setTime(datetime);
								order.setSubid(subid);
								order.setEvaluate(complain);
								order.setTaxi_uid(taxi_uid);
								orders.add(order);
							}
						}
					}
					if (orders != null) {
						// The page advances after every successful response, even one with an
						// empty array, and a new adapter is set over the same orders list.
						page++;
						adapter = new MyorderAdapter(MyOrderActivity.this,
								orders);
						lv_my_order.setAdapter(adapter);
					}
					// 获取总数
					int count = object.getInt("count");
					int cp = object.getInt("cp");
					Message msg = new Message();
					msg.what = COUNT_NUMBER;
					msg.arg1 = count;
					msg.arg2 = cp;
					handler.sendMessage(msg);
				} else {
					String tips = object.getString("tips");
					Toast.makeText(getApplicationContext(), tips,
							Toast.LENGTH_SHORT).show();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
	}

	/**
	 * Runs on the main thread and takes the totals from onPostExecute. More than 10 orders means
	 * the first page cannot hold them all, so only then is the more link shown.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case COUNT_NUMBER:
				count = msg.arg1;
				int cp = msg.arg2;
				tv_ok_number.setText(String.valueOf(count));
				tv_cancle_number.setText(String.valueOf(cp));
				System.out.println("订单是：" + count);
				// 判断是否显示更多
				if (count > 10) {
					tv_more.setVisibility(View.VISIBLE);
				} else {
					tv_more.setVisibility(View.GONE);
				}
				break;

			default:
				break;
			}
		};
	};
}
