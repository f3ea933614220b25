/*
 * Entry choice screen: one button opens LoginActivity, another opens DirectUseActivity, and back
 * closes the screen with a slide-out. It stays open beneath the screens it starts. After a
 * successful login, LoginActivity closes it by class through ActivityManager.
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
 * 描述:登录前的选择:已有账号登录或直接使用
 */
public class LoginBeforeActivity extends Activity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_before_activity);
		// Registering here is what lets ActivityManager.finishActivity(LoginBeforeActivity.class)
		// find and close this screen from LoginActivity.
		ActivityManager.getInstance().addActivity(this);
		initFindViewById();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		ActivityManager.getInstance().finishActivity(this);
	}

	private void initFindViewById() {
		Button bt_back = (Button) findViewById(R.id.bt_login_before_back);
		Button bt_have_user_login = (Button) findViewById(R.id.bt_have_user_login);
		Button bt_direct_use_login = (Button) findViewById(R.id.bt_direct_use_login);
		bt_back.setOnClickListener(this);
		bt_have_user_login.setOnClickListener(this);
		bt_direct_use_login.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bt_login_before_back:
			finish();
			overridePendingTransition(R.anim.slide_out_left, R.anim.slide_out_right);
			break;
		// 已有账号登录
		case R.id.bt_have_user_login:
			Intent login_intent = new Intent(this, LoginActivity.class);
			// Started without finishing this screen, so backing out of login returns here.
			startActivity(login_intent);
			overridePendingTransition(R.anim.tran_in, R.anim.tran_out);
			break;
		// 直接使用
		case R.id.bt_direct_use_login:
			// DirectUseActivity is also started on top, with this screen left underneath.
			Intent direct_intent = new Intent(this, DirectUseActivity.class);
			startActivity(direct_intent);
			overridePendingTransition(R.anim.tran_in, R.anim.tran_out);
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key finishes with the same slide-out as the button and still passes the event
		// on.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			overridePendingTransition(R.anim.slide_out_left, R.anim.slide_out_right);
		}
		return super.onKeyDown(keyCode, event);
	}
}
