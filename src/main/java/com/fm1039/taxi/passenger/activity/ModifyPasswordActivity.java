/*
 * Lets a logged-in user change the password. The old password typed must equal the one stored in
 * "config", the new one must be non-empty and typed twice the same, and the network must be up.
 * The request runs in TaskModify with key "password"; on success that task stores the new password
 * in "config" and closes this screen. The ProgressBar is handed to the task, which shows it only
 * while the request runs.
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
 * 描述:修改密码
 */
public class ModifyPasswordActivity extends Activity implements View.OnClickListener {
	private ProgressBar pb;
	private EditText et_old_password, et_new_password, et_new_password_again;
	/**
	 * Opened in onCreate after the views are found; onClick reads the stored username and password
	 * from it at tap time.
	 */
	private SharedPreferences sp;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.modify_user_user_password_activity);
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
		Button bt_back = (Button) findViewById(R.id.bt_modify_password_back);
		Button bt_save = (Button) findViewById(R.id.bt_save_password);
		et_old_password = (EditText) findViewById(R.id.et_modify_old_password);
		et_new_password = (EditText) findViewById(R.id.et_modify_new_password);
		et_new_password_again = (EditText) findViewById(R.id.et_modify_new_password_again);
		pb = (ProgressBar) findViewById(R.id.modify_user_password_pb);
		bt_back.setOnClickListener(this);
		bt_save.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bt_modify_password_back:
			finish();
			overridePendingTransition(R.anim.slide_out_left, R.anim.slide_out_right);
			break;
		case R.id.bt_save_password:
			String username = sp.getString("username", null);
			// Null when nobody has logged in; old_password is never null, so the equals check
			// below then fails and shows "原密码错误".
			String password = sp.getString("password", null);
			String old_password = et_old_password.getText().toString().trim();
			String new_password = et_new_password.getText().toString().trim();
			String new_password_again = et_new_password_again.getText().toString().trim();
			// The check uses the locally stored password, not the server; for example, with "abc"
			// stored, typing " abc " passes because the input is trimmed.
			if (!old_password.equals(password)) {
				Toast.makeText(this, "原密码错误", Toast.LENGTH_SHORT).show();
				return;
			}
			if (TextUtils.isEmpty(new_password)) {
				Toast.makeText(this, "请输入新密码", Toast.LENGTH_SHORT).show();
				return;
			}
			// The checks run in order and each one returns, so only the first failing check shows
			// a toast.
			if (!new_password.equals(new_password_again)) {
				Toast.makeText(this, "两次密码不一致", Toast.LENGTH_SHORT).show();
				return;
			}
			if (!NetWorkUtils.isNetworkAvailable(this)) {
				Toast.makeText(getApplicationContext(), "网络有问题，请检查", Toast.LENGTH_SHORT).show();
				return;
			}
			// Arguments are the username, the current stored password (equal to old_password at
			// this point) and the new password, matching TaskModify's params[0], params[1] and
			// params[2].
			new TaskModify(this, pb, "password").execute(username, password, new_password);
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
