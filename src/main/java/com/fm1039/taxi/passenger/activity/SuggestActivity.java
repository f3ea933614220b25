/*
 * Lets a user send written feedback to the server along with device and app details. onCreate
 * loads the stored username, password and mobile from the "config" preferences. Pressing send
 * checks the network and that the text is not empty. It then submits at once with the stored
 * mobile, or first opens a dialog to enter a phone number. PhoneToService packs the message,
 * credentials, manufacturer, model, Android release and app version name into TaskSuggest.
 * TaskSuggest calls Api.suggestion off the main thread and closes the screen according to the
 * server's JSON reply.
 */
package com.fm1039.taxi.passenger.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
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
import com.fm1039.taxi.passenger.utils.Api;
import com.fm1039.taxi.passenger.utils.NetWorkUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 描述:服务建议与意见
 */
public class SuggestActivity extends Activity implements View.OnClickListener{
	private ProgressBar pb_suggest;
	private EditText et_suggest_msg;							//意见建议内容
	private EditText et_phone_prompt;							//提示框的电话号码
	
	private String username;									//接收本地存储的用户名
	private String password;									//接收本地存储的密码
	private String mobile;										//接收本地存储的手机号
	/**
	 * Trimmed message captured when send is pressed; PhoneToService reads it later, so the dialog
	 * path submits the text as it was at that moment.
	 */
	private String suggest_msg;									//接收提交信息
	/**
	 * Phone-number dialog, created only when no mobile is stored; its OK button is routed through
	 * onClick.
	 */
	private Dialog dialog;
	private PackageInfo info;
	private SharedPreferences sp;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.suggest_activity);
		ActivityManager.getInstance().addActivity(this);
		initFindViewById();
		sp = getSharedPreferences("config", Context.MODE_PRIVATE);
		username = sp.getString("username", null);				//获取存储的用户名
		password = sp.getString("password", null);				//获取存储的密码
		mobile = sp.getString("mobile", null);					//获取存储的手机号码
	}

	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		ActivityManager.getInstance().finishActivity(this);
	}


	private void initFindViewById() {
		Button bt_back = (Button) findViewById(R.id.bt_suggest_back);//返回键
		Button bt_send = (Button) findViewById(R.id.bt_suggest_send);//发送键
		et_suggest_msg = (EditText) findViewById(R.id.et_suggest_message);//进行意见的输入
		pb_suggest = (ProgressBar) findViewById(R.id.suggest_pb);
		bt_back.setOnClickListener(this);
		bt_send.setOnClickListener(this);
	}


	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		//点击返回
		case R.id.bt_suggest_back:
			finish();
			overridePendingTransition(R.anim.slide_out_left, R.anim.slide_out_right);
			break;
		//点击发送
		case R.id.bt_suggest_send:
			suggest_msg = et_suggest_msg.getText().toString().trim();
			boolean isNet = NetWorkUtils.isNetworkAvailable(this);//判断手机网络状态
			if (!isNet) {
				Toast.makeText(getApplicationContext(), "网络有问题，请检查", Toast.LENGTH_SHORT).show();
			}else{
				if (TextUtils.isEmpty(suggest_msg)) {
					Toast.makeText(getApplicationContext(), "内容不能为空", Toast.LENGTH_SHORT).show();
				} else {
					if(TextUtils.isEmpty(mobile)){						//为空，弹出输入号码框。否则，直接提交反馈
						InputPhoneDialog();
					}else{
						PhoneToService(mobile);							//调用手机参数获取
					}
				}
			}
			break;
		//点击弹框确认
		case R.id.bt_phone_prompt_ok:
				// The number is submitted as typed, only trimmed, and the dialog closes right
				// after the task starts.
				String telephone = et_phone_prompt.getText().toString().trim();
				PhoneToService(telephone);
				dialog.dismiss();
			break;
		
		default:
			break;
		}
	}

	/**
	 * 点击返回键处理事件
	 * @param keyCode
	 * @param event
	 * @return
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
				finish();
				overridePendingTransition(R.anim.slide_out_left, R.anim.slide_out_right);
			break;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * 弹出对话框,填写电话号码
	 */
	private void InputPhoneDialog(){
		dialog = new Dialog(this, R.style.dialog);
		View view = View.inflate(getApplicationContext(), R.layout.phone_prompt_dialog, null);
		et_phone_prompt = (EditText) view.findViewById(R.id.et_phone_prompt);
		Button bt_phone_prompt_ok = (Button) view.findViewById(R.id.bt_phone_prompt_ok);
		bt_phone_prompt_ok.setOnClickListener(this);
		dialog.setContentView(view);
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}
	
	/**
	 * 获取手机信息
	 * @param mobile 手机号码
	 */
	private void PhoneToService(String mobile) {
		// The version name comes from this app's own package info. The eight task arguments follow
		// Api.suggestion's order: message, username, password, manufacturer, model, "Android" plus
		// release, version name, mobile. The parameter mobile shadows the field, so a number typed
		// in the dialog is sent but not kept.
		PackageManager pm = getPackageManager();
		try {
			info = pm.getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		//执行提交任务
		new TaskSuggest().execute(suggest_msg, username, password,
				Build.MANUFACTURER, Build.MODEL, "Android"
						+ Build.VERSION.RELEASE, info.versionName,mobile);
	}
	/**
	 * 服务监督提交后台应答
	 */
	private class TaskSuggest extends AsyncTask<String, Void, String>{

		@Override
		protected String doInBackground(String... params) {
			// Each params index maps directly to one Api.suggestion argument, so the order built
			// in PhoneToService must be kept.
			String result = Api.suggestion(params[0], params[1], params[2],
				params[3], params[4], params[5], params[6],params[7]);
			return result;
		}
		/**
		 * 提交进度条的显示
		 */
		@Override
		protected void onPreExecute() {
			pb_suggest.setVisibility(View.VISIBLE);
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			pb_suggest.setVisibility(View.GONE);					
			// An empty reply only hides the progress bar and leaves the screen open.
			if (result.length() > 0) {
				try {
					JSONObject jso = new JSONObject(result);
					boolean status = jso.getBoolean("status");		//获取后台处理响应标志
					// Both a successful reply and status false close the screen, but only success
					// uses the slide animation. A reply that is not JSON or lacks status shows
					// 提交失败 and keeps the screen open.
					if (status) {
						Toast.makeText(getApplicationContext(), "感谢您的宝贵意见", Toast.LENGTH_SHORT).show();
						finish();
						overridePendingTransition(R.anim.slide_out_left, R.anim.slide_out_right);
					}else{
						finish();
						Toast.makeText(getApplicationContext(), "提交失败", Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					Toast.makeText(getApplicationContext(), "提交失败", Toast.LENGTH_SHORT).show();
					e.printStackTrace();
				}
			}
		
			
			
		}
		
	}
}
