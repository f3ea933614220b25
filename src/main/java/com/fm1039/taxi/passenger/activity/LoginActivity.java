/*
 * Collects a username and password, checks that both are non-empty and that the network is
 * available, then runs TaskLogin against Api.log off the UI thread. On success the credentials go
 * into the "config" preferences, and so does the mobile number when it is non-empty; this screen
 * and LoginBeforeActivity are then closed through ActivityManager. Registration is started for a
 * result, so a new account's username and password can be filled back into the fields.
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
import com.fm1039.taxi.passenger.utils.ActivityManager;
import com.fm1039.taxi.passenger.utils.Api;
import com.fm1039.taxi.passenger.utils.NetWorkUtils;

import java.net.URLDecoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 描述:用户登录
 */
public class LoginActivity extends Activity implements View.OnClickListener {

	/**
	 * Read on every login tap, and overwritten by the registration result.
	 */
	private EditText et_username, et_password;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_activity);
		ActivityManager.getInstance().addActivity(this);
		initFindViewById();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		ActivityManager.getInstance().finishActivity(this);
	}

	/**
	 * 初始化控件
	 */
	private void initFindViewById() {
		Button bt_login_back = (Button) findViewById(R.id.bt_login_back);
		Button bt_login = (Button) findViewById(R.id.bt_login);
		Button bt_regist = (Button) findViewById(R.id.bt_regist);
		bt_login_back.setOnClickListener(this);
		bt_login.setOnClickListener(this);
		bt_regist.setOnClickListener(this);
		et_username = (EditText) findViewById(R.id.et_login_username);
		et_password = (EditText) findViewById(R.id.et_login_password);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bt_login_back:
			finish();
			overridePendingTransition(R.anim.slide_out_left, R.anim.slide_out_right);
			break;
		case R.id.bt_login:
			// Both inputs are trimmed, so surrounding spaces are never sent or stored, and a
			// password made only of spaces counts as empty.
			String username = et_username.getText().toString().trim();
			String password = et_password.getText().toString().trim();
			if (TextUtils.isEmpty(username)) {
				Toast.makeText(this, "请输入用户名", Toast.LENGTH_SHORT).show();
				return;
			}
			if (TextUtils.isEmpty(password)) {
				Toast.makeText(this, "请输入登录密码", Toast.LENGTH_SHORT).show();
				return;
			}
			// The network check comes last, so empty fields are reported even when offline.
			if (!NetWorkUtils.isNetworkAvailable(this)) {
				Toast.makeText(getApplicationContext(), "网络有问题，请检查",
						Toast.LENGTH_SHORT).show();
				return;
			}
			new TaskLogin(this).execute(username, password);
			break;
		// 注册:注册成功后带回用户名和密码
		case R.id.bt_regist:
			Intent regist_intent = new Intent(this, RegistActivity.class);
			// Uses request code 0; onActivityResult checks neither the request code nor the result
			// code, only whether an intent came back.
			startActivityForResult(regist_intent, 0);
			overridePendingTransition(R.anim.tran_in, R.anim.tran_out);
			break;
		}
	}

	/**
	 * RegistActivity注册成功时以setResult(0, intent)带回username和password;
	 * 返回键退出时没有intent
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any returned intent replaces both fields; the user still has to press login to submit
		// them.
		if (data != null) {
			et_username.setText(data.getStringExtra("username"));
			et_password.setText(data.getStringExtra("password"));
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			overridePendingTransition(R.anim.slide_out_left, R.anim.slide_out_right);
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * 提交登录
	 */
	private class TaskLogin extends AsyncTask<String, Void, String> {
		/**
		 * Created in onPreExecute on the UI thread and dismissed in onPostExecute, so the spinner
		 * covers the whole request.
		 */
		private ProgressDialog dialog;
		private Context context;
		/**
		 * Saved in doInBackground, so onPostExecute stores exactly the values that were sent.
		 */
		private String username, password;

		public TaskLogin(Context context) {
			this.context = context;
		}

		@Override
		protected String doInBackground(String... params) {
			username = params[0];
			password = params[1];
			return Api.log(username, password, false);
		}

		@Override
		protected void onPreExecute() {
			dialog = new ProgressDialog(context);
			dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			dialog.setMessage("正在登录，请稍后...");
			dialog.show();
		}

		@Override
		protected void onPostExecute(String result) {
			dialog.dismiss();
			// A reply that is blank after trimming counts as a failed connection; any other reply
			// must parse as JSON with a boolean "status".
			if (result.trim().length() == 0) {
				Toast.makeText(context, "网络连接失败", Toast.LENGTH_SHORT).show();
			} else {
				try {
					JSONObject object = new JSONObject(result);
					boolean status = object.getBoolean("status");
					if (status) {
						SharedPreferences sp = getSharedPreferences("config", Context.MODE_PRIVATE);
						SharedPreferences.Editor editor = sp.edit();
						editor.putString("username", username);
						editor.putString("password", password);
						// A successful reply must carry "mobile"; if it is missing, getString
						// throws into the JSONException branch before commit, so no credentials
						// are saved.
						String phone = object.getString("mobile");
						// An empty mobile leaves any number stored earlier in place.
						if (!phone.equals("")) {
							editor.putString("mobile", phone);
						}
						editor.commit();
						Toast.makeText(getApplicationContext(), "登录成功", Toast.LENGTH_SHORT).show();
						// 关闭登录选择页和本页,回到下面的地图主页(onStart时重读用户名和密码)
						ActivityManager.getInstance().finishActivity(LoginBeforeActivity.class);
						finish();
					} else {
						// The server's "code" text is URL-decoded for display; if "code" is
						// missing, the call throws into the catch below.
						Toast.makeText(context, URLDecoder.decode(object.getString("code")),
								Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
					// Every JSON problem ends here, including a reply that is not an object and a
					// missing field.
					Toast.makeText(context, "登录失败", Toast.LENGTH_SHORT).show();
				}
			}
		}
	}
}
