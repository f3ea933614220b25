/*
 * Sends a new, non-blank username through TaskModify under key "username", together with the
 * stored username and password. On success the task replaces "username" in "config" with the new
 * value and closes this screen, so later requests use the new name. The name gets no other check
 * beyond being non-blank after trimming.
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
 * 描述:修改用户名
 */
public class ModifyUsernameActivity extends Activity implements View.OnClickListener {
	private ProgressBar pb;
	private EditText et_username;
	private SharedPreferences sp;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.modify_user_username_activity);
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
		Button bt_back = (Button) findViewById(R.id.bt_modify_username_back);
		Button bt_save = (Button) findViewById(R.id.bt_save_username);
		et_username = (EditText) findViewById(R.id.et_modify_username);
		pb = (ProgressBar) findViewById(R.id.modify_user_name_pb);
		bt_back.setOnClickListener(this);
		bt_save.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bt_modify_username_back:
			finish();
			overridePendingTransition(R.anim.slide_out_left, R.anim.slide_out_right);
			break;
		case R.id.bt_save_username:
			// Trimmed, so "  tom " is sent as "tom", and input made only of whitespace counts as
			// empty.
			String mod_username = et_username.getText().toString().trim();
			if (TextUtils.isEmpty(mod_username)) {
				Toast.makeText(this, "请输入用户名", Toast.LENGTH_SHORT).show();
				return;
			}
			if (!NetWorkUtils.isNetworkAvailable(this)) {
				Toast.makeText(getApplicationContext(), "网络有问题，请检查", Toast.LENGTH_SHORT).show();
				return;
			}
			// The stored username, read at tap time, identifies the account; mod_username is its
			// replacement.
			String username = sp.getString("username", null);
			String password = sp.getString("password", null);
			// Parameters run old username, password, new username, matching the order
			// TaskModify.doInBackground reads them.
			new TaskModify(this, pb, "username").execute(username, password, mod_username);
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
