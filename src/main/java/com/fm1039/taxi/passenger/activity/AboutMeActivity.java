/*
 * Shows the app's version name, read from the package manager, and offers two actions: go back
 * with a slide-out animation, or reopen the help guide. Each instance adds itself to
 * ActivityManager in onCreate and removes itself in onDestroy, so the shared list holds only
 * screens that are still alive.
 */
package com.fm1039.taxi.passenger.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.fm1039.taxi.passenger.R;
import com.fm1039.taxi.passenger.utils.ActivityManager;

/**
 * 描述:关于我们,显示当前软件版本
 */
public class AboutMeActivity extends Activity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about_me_about_activity);
		ActivityManager.getInstance().addActivity(this);
		initFindViewById();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		ActivityManager.getInstance().finishActivity(this);
	}

	private void initFindViewById() {
		Button bt_back = (Button) findViewById(R.id.bt_about_me_back);
		Button bt_welcome_help = (Button) findViewById(R.id.bt_welcome_help);
		TextView tv_version_number = (TextView) findViewById(R.id.tv_version_number);
		bt_back.setOnClickListener(this);
		bt_welcome_help.setOnClickListener(this);
		try {
			// Flag 0 asks for no extra package data, since only versionName is used; if the lookup
			// fails, the stack trace is printed and the version text keeps whatever the layout
			// set.
			PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
			tv_version_number.setText(info.versionName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bt_about_me_back:
			finish();
			// Called right after finish so the slide-out pair replaces the default closing
			// transition.
			overridePendingTransition(R.anim.slide_out_left, R.anim.slide_out_right);
			break;
		// 再看一遍帮助引导
		case R.id.bt_welcome_help:
			// This screen stays open underneath, but finishing the guide in HelpActivity starts
			// HomeActivity rather than coming back here.
			Intent help_intent = new Intent(this, HelpActivity.class);
			startActivity(help_intent);
			overridePendingTransition(R.anim.tran_in, R.anim.tran_out);
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key closes the screen the same way as the back button, and the event is still
		// passed to super.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			overridePendingTransition(R.anim.slide_out_left, R.anim.slide_out_right);
		}
		return super.onKeyDown(keyCode, event);
	}
}
