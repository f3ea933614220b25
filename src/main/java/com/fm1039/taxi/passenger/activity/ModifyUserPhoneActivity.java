/*
 * Checks a new phone number locally, then sends it with the stored username and password through
 * TaskModify under key "mobile". On success the task writes the number to "config" and closes this
 * screen. On failure the screen stays open with the input kept. The ProgressBar is handed to the
 * task, which shows it while the request runs.
 */
package com.fm1039.taxi.passenger.activity;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.fm1039.taxi.passenger.R;
import com.fm1039.taxi.passenger.utils.ActivityManager;
import com.fm1039.taxi.passenger.utils.NetWorkUtils;

/**
 * 描述:修改手机号码
 */
public class ModifyUserPhoneActivity extends Activity implements View.OnClickListener {
	private ProgressBar pb;
	private EditText et_telephone;
	/**
	 * Obtained in onCreate and read at save time, so the credentials stored at that moment are the
	 * ones sent.
	 */
	private SharedPreferences sp;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.modify_user_phone_activity);
		ActivityManager.getInstance().addActivity(this);
		initFindViewById();
		sp = getSharedPreferences("config", Context.MODE_PRIVATE);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		ActivityManager.getInstance().finishActivity(this);
	}

	private void initFindViewById() {
		Button bt_back = (Button) findViewById(R.id.bt_modify_phone_back);
		Button bt_save = (Button) findViewById(R.id.bt_save_phone);
		et_telephone = (EditText) findViewById(R.id.et_modify_telephone);
		pb = (ProgressBar) findViewById(R.id.modify_user_phone_pb);
		bt_back.setOnClickListener(this);
		bt_save.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bt_modify_phone_back:
			finish();
			overridePendingTransition(R.anim.slide_out_left, R.anim.slide_out_right);
			break;
		case R.id.bt_save_phone:
			String telephone = et_telephone.getText().toString().trim();
			// 与直接使用、注册相同的检查:非空,11位,以1开头
			if (TextUtils.isEmpty(telephone)) {
				Toast.makeText(this, "请输入手机号码", Toast.LENGTH_SHORT).show();
			} else if (telephone.length() != 11) {
				Toast.makeText(this, "您输入的手机号码不是11位", Toast.LENGTH_SHORT).show();
			} else if (!telephone.startsWith("1")) {
				Toast.makeText(this, "您输入的不是手机号码", Toast.LENGTH_SHORT).show();
			} else {
				// The network is checked only after the number passes, so format errors show even
				// when offline.
				if (!NetWorkUtils.isNetworkAvailable(this)) {
					Toast.makeText(getApplicationContext(), "网络有问题，请检查", Toast.LENGTH_SHORT).show();
					return;
				}
				String username = sp.getString("username", null);
				String password = sp.getString("password", null);
				// If no user has logged in, username and password are null and are passed on as
				// null.
				new TaskModify(this, pb, "mobile").execute(username, password, telephone);
			}
			break;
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
}
