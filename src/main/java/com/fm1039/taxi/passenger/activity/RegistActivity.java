/*
 * Collects a username, a password with its confirmation, and a phone number, checks them locally,
 * and submits them through Api.reg on a background task. onClick validates in a fixed order and
 * stops at the first failure with a toast; only then, and only with a network, does TaskRegist
 * run. On a true status the activity finishes and returns the username and password in the result
 * intent. Otherwise the server's URL-decoded code message is shown.
 */
package com.fm1039.taxi.passenger.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.fm1039.taxi.passenger.R;
import com.fm1039.taxi.passenger.utils.Api;
import com.fm1039.taxi.passenger.utils.NetWorkUtils;

import java.net.URLDecoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 注册界面
 */
public class RegistActivity extends Activity implements View.OnClickListener {

	private EditText et_username, et_password, et_password_again,
			et_telephone;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.regist_activity);
		initFindViewById();
	}

	/**
	 * 初始化控件
	 */
	private void initFindViewById() {
		Button bt_regist_back = (Button) findViewById(R.id.bt_regist_back);
		Button bt_regist_submit = (Button) findViewById(R.id.bt_regist_submit);
		bt_regist_back.setOnClickListener(this);
		bt_regist_submit.setOnClickListener(this);
		et_username = (EditText) findViewById(R.id.et_regist_username);
		et_password = (EditText) findViewById(R.id.et_regist_password);
		et_password_again = (EditText) findViewById(R.id.et_regist_password_again);
		et_telephone = (EditText) findViewById(R.id.et_regist_telephone);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bt_regist_back:
			finish();
			overridePendingTransition(R.anim.slide_out_left,
					R.anim.slide_out_right);
			break;
		case R.id.bt_regist_submit:
			// Every field is trimmed, so whitespace-only input counts as empty and passwords lose
			// leading and trailing spaces.
			String username = et_username.getText().toString().trim();
			String passwrod = et_password.getText().toString().trim();
			String password_again = et_password_again.getText().toString()
					.trim();
			String telephone = et_telephone.getText().toString().trim();
			if (TextUtils.isEmpty(username)) {
				Toast.makeText(this, "请输入用户名", Toast.LENGTH_SHORT).show();
				return;
			}
			if (TextUtils.isEmpty(passwrod)) {
				Toast.makeText(this, "请输入登录密码", Toast.LENGTH_SHORT).show();
				return;
			}
			if (TextUtils.isEmpty(password_again)) {
				Toast.makeText(this, "请输入确认密码", Toast.LENGTH_SHORT).show();
				return;
			}
			if (!passwrod.equals(password_again)) {
				Toast.makeText(this, "两次密码不一致", Toast.LENGTH_SHORT).show();
				return;
			}
			if (TextUtils.isEmpty(telephone)) {
				Toast.makeText(this, "请输入手机号码", Toast.LENGTH_SHORT).show();
				return;
			}
			// The phone must be exactly 11 characters and start with "1"; only the length and the
			// first character are checked.
			if (telephone.length() != 11) {
				Toast.makeText(this, "您输入的手机号码不是11位", Toast.LENGTH_SHORT)
						.show();
				return;
			}
			if (!telephone.startsWith("1")) {
				Toast.makeText(this, "您输入的不是手机号码", Toast.LENGTH_SHORT).show();
				return;
			}
			// The network is checked last, after every field check passes; TaskRegist receives
			// username, password and telephone in that order.
			if (!NetWorkUtils.isNetworkAvailable(this)) {
				Toast.makeText(getApplicationContext(), "网络有问题，请检查",
						Toast.LENGTH_SHORT).show();
				return;
			} else {
				// 提交注册
				new TaskRegist(this).execute(username, passwrod, telephone);
			}
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		// 回退键
		case KeyEvent.KEYCODE_BACK:
			finish();
			overridePendingTransition(R.anim.slide_out_left,
					R.anim.slide_out_right);
			break;
		}
		// Back finishes with the slide animation, then still passes the event to super.
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * 提交注册信息
	 */
	private class TaskRegist extends AsyncTask<String, Void, String> {
		private ProgressDialog dialog;
		private Context context;
		/**
		 * Copied from doInBackground's params so that onPostExecute can put them in the result
		 * intent.
		 */
		private String username, password, telephone;

		public TaskRegist(Context context) {
			this.context = context;
		}

		@Override
		protected String doInBackground(String... params) {
			username = params[0];
			password = params[1];
			telephone = params[2];
			// Returns the server's JSON text; onPostExecute treats an empty or blank string as a
			// network failure.
			String result = Api.reg(username, password, telephone);
			return result;

		}

		@Override
		protected void onPreExecute() {
			dialog = new ProgressDialog(context);
			dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			dialog.setMessage("正在注册，请稍后...");
			// The spinner stays up until onPostExecute dismisses it first thing.
			dialog.show();
		}

		@Override
		protected void onPostExecute(String result) {
			dialog.dismiss();
			if (result.trim().length() == 0) {
				Toast.makeText(context, "网络连接失败", Toast.LENGTH_SHORT).show();
			} else {
				try {
					JSONObject object = new JSONObject(result);
					// A true status means registered; otherwise the code field holds a URL-encoded
					// message shown as is. A missing status or code falls to the catch and shows
					// the generic failure toast.
					boolean status = object.getBoolean("status");
					if (status) {
						Toast.makeText(context, "注册成功", Toast.LENGTH_SHORT)
								.show();
						SharedPreferences sp = RegistActivity.this
								.getSharedPreferences("config",
										Context.MODE_PRIVATE);
						SharedPreferences.Editor editor = sp.edit();
						editor.clear();
						Intent intentReturn = new Intent();
						intentReturn.putExtra("username", username);
						intentReturn.putExtra("password", password);
						// Result code 0 with username and password extras hands the new
						// credentials back to the caller before this screen closes.
						RegistActivity.this
								.setResult(0, intentReturn);
						RegistActivity.this.finish();
					} else {
						String msg_result = URLDecoder.decode(object
								.getString("code"));
						Toast.makeText(context, msg_result, Toast.LENGTH_SHORT)
								.show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
					Toast.makeText(context, "注册失败", Toast.LENGTH_SHORT).show();
				}
			}
		}
	}
}
