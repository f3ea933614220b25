/*
 * Shows a driver's details for an order and lets the passenger submit a good or bad rating.
 * onCreate reads the saved username and password from the "config" preferences and the driver uid,
 * order id (subid) and gohome flag from the launching Intent, binds the views, and then, if the
 * network is up, starts TaskGetDirverDetals to fill in the driver fields. The good and bad buttons
 * switch goodEvaluate and which content panel is shown, and the four reason buttons or their
 * labels pick the bad-rating text in content. The commit button sends either the typed message
 * with type "3" or the chosen reason with type "2" through TaskEvaluateDirver. That task reports
 * the outcome, sets result 2 or 3 depending on gohome, and closes the screen.
 */
package com.fm1039.taxi.passenger.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fm1039.taxi.passenger.R;
import com.fm1039.taxi.passenger.utils.ActivityManager;
import com.fm1039.taxi.passenger.utils.Api;
import com.fm1039.taxi.passenger.utils.NetWorkUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 描述：评价司机
 */
public class EvaluateDirverActivity extends Activity implements View.OnClickListener {

	private Button bt_good_evaluate;
	private Button bt_bad_evaluate;
	private Button bt_evaluate_dirver01;
	private Button bt_evaluate_dirver02;
	private Button bt_evaluate_dirver03;
	private Button bt_evaluate_dirver04;
	private EditText et_good_content;
	private Button bt_evaluate_back;
	private LinearLayout ll_content_good;
	private LinearLayout ll_content_bad;
	/**
	 * Starts equal to the first reason's text, so a bad rating sent without tapping any reason
	 * uses that reason; it must stay in step with the first reason case in onClick.
	 */
	private String content = "司机没来接我";
	private RelativeLayout rl_normal_evaluate;
	private Button bt_evaluate_commit;
	/**
	 * True by default, so commit sends the typed message with type "3" unless the bad button was
	 * tapped.
	 */
	private boolean goodEvaluate = true;
	private Button bt_no_evaluate;
	private String taxi_uid;
	private TextView tv_evaluate_name;
	private TextView tv_evaluate_company;
	private TextView tv_evaluate_car_number;
	private TextView tv_evaluate_order_number;
	private TextView tv_evaluate_good_value;
	private ProgressBar pb;
	private String name, pass;
	/**
	 * Order id from the Intent; 0 is the default when the extra is missing, and commit refuses to
	 * send while it is 0.
	 */
	private int subid;
	/**
	 * When true, onStart swaps the back button for the skip button, and both skip and a sent
	 * rating set result 2 instead of 3.
	 */
	private boolean gohome;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.evaluate_activity);
		ActivityManager.getInstance().addActivity(this);// 添加管理
		SharedPreferences sp = getSharedPreferences("config", MODE_PRIVATE);
		name = sp.getString("username", null);
		pass = sp.getString("password", null);
		Intent intent = getIntent();
		taxi_uid = intent.getStringExtra("taxi_uid");
		subid = intent.getIntExtra("subid", 0);
		gohome = intent.getBooleanExtra("gohome", false);
		initFindViewById();
		if (!NetWorkUtils.isNetworkAvailable(this)) {
			Toast.makeText(getApplicationContext(), "网络有问题，请检查", Toast.LENGTH_SHORT)
					.show();
		} else {
			new TaskGetDirverDetals().execute(taxi_uid);
		}
	}

	@Override
	protected void onStart() {
		// Runs after onCreate, so the buttons are already bound; it only ever shows the skip
		// button, never hides it.
		if (gohome) {
			bt_evaluate_back.setVisibility(View.INVISIBLE);
			bt_no_evaluate.setVisibility(View.VISIBLE);
		}

		super.onStart();
	}

	/** 获取司机信息异步任务 */
	private class TaskGetDirverDetals extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {

			return Api.getDirverDetails(params[0]);
		}

		@Override
		protected void onPreExecute() {
			// pb is bound in initFindViewById, so this task must only start after that call, as
			// onCreate does.
			pb.setVisibility(View.VISIBLE);
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(String result) {
			pb.setVisibility(View.GONE);
			try {
				// Both panels are shown before parsing and hidden again in the catch, so the
				// rating can only be submitted once the details have parsed.
				rl_normal_evaluate.setVisibility(View.VISIBLE);
				bt_evaluate_commit.setVisibility(View.VISIBLE);
				JSONArray array = new JSONArray(result);
				// Only the first element of the array is read; a missing key among the five below
				// throws JSONException and takes the failure path.
				JSONObject object = array.getJSONObject(0);
				String username = object.getString("username");
				String company = object.getString("company");
				String carid = object.getString("carid");
				String subscribeNum = object.getString("subscribeNum");
				String complain = object.getString("complain");
				tv_evaluate_name.setText(username);
				tv_evaluate_company.setText(company);
				tv_evaluate_car_number.setText(carid);
				tv_evaluate_order_number.setText(subscribeNum);
				// The good-value text view shows the "complain" field.
				tv_evaluate_good_value.setText(complain);
			} catch (JSONException e) {
				e.printStackTrace();
				rl_normal_evaluate.setVisibility(View.GONE);
				bt_evaluate_commit.setVisibility(View.GONE);
				Toast.makeText(getApplicationContext(), "抱歉，司机资料获取失败，请到我的订单评价",
						Toast.LENGTH_SHORT).show();
			}
			super.onPostExecute(result);
		}

	}

	/** 评价司机 */
	private class TaskEvaluateDirver extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {

			// Parameter order is type, text, order id, driver uid, username, password; the type
			// travels as a string and is parsed back to an int here.
			return Api.evaluateDirver(Integer.valueOf(params[0]), params[1],
					params[2], params[3], params[4], params[5]);
		}

		@Override
		protected void onPreExecute() {
			pb.setVisibility(View.VISIBLE);
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(String result) {
			pb.setVisibility(View.GONE);
			try {
				JSONObject object = new JSONObject(result);
				// A false status still closes the screen with a result below; only a reply that
				// does not parse keeps the user on this screen.
				if (object.getBoolean("status"))
					Toast.makeText(getApplicationContext(), "谢谢您的评价",
							Toast.LENGTH_SHORT).show();
				else
					Toast.makeText(getApplicationContext(), "评价失败",
							Toast.LENGTH_SHORT).show();

				// Result 2 when opened with gohome, 3 otherwise, so the caller can tell the two
				// flows apart.
				if (gohome) {
					setResult(2);
				} else {
					setResult(3);
				}
				finish();
				overridePendingTransition(R.anim.tran_in, R.anim.tran_out);
			} catch (JSONException e) {
				e.printStackTrace();
				Toast.makeText(getApplicationContext(), "评价失败",
						Toast.LENGTH_SHORT).show();
			}
			super.onPostExecute(result);
		}

	}

	/** 初始化控件 */
	private void initFindViewById() {
		tv_evaluate_name = (TextView) findViewById(R.id.tv_evaluate_name);
		tv_evaluate_company = (TextView) findViewById(R.id.tv_evaluate_company);
		tv_evaluate_car_number = (TextView) findViewById(R.id.tv_evaluate_car_number);
		tv_evaluate_order_number = (TextView) findViewById(R.id.tv_evaluate_order_number);
		tv_evaluate_good_value = (TextView) findViewById(R.id.tv_evaluate_good_value);
		bt_bad_evaluate = (Button) findViewById(R.id.bt_bad_evaluate);
		bt_good_evaluate = (Button) findViewById(R.id.bt_good_evaluate);
		bt_evaluate_dirver01 = (Button) findViewById(R.id.bt_evaluate_dirver01);
		bt_evaluate_dirver02 = (Button) findViewById(R.id.bt_evaluate_dirver02);
		bt_evaluate_dirver03 = (Button) findViewById(R.id.bt_evaluate_dirver03);
		bt_evaluate_dirver04 = (Button) findViewById(R.id.bt_evaluate_dirver04);
		// Each reason button and its label TextView below share this listener and matching switch
		// cases, so tapping either one selects the same reason.
		bt_evaluate_dirver01.setOnClickListener(this);
		bt_evaluate_dirver02.setOnClickListener(this);
		bt_evaluate_dirver03.setOnClickListener(this);
		bt_evaluate_dirver04.setOnClickListener(this);
		bt_bad_evaluate.setOnClickListener(this);
		bt_good_evaluate.setOnClickListener(this);
		ll_content_good = (LinearLayout) findViewById(R.id.ll_content_good);
		ll_content_bad = (LinearLayout) findViewById(R.id.ll_content_bad);
		et_good_content = (EditText) findViewById(R.id.et_good_content);
		TextView tv_evaluate_dirver01 = (TextView) findViewById(R.id.tv_evaluate_dirver01);
		TextView tv_evaluate_dirver02 = (TextView) findViewById(R.id.tv_evaluate_dirver02);
		TextView tv_evaluate_dirver03 = (TextView) findViewById(R.id.tv_evaluate_dirver03);
		TextView tv_evaluate_dirver04 = (TextView) findViewById(R.id.tv_evaluate_dirver04);
		tv_evaluate_dirver01.setOnClickListener(this);
		tv_evaluate_dirver02.setOnClickListener(this);
		tv_evaluate_dirver03.setOnClickListener(this);
		tv_evaluate_dirver04.setOnClickListener(this);
		bt_evaluate_back = (Button) findViewById(R.id.bt_evaluate_back);
		bt_evaluate_back.setOnClickListener(this);
		pb = (ProgressBar) findViewById(R.id.evaluate_pb);
		rl_normal_evaluate = (RelativeLayout) findViewById(R.id.rl_normal_evaluate);
		bt_evaluate_commit = (Button) findViewById(R.id.bt_evaluate_commit);
		bt_evaluate_commit.setOnClickListener(this);
		bt_no_evaluate = (Button) findViewById(R.id.bt_no_evaluate);
		bt_no_evaluate.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bt_evaluate_back:// 返回
			// Closes without setResult, so the caller gets the default canceled result rather than
			// 2 or 3.
			finish();
			overridePendingTransition(R.anim.slide_out_left,
					R.anim.slide_out_right);

			break;
		case R.id.bt_no_evaluate:// 不评价

			// Without gohome this button does nothing; the screen stays open.
			if (gohome) {
				setResult(2);
				finish();
				overridePendingTransition(R.anim.slide_out_left,
						R.anim.slide_out_right);

			}

			break;
		case R.id.bt_good_evaluate:
			// Gives the bad button its plain background and the good button its selected one, the
			// reverse of the bad case below.
			bt_bad_evaluate.setBackgroundResource(R.drawable.bt_bad_selector);
			bt_good_evaluate
					.setBackgroundResource(R.drawable.bt_good_value_selector);
			goodEvaluate = true;
			ll_content_bad.setVisibility(View.GONE);
			ll_content_good.setVisibility(View.VISIBLE);
			break;
		case R.id.bt_bad_evaluate:
			bt_good_evaluate.setBackgroundResource(R.drawable.bt_good_selector);
			bt_bad_evaluate
					.setBackgroundResource(R.drawable.bt_bad_value_selector);
			goodEvaluate = false;
			ll_content_good.setVisibility(View.GONE);
			ll_content_bad.setVisibility(View.VISIBLE);
			break;
		case R.id.bt_evaluate_dirver01:
			// Each reason case marks its own button selected and the other three unselected, then
			// stores its fixed text. For example, tapping the third label selects the third button
			// and sets content to the third text.
			bt_evaluate_dirver01
					.setBackgroundResource(R.drawable.img_regist_slection_true);
			bt_evaluate_dirver02
					.setBackgroundResource(R.drawable.img_regist_slection_false);
			bt_evaluate_dirver03
					.setBackgroundResource(R.drawable.img_regist_slection_false);
			bt_evaluate_dirver04
					.setBackgroundResource(R.drawable.img_regist_slection_false);
			content = "司机没来接我";
			break;
		case R.id.tv_evaluate_dirver01:
			bt_evaluate_dirver01
					.setBackgroundResource(R.drawable.img_regist_slection_true);
			bt_evaluate_dirver02
					.setBackgroundResource(R.drawable.img_regist_slection_false);
			bt_evaluate_dirver03
					.setBackgroundResource(R.drawable.img_regist_slection_false);
			bt_evaluate_dirver04
					.setBackgroundResource(R.drawable.img_regist_slection_false);
			content = "司机没来接我";
			break;
		case R.id.bt_evaluate_dirver02:
			bt_evaluate_dirver01
					.setBackgroundResource(R.drawable.img_regist_slection_false);
			bt_evaluate_dirver02
					.setBackgroundResource(R.drawable.img_regist_slection_true);
			bt_evaluate_dirver03
					.setBackgroundResource(R.drawable.img_regist_slection_false);
			bt_evaluate_dirver04
					.setBackgroundResource(R.drawable.img_regist_slection_false);
			content = "司机态度不好";
			break;
		case R.id.tv_evaluate_dirver02:
			bt_evaluate_dirver01
					.setBackgroundResource(R.drawable.img_regist_slection_false);
			bt_evaluate_dirver02
					.setBackgroundResource(R.drawable.img_regist_slection_true);
			bt_evaluate_dirver03
					.setBackgroundResource(R.drawable.img_regist_slection_false);
			bt_evaluate_dirver04
					.setBackgroundResource(R.drawable.img_regist_slection_false);
			content = "司机态度不好";
			break;
		case R.id.bt_evaluate_dirver03:
			bt_evaluate_dirver01
					.setBackgroundResource(R.drawable.img_regist_slection_false);
			bt_evaluate_dirver02
					.setBackgroundResource(R.drawable.img_regist_slection_false);
			bt_evaluate_dirver03
					.setBackgroundResource(R.drawable.img_regist_slection_true);
			bt_evaluate_dirver04
					.setBackgroundResource(R.drawable.img_regist_slection_false);
			content = "不是正规出租车";
			break;
		case R.id.tv_evaluate_dirver03:
			bt_evaluate_dirver01
					.setBackgroundResource(R.drawable.img_regist_slection_false);
			bt_evaluate_dirver02
					.setBackgroundResource(R.drawable.img_regist_slection_false);
			bt_evaluate_dirver03
					.setBackgroundResource(R.drawable.img_regist_slection_true);
			bt_evaluate_dirver04
					.setBackgroundResource(R.drawable.img_regist_slection_false);
			content = "不是正规出租车";
			break;
		case R.id.bt_evaluate_dirver04:
			bt_evaluate_dirver01
					.setBackgroundResource(R.drawable.img_regist_slection_false);
			bt_evaluate_dirver02
					.setBackgroundResource(R.drawable.img_regist_slection_false);
			bt_evaluate_dirver03
					.setBackgroundResource(R.drawable.img_regist_slection_false);
			bt_evaluate_dirver04
					.setBackgroundResource(R.drawable.img_regist_slection_true);
			content = "其他";
			break;
		case R.id.tv_evaluate_dirver04:
			bt_evaluate_dirver01
					.setBackgroundResource(R.drawable.img_regist_slection_false);
			bt_evaluate_dirver02
					.setBackgroundResource(R.drawable.img_regist_slection_false);
			bt_evaluate_dirver03
					.setBackgroundResource(R.drawable.img_regist_slection_false);
			bt_evaluate_dirver04
					.setBackgroundResource(R.drawable.img_regist_slection_true);
			content = "其他";
			break;
		case R.id.bt_evaluate_commit:
			// A good rating sends the trimmed text field, which may be empty; a bad rating sends
			// the stored reason text instead.
			if (goodEvaluate) {
				String message = et_good_content.getText().toString().trim();
				// The order check runs before any task starts, so nothing is sent and the screen
				// stays open when subid is 0.
				if (subid == 0) {
					Toast.makeText(getApplicationContext(), "订单号为空",
							Toast.LENGTH_SHORT).show();
					return;
				}
				new TaskEvaluateDirver().execute("3", message,
						String.valueOf(subid), taxi_uid, name, pass);
			} else {

				if (subid == 0) {
					Toast.makeText(getApplicationContext(), "订单号为空",
							Toast.LENGTH_SHORT).show();
					return;
				}
				new TaskEvaluateDirver().execute("2", content,
						String.valueOf(subid), taxi_uid, name, pass);
			}

			break;
		default:
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		// Hardware back closes like the back button, with the same slide animation and no result,
		// and the key is still passed to the superclass.
		case KeyEvent.KEYCODE_BACK:
			finish();
			overridePendingTransition(R.anim.slide_out_left,
					R.anim.slide_out_right);

			break;

		default:
			break;
		}
		return super.onKeyDown(keyCode, event);
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Removes this screen from the shared ActivityManager list it joined in onCreate.
		ActivityManager.getInstance().finishActivity(this);
		
	}
}
