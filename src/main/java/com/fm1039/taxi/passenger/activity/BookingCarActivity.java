/*
 * Books a taxi for a later time. The passenger picks a day, hour and minute from drop-down lists,
 * chooses start and end addresses in other screens, enters a phone number and submits.
 * TaskBookingCar sends the booking off the UI thread. A nonzero order id then starts two things: a
 * 101-second CountDown that shows the remaining seconds, and a Polling thread that asks the server
 * for a driver every 5 seconds. The Polling and CancleSubid threads reach the views only by
 * posting codes to handler, which switches between the booking form, the waiting layout and the
 * driver screen. The order id subid is shared by the timer, the poller, both cancel paths and the
 * back-key dialog.
 */
package com.fm1039.taxi.passenger.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fm1039.taxi.passenger.R;
import com.fm1039.taxi.passenger.adapter.DropDownBoxDayAdapter;
import com.fm1039.taxi.passenger.adapter.DropDownBoxHourAdapter;
import com.fm1039.taxi.passenger.bean.BookingDirverInfo;
import com.fm1039.taxi.passenger.bean.EndAddress;
import com.fm1039.taxi.passenger.bean.StartAddress;
import com.fm1039.taxi.passenger.dao.EndAddressDao;
import com.fm1039.taxi.passenger.dao.StartAddressDao;
import com.fm1039.taxi.passenger.utils.ActivityManager;
import com.fm1039.taxi.passenger.utils.Api;
import com.fm1039.taxi.passenger.utils.NetWorkUtils;
import com.fm1039.taxi.passenger.utils.TimeDataUtils;
import com.fm1039.taxi.passenger.utils.TimeUtils;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each tappable view set up in InitFindViewById uses this activity as its click listener, so
 * onClick routes every tap by view id.
 */
public class BookingCarActivity extends Activity implements OnClickListener {

	private Button day;
	private Button hour;
	private Button minute;
	private Button bt_booking_send_again;

	private Button bt_booking_car_back;
	/**
	 * Message codes posted by the three drop-down item listeners. The message's obj carries the
	 * picked item, and handler writes it into the matching button.
	 */
	protected static final int DAY = 0;
	protected static final int HOUR = 1;
	protected static final int MINUTE = 2;

	/**
	 * Handled the same way as CountDown.onTick: shows recLen with two digits and then decrements
	 * it.
	 */
	protected static final int SURPLUS_TIME = 3;

	/**
	 * Leads to the same end state as CountDown.onFinish: a "no driver" prompt, the send-again
	 * button and a server-side cancel of the order.
	 */
	protected static final int NO_DIRVER = 5;

	/**
	 * Restores the booking form and hides the waiting layout. Sent after failures and when the
	 * driver screen returns RESULT_CANCELED.
	 */
	protected static final int NORMAL_VIEW = 6;
	private PopupWindow popupWindow_day;
	private PopupWindow popupWindow_hour;
	private PopupWindow popupWindow_minute;
	private TextView tv_surplus_time;
	private TextView tv_booking_car_prompt;
	private TextView start_address;
	private TextView end_address;
	private RelativeLayout rl_booking_car_time;
	private RelativeLayout rl_booking_car_address;
	private RelativeLayout rl_booking_car_prompt;
	private RelativeLayout rl_booking_car_surplus_time;

	/**
	 * Seconds left in the waiting layout. It is shown first and then decremented on each tick, so
	 * the label runs 99, 98, … and drops to "09" once below ten. Every case that ends a wait
	 * resets it to 99.
	 */
	private int recLen = 99;

	private Date date;

	/**
	 * Read from the "config" preferences in onStart. Submit sends no request, and shows no toast,
	 * when either one is null.
	 */
	private String username;
	private String password;
	private String nowdate;
	/**
	 * The day code followed by the first two characters of the hour and minute labels; for example
	 * "mt" with "10点" and "07分" gives "mt10:07".
	 */
	private String subscribetime;
	private String from_address;
	private String to_address;
	/**
	 * Set to "jt", "mt" or "ht" for today, tomorrow or the day after. If the day label matches
	 * none of them, it keeps its previous value.
	 */
	private String sendday;
	/**
	 * Full date-time string built at submit only for the one-hour-ahead check through
	 * TimeUtils.compareTime; it is not sent to the server.
	 */
	private String selectTime;
	private StartAddressDao startAddressDao;
	private ProgressBar pb_booking_car;
	private String nowPositionAdd;
	private String latitude;
	private String longitude;
	private SharedPreferences sp;
	private String phone;
	private RelativeLayout rl_phone_booking_again_ok;
	private EditText et_phone_booking_again_ok;
	/**
	 * Phone number captured at submit. Send-again reuses it, together with the addresses and times
	 * from that same submit.
	 */
	private String et_phone;

	/**
	 * Runs on its own thread, started by TaskBookingCar once an order id comes back. It polls for
	 * the driver who accepted the order and reports the outcome through handler messages.
	 */
	@SuppressLint("HandlerLeak")
	public class Polling implements Runnable {
		private int orderNum;

