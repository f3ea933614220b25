/*
 * A static screen that shows the punish_rule_activity layout and only lets the user leave, by its
 * back button or the back key, each finishing with the slide-out animation. It adds itself to
 * ActivityManager on create and removes itself on destroy.
 */
package com.fm1039.taxi.passenger.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import com.fm1039.taxi.passenger.R;
import com.fm1039.taxi.passenger.utils.ActivityManager;

/**
 * 描述:处罚规则(文字在布局中:app_publish_rule01)
 */
public class PublishRuleActivity extends Activity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.punish_rule_activity);
		ActivityManager.getInstance().addActivity(this);
		Button bt_back = (Button) findViewById(R.id.bt_publish_rule_back);
		// The only listener set here; onClick handles just this id.
		bt_back.setOnClickListener(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		ActivityManager.getInstance().finishActivity(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bt_publish_rule_back:
			finish();
			overridePendingTransition(R.anim.slide_out_left, R.anim.slide_out_right);
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Same exit as the button; the event then goes on to super.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			overridePendingTransition(R.anim.slide_out_left, R.anim.slide_out_right);
		}
		return super.onKeyDown(keyCode, event);
	}
}
