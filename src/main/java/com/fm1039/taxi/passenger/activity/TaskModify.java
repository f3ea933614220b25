/*
 * A background request shared by the three editors. The key chosen at construction picks
 * Api.modifyPhone or Api.modifyUsername, with Api.modifyPassword for any other key, and also names
 * the "config" entry written on success. The caller supplies the activity and the ProgressBar. The
 * bar is visible from onPreExecute until onPostExecute, and on success the task finishes the
 * calling activity.
 */
package com.fm1039.taxi.passenger.activity;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.fm1039.taxi.passenger.R;
import com.fm1039.taxi.passenger.utils.Api;

import java.net.URLDecoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 描述:提交用户信息的修改(手机号码、用户名或密码). 参数: 用户名, 密码, 新值;
 * 成功时把新值存进config(以后的请求仍能验证), 并关闭修改页面
 */
class TaskModify extends AsyncTask<String, Void, String> {
	private Activity activity;
	private ProgressBar pb;
	private String key;// config里的键: mobile、username或password
	/**
	 * Set from params[2] on the worker thread and read in onPostExecute; AsyncTask runs
	 * doInBackground before onPostExecute, so the value is in place by then.
	 */
	private String value;

	TaskModify(Activity activity, ProgressBar pb, String key) {
		this.activity = activity;
		this.pb = pb;
		this.key = key;
	}

	@Override
	protected String doInBackground(String... params) {
		value = params[2];
		if (key.equals("mobile")) {
			return Api.modifyPhone(params[0], params[1], value);
		} else if (key.equals("username")) {
			return Api.modifyUsername(params[0], params[1], value);
		}
		// Any key other than "mobile" or "username" sends a password change.
		return Api.modifyPassword(params[0], params[1], value);
	}

	@Override
	protected void onPreExecute() {
		pb.setVisibility(View.VISIBLE);
	}

	@Override
	protected void onPostExecute(String result) {
		pb.setVisibility(View.GONE);
		// A reply that is only whitespace counts as no connection.
		if (result.trim().length() == 0) {
			Toast.makeText(activity.getApplicationContext(), "网络连接失败", Toast.LENGTH_SHORT).show();
		} else {
			try {
				JSONObject object = new JSONObject(result);
				boolean status = object.getBoolean("status");
				if (status) {
					SharedPreferences.Editor editor = activity.getSharedPreferences("config", Context.MODE_PRIVATE).edit();
					// Storing the new value under the same key keeps the stored credentials in
					// step; for example, with key "password" the next request sends the new
					// password.
					editor.putString(key, value);
					editor.commit();
					Toast.makeText(activity.getApplicationContext(), "修改成功", Toast.LENGTH_SHORT).show();
					activity.finish();
					activity.overridePendingTransition(R.anim.slide_out_left, R.anim.slide_out_right);
				} else {
					// Unlike LoginActivity, a missing "code" falls back to "修改失败" instead of
					// throwing.
					String msg = object.has("code") ? URLDecoder.decode(object.getString("code")) : "修改失败";
					Toast.makeText(activity.getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
				}
			} catch (JSONException e) {
				e.printStackTrace();
				Toast.makeText(activity.getApplicationContext(), "修改失败", Toast.LENGTH_SHORT).show();
			}
		}
	}
}
