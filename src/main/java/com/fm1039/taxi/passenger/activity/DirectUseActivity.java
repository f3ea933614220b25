/*
 * Signs a user up with only a phone number. The number is prefilled from the device line number,
 * then checked for being non-empty, 11 characters long and starting with "1". A six-digit random
 * password is generated locally and sent with the number through Api.dircetReg on a background
 * AsyncTask. On success, the returned username, the password and the number go into the "config"
 * preferences, and HomeActivity is started with NoLogin set. The screen registers with
 * ActivityManager while it exists.
 */
package com.fm1039.taxi.passenger.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.TelephonyManager;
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

import java.security.SecureRandom;

public class DirectUseActivity extends Activity implements View.OnClickListener{

	private ProgressBar pb;
	private EditText et_phone;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.direct_use_activity);
		initFindViewById();
		ActivityManager.getInstance().addActivity(this);
	}
	
	@Override
	protected void onStart() {
		// Runs on every onStart, so whenever a line number is available it replaces what the user
		// typed when the screen becomes visible again.
		TelephonyManager telephonyManager=(TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        String phonenumber = telephonyManager.getLine1Number();
        if(phonenumber!=null){
        	 et_phone.setText(phonenumber);
        }
		super.onStart();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		ActivityManager.getInstance().finishActivity(this);
	}
	
	private void initFindViewById(){
	   Button back = (Button)findViewById(R.id.bt_direct_use_back);
	   Button bt_direct_use_ok = (Button)findViewById(R.id.bt_direct_use_ok);
	   et_phone = (EditText)findViewById(R.id.et_direct_use_input_phone);
	   back.setOnClickListener(this);
	   bt_direct_use_ok.setOnClickListener(this);
	   pb = (ProgressBar)findViewById(R.id.direct_use_pb);
	}
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.bt_direct_use_back:
			finish();
			overridePendingTransition(R.anim.slide_out_left, R.anim.slide_out_right);
			break;
		case R.id.bt_direct_use_ok:
			    String telephone = et_phone.getText().toString().trim();
			    // Checks run in this order, e.g. "13812345678" passes all three, while a 10-digit
			    // entry stops at the length message.
			    if(TextUtils.isEmpty(telephone)){
			    	  Toast.makeText(this, "请输入手机号码", Toast.LENGTH_SHORT).show();
			    }else if(telephone.length()!=11){
			    	  Toast.makeText(this, "您输入的手机号码不是11位", Toast.LENGTH_SHORT).show();
			    }else if(!telephone.startsWith("1")){
			    	  Toast.makeText(this, "您输入的不是手机号码", Toast.LENGTH_SHORT).show();
			    }else{
			    	// Returning here skips starting the task when the device reports no network.
			    	if (!NetWorkUtils.isNetworkAvailable(this)) {
			    		 Toast.makeText(getApplicationContext(), "网络有问题，请检查",Toast.LENGTH_SHORT).show();
						return;
					}
			    	String password = getRandomPassword();
			    	// Argument order must match doInBackground, which reads params[0] as the
			    	// password and params[1] as the phone.
			    	new TaskDircetLogin().execute(password,telephone);
			    }
			break;
		}
		
	}
	
	/**
	 * 做一个用户无输入密码的注册
	 * @return 随机密码
	 */
	private String getRandomPassword(){
		// Each of the six characters is drawn uniformly from the ten digits, e.g. nextInt
		// returning 7 picks '7'; leading zeros are kept because the result is a string.
		String patternString = "0123456789";
		SecureRandom random = new SecureRandom();
		char[] password = new char[6];
		for (int i = 0; i < 6; i++) {
			int num = random.nextInt(10);
			password[i] = patternString.charAt(num);
		}
		return String.valueOf(password);
	}
	
	private class TaskDircetLogin extends AsyncTask<String, Void, String>{
		
		private String password;
		private String telephone;
		@Override
		protected String doInBackground(String... params) {
			// Kept in fields so onPostExecute can save the same password and phone that were sent.
			password = params[0];
			telephone = params[1];
			return Api.dircetReg(password, telephone);
		}

		@Override
		protected void onPreExecute() {
			pb.setVisibility(View.VISIBLE);
		}

		@Override
		protected void onPostExecute(String result) {
		   pb.setVisibility(View.GONE);
		   // An empty or whitespace-only response is treated as a network failure; result must not
		   // be null.
		   if(result.trim().length()==0){
				Toast.makeText(getApplicationContext(), "网络信息不好...", Toast.LENGTH_SHORT).show();
			}else{
				try {
					JSONObject object = new JSONObject(result);
					// A missing "status" key throws JSONException, which lands in the catch below
					// with the same message as a false status.
					boolean status = object.getBoolean("status");
					if(status){
						String username = object.getString("username");
						System.out.println("返回的用户名是:"+username);
						// Stores the credentials under "username", "password" and "mobile", with
						// NoPromptPassword cleared.
						SharedPreferences sp = getSharedPreferences("config", MODE_PRIVATE);
						SharedPreferences.Editor editor = sp.edit();
						editor.putString("username", username);
						editor.putString("password", password);
						editor.putString("mobile", telephone);
						editor.putBoolean("NoPromptPassword", false);
						editor.commit();
						Intent intent = new Intent(getApplicationContext(), HomeActivity.class);
						// This activity is not finished here, so it stays on the back stack under
						// HomeActivity.
						intent.putExtra("NoLogin", true);
						startActivity(intent);
						overridePendingTransition(R.anim.tran_in, R.anim.tran_out);
					}else{
						Toast.makeText(getApplicationContext(), "网络信息不好...", Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
					Toast.makeText(getApplicationContext(), "网络信息不好...", Toast.LENGTH_SHORT).show();
				}
			}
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