		public Polling(int subid) {
			orderNum = subid;
		}

		@Override
		public void run() {
			String result = null;
			// At most 20 requests, with a 5-second sleep after each unanswered one, so polling
			// spans roughly 100 seconds, just under the 101-second countdown.
			for (int i = 1; i <= 20; i++) {
				try {
					synchronized (this) {
						result = Api.taxingPolling(orderNum);
						JSONObject object = new JSONObject(result);
						boolean status = object.getBoolean("status");
						// A true status means a driver has taken the order. Only the first element
						// of the result array is read.
						if (status) {
							String resultstr = object.getString("result");
							JSONArray jsonArray = new JSONArray(resultstr);
							JSONObject obj = jsonArray.getJSONObject(0);

							String username = obj.getString("username");
							String carid = obj.getString("carid");
							String dirver_phone = obj.getString("phone");
							String company = obj.getString("company");
							String complain = obj.getString("complain");
							String subscribeNum = obj.getString("subscribeNum");

							BookingDirverInfo dirverInfo = new BookingDirverInfo();
							dirverInfo.setUsername(username);
							dirverInfo.setCarid(carid);
							dirverInfo.setPhone(dirver_phone);
							dirverInfo.setCompany(company);
							dirverInfo.setComplain(complain);
							dirverInfo.setSubscribeNum(subscribeNum);
							// This runs off the main thread, so the driver info travels in a
							// message and handler opens the driver screen on the UI thread.
							Message msg = new Message();
							msg.what = SUCCESS_BOOKING;
							msg.obj = dirverInfo;
							handler.sendMessage(msg);
							break;
						}
						String codenum = object.getString("code");
						// Code "3" reports a refusal. handler shows a toast and then resets to the
						// booking form.
						if (codenum.equals("3")) { // 拒绝或其他
							handler.sendEmptyMessage(FAIL_DIRVER_CANCLE); // 拒绝
							break;
						} else if (codenum.equals("2")) {
							break;
						}
						// onDestroy's interrupt wakes this sleep with InterruptedException, which
						// the catch below turns into a break that ends the loop.
						Thread.sleep(5000);
					}
				} catch (Exception e) {
					e.printStackTrace();
					break;
				}
			}
		}

	}

	/**
	 * Order id from the booking response; 0 means no order. It is written on the UI thread and
	 * read later by the timer, the back key and both cancel paths, including from background
	 * threads.
	 */
	private int subid;
	/**
	 * Kept so onDestroy can interrupt the polling thread.
	 */
	private Thread pollingThread;
	private Polling polling;
	public static final int SUCCESS_BOOKING = 9;
	public static final int FAIL_DIRVER_CANCLE = 7;

	/**
	 * Stored when SUCCESS_BOOKING arrives, so onRestart can reopen the driver screen after the
	 * user returns from the home screen.
	 */
	private BookingDirverInfo dirverInfo;
	private CountDown countDown;
	public static final int FAIL_PASSENGER_CANCLE = 8;
	public static final int NOCANCEL = 10;
	public static final int SUCCESS_CANCEL = 11;
	public static final int FAIL_CANCEL = 12;
	private RelativeLayout rl_from_to_bg;
	private EndAddressDao endAddressDao;

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DAY:
				Object day_time = msg.obj;
				// The day item is untyped, so toString is used, while the hour and minute items
				// are cast to String.
				day.setText(day_time.toString());
				popupWindow_day.dismiss();
				rl_from_to_bg.setBackgroundResource(0);
				break;
			case HOUR:
				String hour_time = (String) msg.obj;
				// Adds the hour suffix, giving the same label form that onCreate sets and that
				// submit reads with substring(0, 2).
				hour.setText(hour_time + "点");
				popupWindow_hour.dismiss();
				rl_from_to_bg.setBackgroundResource(0);
				break;
			case MINUTE:
				String minute_time = (String) msg.obj;
				minute.setText(minute_time + "分");
				popupWindow_minute.dismiss();
				rl_from_to_bg.setBackgroundResource(0);
				break;
			case SURPLUS_TIME: // 剩余时间
				if (recLen < 10) {
					tv_surplus_time.setText("0" + recLen--);
				} else {
					tv_surplus_time.setText("" + recLen--);
				}
				break;

			// Stops the timer and, if an order exists, cancels it on a new thread because the
			// network call cannot run on the main thread. That thread then posts
			// FAIL_PASSENGER_CANCLE.
			case NO_DIRVER: // 没有司机响应
				if (countDown != null) {
					countDown.cancel();
				}
				recLen = 99;
				bt_booking_send_again.setVisibility(View.VISIBLE);
				bt_booking_car_back.setVisibility(View.VISIBLE);
				tv_booking_car_prompt.setText("很稀罕，没有司机响应");
				tv_surplus_time.setText("99");
				if (subid != 0) {
					CancleSubid cancleSubid = new CancleSubid();
					Thread thread = new Thread(cancleSubid);
					thread.start();
				}
				break;

