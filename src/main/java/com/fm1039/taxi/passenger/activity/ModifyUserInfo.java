/*
 * A menu that routes to three editors: username, password and phone number. Each editor is started
 * on top of this screen; through TaskModify it finishes itself on success, which brings the user
 * back here. This screen holds no data and sends no requests. Back, by the button or the key,
 * closes it with a slide-out animation.
 */
package com.fm1039.taxi.passenger.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import com.fm1039.taxi.passenger.R;
import com.fm1039.taxi.passenger.utils.ActivityManager;

/**
 * 描述:更新用户信息:用户名、密码、手机号码
 */
public class ModifyUserInfo extends Activity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.modify_userinfo);
		// Added to ActivityManager's list on create and removed in onDestroy, like every other
		// screen here.
		ActivityManager.getInstance().addActivity(this);
		initFindViewById();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		ActivityManager.getInstance().finishActivity(this);
	}

	private void initFindViewById() {
		Button bt_modify_back = (Button) findViewById(R.id.bt_modify_back);
		Button bt_modify_username = (Button) findViewById(R.id.bt_modify_username);
		Button bt_modify_password = (Button) findViewById(R.id.bt_modify_password);
		Button bt_modify_phone = (Button) findViewById(R.id.bt_modify_phone);
		bt_modify_back.setOnClickListener(this);
		bt_modify_username.setOnClickListener(this);
		bt_modify_password.setOnClickListener(this);
		bt_modify_phone.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bt_modify_back:
			finish();
			overridePendingTransition(R.anim.slide_out_left, R.anim.slide_out_right);
			break;
		// 修改用户名
		case R.id.bt_modify_username:
			// Started with plain startActivity, not for a result: the editors report through
			// toasts and the "config" preferences, not back to this screen.
			Intent username_intent = new Intent(this, ModifyUsernameActivity.class);
			startActivity(username_intent);
			overridePendingTransition(R.anim.tran_in, R.anim.tran_out);
			break;
		// 修改密码
		case R.id.bt_modify_password:
			Intent password_intent = new Intent(this, ModifyPasswordActivity.class);
			startActivity(password_intent);
			overridePendingTransition(R.anim.tran_in, R.anim.tran_out);
			break;
		// 修改手机号码
		case R.id.bt_modify_phone:
			Intent phone_intent = new Intent(this, ModifyUserPhoneActivity.class);
			startActivity(phone_intent);
			overridePendingTransition(R.anim.tran_in, R.anim.tran_out);
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key does what the back button does, then still hands the event to super.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			overridePendingTransition(R.anim.slide_out_left, R.anim.slide_out_right);
		}
		return super.onKeyDown(keyCode, event);
	}
}