			case FAIL_DIRVER_CANCLE: // 司机拒绝拉他
				Toast.makeText(getApplicationContext(), "司机拒绝拉您 ",
						Toast.LENGTH_SHORT).show();
				// The reset is queued as a second message, so it runs after this toast is shown.
				handler.sendEmptyMessage(NORMAL_VIEW); // 正常的界面
				break;

			// Hides the prompt, the countdown and send-again, and brings back the time, address
			// and phone rows and the back button. subid and the progress bar are left as they are.
			case NORMAL_VIEW:
				if (countDown != null) {
					countDown.cancel();
				}
				recLen = 99;
				tv_surplus_time.setText("99");
				rl_booking_car_prompt.setVisibility(View.GONE);
				rl_booking_car_surplus_time.setVisibility(View.GONE);
				bt_booking_send_again.setVisibility(View.GONE);
				rl_booking_car_time.setVisibility(View.VISIBLE);
				rl_booking_car_address.setVisibility(View.VISIBLE);
				bt_booking_car_back.setVisibility(View.VISIBLE);
				rl_phone_booking_again_ok.setVisibility(View.VISIBLE);

				break;
			// Posted by CancleSubid after its cancel call, whatever the call returned. The waiting
			// layout stays, and send-again becomes available.
			case FAIL_PASSENGER_CANCLE: // 乘客取消订单
				if (countDown != null) {
					countDown.cancel();
				}
				recLen = 99;
				tv_surplus_time.setText("99");
				bt_booking_send_again.setVisibility(View.VISIBLE);
				break;
			// Driver found: stops the countdown, keeps the driver info, and opens the driver
			// screen under request code 3, whose result onActivityResult handles.
			case SUCCESS_BOOKING:
				recLen = 99;
				if (countDown != null) {
					countDown.cancel();
				}
				dirverInfo = (BookingDirverInfo) msg.obj;
				Intent intent = new Intent(BookingCarActivity.this,
						BookingCarOkActivity.class);
				Bundle bundle = new Bundle();
				bundle.putSerializable("dirverInfo", dirverInfo);
				intent.putExtras(bundle);
				// FLAG_ACTIVITY_NO_USER_ACTION keeps this launch from triggering onUserLeaveHint,
				// so userLeft stays false when the screen is covered by its own child.
				intent.setFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
				startActivityForResult(intent, 3);
				overridePendingTransition(R.anim.tran_in, R.anim.tran_out);
				break;
			// Sent when the cancel request answers with code "no cancel"; the order stays active.
			case NOCANCEL:
				Toast.makeText(getApplicationContext(), "司机已经接单",
						Toast.LENGTH_SHORT).show();

				break;
			// The order was cancelled on the server, so this screen closes.
			case SUCCESS_CANCEL:
				Toast.makeText(getApplicationContext(), "订单取消成功",
						Toast.LENGTH_SHORT).show();
				finish();
				overridePendingTransition(R.anim.slide_out_left,
						R.anim.slide_out_right);
				break;

			case FAIL_CANCEL:
				Toast.makeText(getApplicationContext(), "订单取消失败",
						Toast.LENGTH_SHORT).show();

				break;
			}
		};
	};

	/**
	 * Reads the location extras, binds the views, stores the current position in the start-address
	 * history, and fills in the default time and start address.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.booking_car_activity);
		ActivityManager.getInstance().addActivity(this);

		Intent intent = getIntent();
		latitude = intent.getStringExtra("lat");
		longitude = intent.getStringExtra("lon");
		nowPositionAdd = intent.getStringExtra("nowPositionAdd");
		// Must run before anything below, because the default time labels and the start address
		// text are written into views found here.
		InitFindViewById();
		startAddressDao = new StartAddressDao(BookingCarActivity.this);
		endAddressDao = new EndAddressDao(BookingCarActivity.this);

		// The current position is added to the start-address history only if it is not already
		// stored, so repeated visits do not create duplicates.
		if (nowPositionAdd != null) {
			StartAddress startaddress = new StartAddress();
			startaddress.setAddress(nowPositionAdd);
			if (!startAddressDao.findIsExist(nowPositionAdd)) {
				startAddressDao.add(startaddress);
			}
		}

		date = new Date();

		// The default time is the next hour with the current minute. For example, 9:07 shows "10点"
		// and "07分". Both labels start with two digits, which the submit code's substring(0, 2)
		// depends on. After 23:00 the next hour is 00 tomorrow.
		int nextHour = date.getHours() + 1;
		if (nextHour == 24) {
			nextHour = 0;
			day.setText("明天");
		}

		if (nextHour < 10) {
			hour.setText("0" + nextHour + "点");
		} else {
			hour.setText(nextHour + "点");
		}

		if (date.getMinutes() < 10) {
			minute.setText("0" + date.getMinutes() + "分");
		} else {
			minute.setText(date.getMinutes() + "分");
		}
		
		// The placeholder text doubles as the empty marker. Submit compares against it, and
		// onActivityResult restores it.
		if(nowPositionAdd == null){
			start_address.setText("您输入出发地");
		}else{
			start_address.setText(nowPositionAdd);
		}

	}

	/**
	 * Runs each time the screen becomes visible, so account details and the saved phone number are
	 * reread after other screens change them.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		sp = getSharedPreferences("config", MODE_PRIVATE);
		username = sp.getString("username", null);
		password = sp.getString("password", null);
		phone = sp.getString("mobile", null);

		if (phone != null) {
			et_phone_booking_again_ok.setText(phone);
			// Puts the cursor after the prefilled number.
			et_phone_booking_again_ok.setSelection(phone.length());
		}
	}

	private boolean userLeft = false;

	/**
	 * userLeft is set only in onUserLeaveHint. After a return from the home screen, a booking that
	 * already has a driver shows its driver screen again.
	 */
	@Override
	protected void onRestart() {
		if (userLeft) {
			userLeft = false;
			if (dirverInfo != null) {
				Intent intent = new Intent(BookingCarActivity.this,
						BookingCarOkActivity.class);
				Bundle bundle = new Bundle();
				bundle.putSerializable("dirverInfo", dirverInfo);
				intent.putExtras(bundle);
				intent.setFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
				startActivityForResult(intent, 3);
				overridePendingTransition(R.anim.tran_in, R.anim.tran_out);
			}
		}
		super.onRestart();
	}

	/**
	 * Android calls this when the user leaves for the home screen, but not for launches that carry
	 * FLAG_ACTIVITY_NO_USER_ACTION, which is why every child screen here sets that flag.
	 */
	protected void onUserLeaveHint() {
		super.onUserLeaveHint();
		userLeft = true;
	}

	private void InitFindViewById() {
		day = (Button) findViewById(R.id.bt_booking_car_day);
		hour = (Button) findViewById(R.id.bt_booking_car_hour);
		minute = (Button) findViewById(R.id.bt_booking_car_minute);
		// The submit button is only needed for its listener, so it is not kept in a field.
		Button bt_booking_car_submit = (Button) findViewById(R.id.bt_booking_car_submit);
		rl_from_to_bg = (RelativeLayout) findViewById(R.id.rl_booking_car_from_to);

		day.setOnClickListener(this);
		hour.setOnClickListener(this);
		minute.setOnClickListener(this);
		bt_booking_car_submit.setOnClickListener(this);

		start_address = (TextView) findViewById(R.id.actv_start_address);
		end_address = (TextView) findViewById(R.id.actv_end_address);

		start_address.setOnClickListener(this);
		end_address.setOnClickListener(this);

		rl_booking_car_time = (RelativeLayout) findViewById(R.id.rl_booking_car_time);
		rl_booking_car_address = (RelativeLayout) findViewById(R.id.rl_booking_car_address);

		rl_booking_car_prompt = (RelativeLayout) findViewById(R.id.rl_booking_car_prompt);
		tv_booking_car_prompt = (TextView) findViewById(R.id.tv_booking_car_prompt);
		rl_booking_car_surplus_time = (RelativeLayout) findViewById(R.id.rl_booking_car_surplus_time_prompt);
		tv_surplus_time = (TextView) findViewById(R.id.tv_booking_car_surplus_time);
		bt_booking_send_again = (Button) findViewById(R.id.bt_booking_car_send_again);
		bt_booking_car_back = (Button) findViewById(R.id.bt_booking_car_back);
		bt_booking_car_back.setOnClickListener(this);
		bt_booking_send_again.setOnClickListener(this);
		pb_booking_car = (ProgressBar) findViewById(R.id.pb_booking_car);
		rl_phone_booking_again_ok = (RelativeLayout) findViewById(R.id.rl_phone_again_ok_booking);
		et_phone_booking_again_ok = (EditText) findViewById(R.id.et_phone_again_ok_booking_car);
	}

	/**
	 * The address views open other screens. The time buttons open drop-down lists whose picks go
	 * through handler. Submit validates the form and starts TaskBookingCar.
	 */
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.bt_booking_car_back:
			finish();
			overridePendingTransition(R.anim.slide_out_left,
					R.anim.slide_out_right);
			break;

		case R.id.bt_booking_car_day:
			View view_day = View.inflate(getApplicationContext(),
					R.layout.drop_down_box, null); // /加载弹出框的布局
			final ListView lv_drop_down_box_day = (ListView) view_day
					.findViewById(R.id.lv_drop_down_box);

			DropDownBoxDayAdapter adapter = new DropDownBoxDayAdapter(
					getApplicationContext(), TimeDataUtils.getDay());
			lv_drop_down_box_day.setAdapter(adapter);
			lv_drop_down_box_day.setItemsCanFocus(false);
			lv_drop_down_box_day.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE); // 多选模式
			lv_drop_down_box_day.setOnItemClickListener(new OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// The picked item goes to handler, which sets the button text, dismisses the
					// popup and clears the highlight.
					Object obj = lv_drop_down_box_day.getItemAtPosition(position);
					Message msg = new Message();
					msg.what = DAY;
					msg.obj = obj;
					handler.sendMessage(msg);
				}
			});
			// The fixed width and height are in pixels, as the PopupWindow constructor takes them.
			popupWindow_day = new PopupWindow(view_day, 123, 286);
			popupWindow_day.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT)); // 避免无法关闭
																					// popupWindow

			popupWindow_day.showAsDropDown(day, 0, 0);
			// Focusability is changed after the popup is already showing, so the update call that
			// follows is needed for it to take effect.
			popupWindow_day.setFocusable(true); // 获取焦点

			popupWindow_day.update();

			// Covers a popup closed by an outside tap. A pick closes it through handler, which
			// clears the background itself.
			popupWindow_day.setOnDismissListener(new OnDismissListener() {

				@Override
				public void onDismiss() {
					rl_from_to_bg.setBackgroundResource(0);
				}
			});
			// Highlights the time row while a list is open.
			rl_from_to_bg.setBackgroundResource(R.drawable.img_booking_car_bg);

			break;

		case R.id.bt_booking_car_hour:
			View view_hour = View.inflate(getApplicationContext(),
					R.layout.drop_down_box, null); // /加载弹出框的布局
			final ListView lv_drop_down_box_hour = (ListView) view_hour
					.findViewById(R.id.lv_drop_down_box);

			DropDownBoxHourAdapter adapter_hour = new DropDownBoxHourAdapter(
					getApplicationContext(), TimeDataUtils.getHour());
			lv_drop_down_box_hour.setAdapter(adapter_hour);
			lv_drop_down_box_hour.setItemsCanFocus(false);
			lv_drop_down_box_hour.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE); // 多选模式
			lv_drop_down_box_hour
					.setOnItemClickListener(new OnItemClickListener() {

						@Override
						public void onItemClick(AdapterView<?> parent, View view,
								int position, long id) {
							String data = (String) lv_drop_down_box_hour
									.getItemAtPosition(position);
							Message msg = new Message();
							msg.what = HOUR;
							msg.obj = data;
							handler.sendMessage(msg);
						}
					});

			popupWindow_hour = new PopupWindow(view_hour, 133, 286);
			popupWindow_hour.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT)); // 避免无法关闭
																					// popupWindow
			// 设置位置 ,相对控件的位置（正下方），还可以设置具体坐标
			popupWindow_hour.showAsDropDown(hour, 0, 0);
			popupWindow_hour.setFocusable(true); // 获取焦点

			// 刷新状态
			popupWindow_hour.update();
			popupWindow_hour.setOnDismissListener(new OnDismissListener() {

				@Override
				public void onDismiss() {
					rl_from_to_bg.setBackgroundResource(0);
				}
			});
			rl_from_to_bg.setBackgroundResource(R.drawable.img_booking_car_bg);
			break;

		case R.id.bt_booking_car_minute:

			View view_minute = View.inflate(getApplicationContext(),
					R.layout.drop_down_box, null); // /加载弹出框的布局
			final ListView lv_drop_down_box_minute = (ListView) view_minute
					.findViewById(R.id.lv_drop_down_box);

			// The minute list reuses the hour adapter class, with minute data from TimeDataUtils.
			DropDownBoxHourAdapter adapter_minute = new DropDownBoxHourAdapter(
					getApplicationContext(), TimeDataUtils.getMinute());
			lv_drop_down_box_minute.setAdapter(adapter_minute);
			lv_drop_down_box_minute.setItemsCanFocus(false);
			lv_drop_down_box_minute.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE); // 多选模式
			lv_drop_down_box_minute
					.setOnItemClickListener(new OnItemClickListener() {

						@Override
						public void onItemClick(AdapterView<?> parent, View view,
								int position, long id) {
							String data = (String) lv_drop_down_box_minute
									.getItemAtPosition(position);
							Message msg = new Message();
							msg.what = MINUTE;
							msg.obj = data;
							handler.sendMessage(msg);
						}
					});
			popupWindow_minute = new PopupWindow(view_minute, 133, 286);
			popupWindow_minute.setBackgroundDrawable(new ColorDrawable(
					Color.TRANSPARENT)); // 避免无法关闭 popupWindow
			// 设置位置 ,相对控件的位置（正下方），还可以设置具体坐标
			popupWindow_minute.showAsDropDown(minute, 0, 0);
			popupWindow_minute.setFocusable(true); // 获取焦点

			// 刷新状态
			popupWindow_minute.update();
			popupWindow_minute.setOnDismissListener(new OnDismissListener() {

				@Override
				public void onDismiss() {
					rl_from_to_bg.setBackgroundResource(0);
				}
			});
			rl_from_to_bg.setBackgroundResource(R.drawable.img_booking_car_bg);
			break;
		// Request codes 1 and 2 tell onActivityResult which address to update.
		case R.id.actv_start_address:
			Intent fromIntent = new Intent(getApplicationContext(),
					FromAddressActiviy.class);
			fromIntent.setFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
			startActivityForResult(fromIntent, 1);
			overridePendingTransition(R.anim.tran_in, R.anim.tran_out);
			break;

		case R.id.actv_end_address:
			Intent toIntent = new Intent(getApplicationContext(),
					ToAddressActivity.class);
			toIntent.setFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
			startActivityForResult(toIntent, 2);
			overridePendingTransition(R.anim.tran_in, R.anim.tran_out);
			break;
		case R.id.bt_booking_car_submit:
			if (!NetWorkUtils.isNetworkAvailable(this)) {
				Toast.makeText(getApplicationContext(), "网络有问题，请检查",
						Toast.LENGTH_SHORT).show();
				return;
			}

			// A field showing its placeholder counts as empty. The placeholder check runs only
			// when the text is non-empty.
			from_address = start_address.getText().toString().trim();
			if (!TextUtils.isEmpty(from_address)) {
				if(from_address.equals("您输入出发地")){
					Toast.makeText(getApplicationContext(), "出发地为空",Toast.LENGTH_SHORT).show();
					return;
				}
			}
			to_address = end_address.getText().toString().trim();
			if (!TextUtils.isEmpty(to_address)) {
				if(to_address.equals("请输入目的地")){
					Toast.makeText(getApplicationContext(), "目的地为空",Toast.LENGTH_SHORT).show();
					return;
				}
				
			}
			
			// Rejects a trip whose start and end texts are identical.
			if(from_address != null && to_address != null){
				if(from_address.equals(to_address)){
					Toast.makeText(getApplicationContext(), "出发地和目的地相同",Toast.LENGTH_SHORT).show();
					return;
				}
			}
			String send_day = day.getText().toString().trim();
			String send_hour = hour.getText().toString().trim();
			String send_minute = minute.getText().toString().trim();
			// nowdate is split on "-", so it must have at least three parts, and the third must
			// parse as an integer.
			nowdate = TimeUtils.getLocalTime();
			// For tomorrow, the day part is parsed and incremented. A day of "09" becomes 10, and
			// hour "10点" with minute "07分" gives "10:07" in the time part.
			if (send_day.equals("明天")) {
				sendday = "mt";
				selectTime = nowdate.split("-")[0] + "-" + nowdate.split("-")[1]
						+ "-" + (Integer.valueOf(nowdate.split("-")[2]) + 1)
						+ " " + send_hour.substring(0, 2) + ":"
						+ send_minute.substring(0, 2) + ":" + 60;
			} else if (send_day.equals("后天")) {
				sendday = "ht";
				selectTime = nowdate.split("-")[0] + "-" + nowdate.split("-")[1]
						+ "-" + (Integer.valueOf(nowdate.split("-")[2]) + 2)
						+ " " + send_hour.substring(0, 2) + ":"
						+ send_minute.substring(0, 2) + ":" + 60;
			} else if (send_day.equals("今天")) {
				sendday = "jt";
				selectTime = nowdate + " " + send_hour.substring(0, 2) + ":"
						+ send_minute.substring(0, 2) + ":" + 60;
			}

			// The booking is refused only when the first value from compareTime is below 1 and the
			// second is below 50. A first value of 1 or more skips the second test.
			if(TimeUtils.compareTime(selectTime)[0] < 1){
				if(TimeUtils.compareTime(selectTime)[1] < 50){
					Toast.makeText(getApplicationContext(), "只能预约1小时以后用车",Toast.LENGTH_SHORT).show();
					return;
				}
			}
			
			subscribetime = sendday + send_hour.substring(0, 2) + ":"
					+ send_minute.substring(0, 2);
			
			if(subscribetime == null){
				Toast.makeText(getApplicationContext(), "预约时间为空",Toast.LENGTH_SHORT).show();
				return;
			}
			
			// The phone must be non-empty, exactly 11 characters and start with "1". Each failure
			// shows its own toast and stops the submit.
			et_phone = et_phone_booking_again_ok.getText().toString().trim();
			if(TextUtils.isEmpty(et_phone)){
				Toast.makeText(this, "请输入手机号码", Toast.LENGTH_SHORT).show();
				return;
			}
			if (et_phone.length() != 11) {
				Toast.makeText(this, "您输入的手机号码不是11位", Toast.LENGTH_SHORT).show();
				return;
			}
			if (!et_phone.startsWith("1")) {
				Toast.makeText(this, "您输入的不是手机号码", Toast.LENGTH_SHORT).show();
				return;
			}
			// Saving the number lets onStart prefill it the next time the screen opens.
			Editor editor = sp.edit();
			editor.putString("mobile", et_phone);
			editor.commit();
			if (et_phone != null && to_address != null && from_address != null
					&& subscribetime != null && username != null
					&& password != null) {

				// Eleven positional arguments for Api.bookingCar, in the order doInBackground
				// passes them. The seventh, "3", is parsed to an int there.
				new TaskBookingCar().execute("99", longitude, latitude,
						et_phone, to_address, from_address, "3", "",
						subscribetime, username, password);
			}

			break;

		// Resends the values captured at the last submit without rereading the form. The button is
		// hidden first so it cannot be tapped twice while the request runs.
		case R.id.bt_booking_car_send_again:
			bt_booking_send_again.setVisibility(View.GONE);
			if (!NetWorkUtils.isNetworkAvailable(this)) {
				Toast.makeText(getApplicationContext(), "网络有问题，请检查",
						Toast.LENGTH_SHORT).show();
				return;
			}
			new TaskBookingCar().execute("99", longitude, latitude, et_phone,
					to_address, from_address, "3", "", subscribetime, username,
					password);

			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Codes 1 and 2 return picked addresses. Code 3 is the driver screen, where
		// RESULT_CANCELED resets this form and result 1 closes this screen too.
		switch (requestCode) {
		case 1:
			if (data != null) {
				String fromadd = data.getStringExtra("from_add");
				// An empty pick falls back to the current position if one was passed in, otherwise
				// to the placeholder.
				if (fromadd.equals("") ) {
					if(nowPositionAdd != null){
						start_address.setText(nowPositionAdd);
					}else{
						start_address.setText("您输入出发地");
					}
				} else {
					start_address.setText(fromadd);
					StartAddress startaddress = new StartAddress();
					startaddress.setAddress(fromadd);
					if (!startAddressDao.findIsExist(fromadd)) {
						startAddressDao.add(startaddress);
					}
				}
			}
			break;
		case 2:
			if (data != null) {
				String toadd = data.getStringExtra("to_add");
				if (toadd.equals("") ) {
					end_address.setText("请输入目的地");
				} else {
					end_address.setText(toadd);
					// A picked destination is drawn in black and stored in the end-address history
					// unless it is already there.
					end_address.setTextColor(Color.parseColor("#000000"));
					EndAddress endAddress = new EndAddress();
					endAddress.setAddress(toadd);
					if (!endAddressDao.findIsExist(toadd)) {
						endAddressDao.add(endAddress);
					}
				}
			}
			break;

		case 3:

			switch (resultCode) {
			case RESULT_CANCELED:
				handler.sendEmptyMessage(NORMAL_VIEW); // 正常的界面
				break;

			case 1:
				finish();
				overridePendingTransition(R.anim.slide_out_left,
						R.anim.slide_out_right);
				break;

			}
			break;

		}
	}

	/**
	 * Sends the booking. The UI switches to the waiting layout before the request, and the
	 * response either starts waiting or restores the form.
	 */
	private class TaskBookingCar extends
			AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {
			String result = Api.bookingCar(params[0], params[1], params[2],
					params[3], params[4], params[5], Integer.valueOf(params[6]),
					params[7], params[8], params[9], params[10]);
			return result;
		}

		@Override
		protected void onPreExecute() {
			pb_booking_car.setVisibility(View.VISIBLE);
			rl_booking_car_time.setVisibility(View.GONE);
			rl_booking_car_address.setVisibility(View.GONE);
			rl_booking_car_prompt.setVisibility(View.VISIBLE);
			rl_booking_car_surplus_time.setVisibility(View.VISIBLE);
			bt_booking_car_back.setVisibility(View.INVISIBLE);
			rl_phone_booking_again_ok.setVisibility(View.GONE);
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			pb_booking_car.setVisibility(View.GONE);
			try {
				// A null result, a false status or unparsable JSON all post NORMAL_VIEW and show a
				// toast.
				if (result != null) {
					JSONObject object = new JSONObject(result);
					boolean status = object.getBoolean("status");
					if (status) {
						// An order id of 0 leaves the waiting layout in place without starting the
						// timer or polling.
						subid = object.getInt("subid"); // 订单号
						if (subid != 0) {
							tv_booking_car_prompt.setText("已发送等待司机回应");
							// 101000 ms with 1000 ms ticks gives about 101 ticks, enough for
							// recLen to count down from 99.
							countDown = new CountDown(101000, 1000);
							countDown.start();
							polling = new Polling(subid);
							pollingThread = new Thread(polling);
							pollingThread.start();

						}
						
					} else {
						handler.sendEmptyMessage(NORMAL_VIEW);
						if (object.getString("tips") != null) {
							Toast.makeText(getApplicationContext(),
									object.getString("tips"),
									Toast.LENGTH_SHORT).show();
						}
					}
				} else {
					handler.sendEmptyMessage(NORMAL_VIEW);
					Toast.makeText(getApplicationContext(), "请求失败 请重试",
							Toast.LENGTH_SHORT).show();
				}
			} catch (JSONException e) {
				e.printStackTrace();
				handler.sendEmptyMessage(NORMAL_VIEW);
				Toast.makeText(getApplicationContext(), "请求失败 请重试",
						Toast.LENGTH_SHORT).show();
			}

		}
	}

	/**
	 * While the screen is waiting on a live order, back opens a confirm dialog instead of closing
	 * the screen.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK){
			int vb = rl_booking_car_surplus_time.getVisibility();
			int send_vb = bt_booking_send_again.getVisibility();
			// Waiting means an order id exists, the countdown row is visible, and send-again is
			// not yet shown, since that button appears once a wait has ended.
			if(subid != 0 && vb == View.VISIBLE && send_vb != View.VISIBLE){
				final Dialog dialog = new Dialog(this, R.style.dialog);
				View dialog_inflate_finish_view = View.inflate(getApplicationContext(), R.layout.waiting_dirver_dialog, null);
				// 查找控件
				Button bt_finsh_ok = (Button) dialog_inflate_finish_view.findViewById(R.id.bt_waiting_ok);
				bt_finsh_ok.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
						new CancleOrder().execute();
					}
				});
				Button bt_finsh_cancle = (Button) dialog_inflate_finish_view.findViewById(R.id.bt_waiting_cancle);
				bt_finsh_cancle.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
				
				dialog.setContentView(dialog_inflate_finish_view); // 加载填充后的布局对象
				dialog.setCanceledOnTouchOutside(true); // 点击外部消失
				dialog.show(); // 显示自定义提示框
				// Returning true consumes the key, so the activity stays open until the dialog is
				// answered.
				return true;
				
			}else{
				// In every other case the screen closes, and the key still goes on to
				// super.onKeyDown.
				finish();
				overridePendingTransition(R.anim.slide_out_left,R.anim.slide_out_right);
			}
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Cancels the order after the back-key dialog is confirmed. The server call runs in the
	 * background, and the outcome goes to handler.
	 */
	private class CancleOrder extends
			AsyncTask<Void, Void, String> {

		@Override
		protected String doInBackground(Void... params) {
			String result = Api.cancleOrder(subid, 2);
			return result;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pb_booking_car.setVisibility(View.VISIBLE);
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			pb_booking_car.setVisibility(View.GONE);
			try {
				if (result != null) {
					JSONObject object = new JSONObject(result);
					boolean status = object.getBoolean("status");
					if (status) {
						// The dialog is shown only when subid is nonzero, and onPostExecute
						// creates the countdown whenever it sets a nonzero subid, so countDown
						// exists here.
						countDown.cancel();
						handler.sendEmptyMessage(SUCCESS_CANCEL); // 订单取消成功
					} else {
						// Only the "no cancel" code gets a message. Any other failure code shows
						// nothing.
						String code = object.getString("code");
						if (code.equals("no cancel")) {
							handler.sendEmptyMessage(NOCANCEL); // 订单无法取消
						}
					}
				} else {
					// No response or a malformed one shows the failure toast.
					handler.sendEmptyMessage(FAIL_CANCEL); // 失败
				}
			} catch (JSONException e) {
				e.printStackTrace();
				handler.sendEmptyMessage(FAIL_CANCEL);
			}
		}
	}

	/**
	 * Created in onPostExecute on the main thread, so onTick and onFinish run there and can update
	 * views directly.
	 */
	public class CountDown extends CountDownTimer {

		public CountDown(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);

		}

		@Override
		public void onFinish() {
			recLen = 99;
			bt_booking_send_again.setVisibility(View.VISIBLE);
			bt_booking_car_back.setVisibility(View.VISIBLE);
			tv_booking_car_prompt.setText("很稀罕，没有司机响应");
			tv_surplus_time.setText("99");
			if (countDown != null) {
				countDown.cancel();
			}
			if (subid != 0) {
				CancleSubid cancleSubid = new CancleSubid();
				Thread thread = new Thread(cancleSubid);
				thread.start();
			}
		}

		@Override
		public void onTick(long millisUntilFinished) {
			if (recLen < 10) {
				tv_surplus_time.setText("0" + recLen--);
			} else {
				tv_surplus_time.setText("" + recLen--);
			}
		}

	}

	/**
	 * Runs the cancel call on its own thread and then always posts FAIL_PASSENGER_CANCLE. subid is
	 * read when the thread runs, not when it is created.
	 */
	public class CancleSubid implements Runnable {

		@Override
		public void run() {
			Api.cancleOrder(subid, 2);
			handler.sendEmptyMessage(FAIL_PASSENGER_CANCLE); // 取消预约
		}

	}

	/**
	 * Stops the countdown and interrupts polling, so neither keeps posting to handler after the
	 * screen is gone.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		ActivityManager.getInstance().finishActivity(this);
		if (countDown != null) {
			countDown.cancel();
		}
		if (pollingThread != null) {
			pollingThread.interrupt();
		}
	}
}
