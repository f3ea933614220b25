/*
 * Hails a taxi by voice: the user holds the record button to capture audio through RecoderUtils,
 * then sends it with a confirmed phone number and the location read from HomeActivity via
 * TaskTakingCar. When the server returns a nonzero order id, a CountDown timer counts down the
 * seconds on screen and a Polling thread asks the server for a driver every five seconds.
 * Background threads report through the handler, which updates the views on the main thread. A
 * found driver is returned to the calling activity with setResult(DIRVER_ORDER) before the screen
 * finishes. A timeout, a driver refusal or a confirmed back-press cancels or resets the order,
 * with subid, recLen and countDown shared across all of these paths.
 */
package com.fm1039.taxi.passenger.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaRecorder;
import android.media.MediaRecorder.OnInfoListener;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fm1039.taxi.passenger.R;
import com.fm1039.taxi.passenger.bean.TakingDirverInfo;
import com.fm1039.taxi.passenger.utils.ActivityManager;
import com.fm1039.taxi.passenger.utils.Api;
import com.fm1039.taxi.passenger.utils.NetWorkUtils;
import com.fm1039.taxi.passenger.utils.RecoderUtils;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//语音立即叫车界面
public class TakingCarActivity extends Activity implements OnClickListener,OnTouchListener,OnInfoListener{
	
	private Button bt_record;
	private Button bt_send;
	private RelativeLayout rl_surplus_time_view;
	private TextView tv_surplus_time;
	private Button bt_send_again;

	private TextView tv_taking_car_prompt;
	protected static final int NO_DIRVER = 2;
	/**
	 * Seconds shown in the wait display; each tick shows the value and then decrements it, and
	 * every path that ends waiting sets it back to 99.
	 */
	private int recLen=99;
	/**
	 * Set true only after a recorder stop succeeds (on touch release or on the max-duration
	 * callback) and false after a failed stop; it gates sending and is also passed as the last
	 * request argument.
	 */
	private boolean hasRecordFile;
	private String username;
	private String password;
	private String imei;
	public static final int SURPLUS_TIME=0;
	public static final int DIRVER_ORDER=1;
	private SharedPreferences sp;
	private String et_phone;
	
	/**
	 * Order id from the server; 0 means no order, and the back-press dialog and the automatic
	 * cancels act only when it is nonzero.
	 */
	private int subid;
	private CountDown countDown;
	private Polling polling;
	public static final  int NORMAL_VIEW=3;
	private Thread pollingThread;
	/**
	 * Assigned only when the handler processes SUCCESS_TAKING; Polling builds its own local
	 * object, so this field stays null until that message is handled, and onRestart resends it.
	 */
	private TakingDirverInfo dirverInfo;
	public static final int FAIL_DIRVER_CANCLE=4;
	public static final int FAIL_POOLING_ERROR=5;
	public static final int FAIL_PASSENGER_CANCLE=6;
	public static final int SUCCESS_TAKING=7;
	public static final int NOCANCEL=8;
	public static final int SUCCESS_CANCEL=9;
	public static final int FAIL_CANCEL=10;
	public static final int POLLING=11;
	private ProgressBar pb;
	private Button bt_taking_car_back;
	private RelativeLayout rl_phone_again_ok;
	private EditText et_phone_again;
	private String phone;
	private String longitude;
	private String latitude;
	private ImageView bt_loading_voice;
	boolean userLeft = false;//判断是否要去Home activity
	//处理界面更新消息
	private Handler handler=new Handler(){
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case SURPLUS_TIME://剩余时间倒计时
				// Post-decrement shows the old value, so recLen 9 displays "09" and leaves 8;
				// reaching "00" posts NO_DIRVER to end the wait.
				if (recLen<10) {
					tv_surplus_time.setText("0"+recLen--);
					if (tv_surplus_time.getText().toString().trim().equals("00")) {
						handler.sendEmptyMessage(NO_DIRVER);
					}
				}else {
					tv_surplus_time.setText(recLen--+"");
				}
				break;
			case NO_DIRVER://没司机响应 需要取消订单 和 销毁倒计时
				if (countDown!=null) {
				countDown.cancel();
				}
				recLen=99;//恢复正常时间 99
				tv_surplus_time.setText("99");
				tv_taking_car_prompt.setText("很稀罕，没有司机响应");
				bt_send_again.setVisibility(View.VISIBLE);
				bt_taking_car_back.setVisibility(View.VISIBLE);//把返回按钮显示出来
				// The cancel thread posts FAIL_PASSENGER_CANCLE when it is done, which applies the
				// same "no driver" reset again.
				if (subid!=0) {//如果订单号不等于0 则提交 服务器取消
				new Thread(new CancleSubid()).start();
				}
				break;
			// Restores the recording screen: it hides the wait view and retry button, shows the
			// record, send and phone controls, and stops the countdown.
			case NORMAL_VIEW://普通界面 启动录音界面
				rl_surplus_time_view.setVisibility(View.GONE);
				bt_send_again.setVisibility(View.GONE);
				bt_record.setVisibility(View.VISIBLE);
				bt_send.setVisibility(View.VISIBLE);
				rl_phone_again_ok.setVisibility(View.VISIBLE);
				bt_taking_car_back.setVisibility(View.VISIBLE);
				tv_taking_car_prompt.setText("");
				tv_taking_car_prompt.setHint("例句:我在天安门，要去机场");
				tv_surplus_time.setText("99");
				recLen = 99;
				if(countDown!=null){
					countDown.cancel();
				}
				break;
			case FAIL_DIRVER_CANCLE://司机拒绝订单提示消息
				Toast.makeText(getApplicationContext(), "司机拒绝拉您 ", Toast.LENGTH_SHORT).show();
				handler.sendEmptyMessage(NORMAL_VIEW);
				break;
			case FAIL_PASSENGER_CANCLE://取消订单提示消息 
				if (countDown!=null) {
					countDown.cancel();
				}
				recLen = 99;
				tv_surplus_time.setText("99");
				tv_taking_car_prompt.setText("很稀罕，没有司机响应");
				bt_send_again.setVisibility(View.VISIBLE);
				bt_taking_car_back.setVisibility(View.VISIBLE);
				break;
			case SUCCESS_TAKING:
				recLen = 99;
				if (countDown!=null) {
					countDown.cancel();
				}
				// Keeping the driver in the field lets onRestart post it again if the user left
				// the app before the result was delivered.
				dirverInfo = (TakingDirverInfo) msg.obj;
				Intent intentDirverInfo = new Intent();
				Bundle bundleDirverInfo = new Bundle();
				// The caller reads the driver under the key "dirverInfo" in an intent whose result
				// code is DIRVER_ORDER (1).
				bundleDirverInfo.putSerializable("dirverInfo", dirverInfo);
				intentDirverInfo.putExtras(bundleDirverInfo);
				setResult(DIRVER_ORDER,intentDirverInfo);
				finish();
				overridePendingTransition(R.anim.slide_out_left, R.anim.slide_out_right);
				break;
			// Posted when a cancel request is refused because the driver has already accepted the
			// order.
			case NOCANCEL:
				Toast.makeText(getApplicationContext(), "司机已经接单", Toast.LENGTH_SHORT).show();
				break;
				
			case SUCCESS_CANCEL:
				Toast.makeText(getApplicationContext(), "订单取消成功", Toast.LENGTH_SHORT).show();
				finish();
				overridePendingTransition(R.anim.slide_out_left, R.anim.slide_out_right);
				break;
				
			case FAIL_CANCEL:
				Toast.makeText(getApplicationContext(), "订单取消失败", Toast.LENGTH_SHORT).show();

				break;
			case POLLING:
				break;
			}
		};
	};
	private AnimationDrawable animationDrawable;
	private TimerDown recordTimer;//录音时长计时器
	private int timerdown=0;//全局变量
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.taking_car_activity);
		ActivityManager.getInstance().addActivity(this);
		// When the "Imei" extra is absent, imei stays null and both send paths target "ALL"
		// instead of one vehicle.
		imei = getIntent().getStringExtra("Imei");//获得车辆的imei
		initFindViewById();
	}
	@Override
	protected void onStart() {
		super.onStart();
		// Credentials and the saved phone are reloaded on every start; the phone saved by the last
		// successful send pre-fills the field with the cursor at its end.
		sp = getSharedPreferences("config", MODE_PRIVATE);
		username = sp.getString("username", null);//得到用户名
		password = sp.getString("password", null);//密码
		phone = sp.getString("mobile",null);//得到手机号
		if (phone!=null) {
			et_phone_again.setText(phone);
			et_phone_again.setSelection(phone.length());
		}
		
	}
	protected void onDestroy() {
		super.onDestroy();
		ActivityManager.getInstance().finishActivity(this);
		// Stopping the timer and interrupting the poller keeps them from posting into a finished
		// screen; the interrupt ends Polling at its next sleep.
		if (countDown!=null) {
			countDown.cancel();
		}
		if (pollingThread!=null) {
			pollingThread.interrupt();
		}
	}
	@Override
	protected void onRestart() {
		// userLeft is set by onUserLeaveHint, so the driver result is delivered again when the user
		// returns after leaving with a driver already found.
		if(userLeft){
			userLeft =false;
			//如果司机已经接单 则派发消息跳转到主界面
			if(dirverInfo!=null){
				handler.sendMessage(handler.obtainMessage(SUCCESS_TAKING, dirverInfo));
				
			}
		}
		super.onRestart();
	}
	
	private void initFindViewById() {
		bt_record = (Button) findViewById(R.id.bt_now_take_car_record);
		bt_send = (Button) findViewById(R.id.bt_now_take_car_send);
		rl_surplus_time_view = (RelativeLayout) findViewById(R.id.rl_surplus_time_prompt_view);
		tv_surplus_time = (TextView) findViewById(R.id.tv_surplus_time);
		bt_send_again = (Button) findViewById(R.id.bt_now_take_car_send_again);
		tv_taking_car_prompt = (TextView) findViewById(R.id.now_take_car_prompt);
		bt_send.setOnClickListener(this);
		bt_send_again.setOnClickListener(this);
		// Recording uses a touch listener rather than a click listener, because press and release
		// start and stop it.
		bt_record.setOnTouchListener(this);
		bt_taking_car_back = (Button) findViewById(R.id.bt_taking_car_back);//返回按钮
		bt_taking_car_back.setOnClickListener(this);
	    pb = (ProgressBar) findViewById(R.id.pb_taking_car);  
	    rl_phone_again_ok = (RelativeLayout) findViewById(R.id.rl_phone_again_ok);//手机再确认框架布局
	    et_phone_again = (EditText) findViewById(R.id.et_phone_again_ok_taking_car);//再确认手机号码
	}
	//当前点击事件的回调监听
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bt_taking_car_back://返回按钮点击监听
			finish();
			overridePendingTransition(R.anim.slide_out_left, R.anim.slide_out_right);
			break;
		case R.id.bt_now_take_car_send://立即发送监听
			if(hasRecordFile){
			File file = new File(RecoderUtils.FILE_PATH, RecoderUtils.FILE_NAME);
			// The file must be between 3000 and 45000 bytes, so a 2500-byte recording is rejected
			// as too short before any network or phone check.
			if (file.length()<3000) {
				customToast("亲 录音太短 请重新录");
			}else if (file.length()>45000) {
				customToast("亲 录音太长 请重新录");
			}else  if(!NetWorkUtils.isNetworkAvailable(this)){
				customToast("网络有问题，请检查");	
			}else {
				et_phone = et_phone_again.getText().toString().trim();// 再输入号码
				// The phone must be non-empty, exactly 11 characters and begin with "1"; a
				// 10-character entry fails the length check.
				if(TextUtils.isEmpty(et_phone)){
					Toast.makeText(this, "请输入手机号码", Toast.LENGTH_SHORT).show();
				}else if(et_phone.length()!=11){
					Toast.makeText(this, "您输入的手机号码不是11位", Toast.LENGTH_SHORT).show();
				}else if(!et_phone.startsWith("1")){
					Toast.makeText(this, "您输入的不是手机号码", Toast.LENGTH_SHORT).show();
				}else {
					// Saving the number here is what lets onStart pre-fill it next time.
					Editor editor = sp.edit();//得到编辑器
					editor.putString("mobile", et_phone);//将手机号码存到本地项
					editor.commit();//提交更新
					longitude = HomeActivity.getInstance().lon;//得到经度
					latitude = HomeActivity.getInstance().lat;//得到纬度
					// Sending is blocked only when both coordinates are null; if one of them is
					// present, the request still goes out.
					if (longitude==null && latitude==null) {
						Toast.makeText(this, "经纬度定位失败 请重试", Toast.LENGTH_SHORT).show();
					}else{
					// If either credential is null, the click ends here without a message.
					if (username!=null && password !=null) {
						if (imei!=null) {
							// The parameters are, in order: target (imei or "ALL"), "99",
							// longitude, latitude, phone, "1" (parsed as an int), an empty string,
							// username, password, and hasRecordFile as text; TaskTakingCar passes
							// them to Api.TakingCar in this order.
							new TaskTakingCar().execute(imei,"99",longitude,latitude,et_phone,"1","",username,password,String.valueOf(hasRecordFile));
						}else {
							new TaskTakingCar().execute("ALL","99",longitude,latitude,et_phone,"1","",username,password,String.valueOf(hasRecordFile));
						}
					}
					}
				}
			}
			}else {
				customToast("您还没有录音");
			}
			break;
		//再试一次监听
		case R.id.bt_now_take_car_send_again://再试一次点击监听
			// Retry reuses the coordinates and phone from the previous send and does not recheck
			// the file or the number.
			bt_send_again.setVisibility(View.GONE);
			bt_taking_car_back.setVisibility(View.GONE);
			if (!NetWorkUtils.isNetworkAvailable(this)) {
				customToast("网络有问题，请检查");
			}else {
				if (imei!=null) {
					new TaskTakingCar().execute(imei,"99",longitude,latitude,et_phone,"1","",username,password,String.valueOf(hasRecordFile));
				}else {
					new TaskTakingCar().execute("ALL","99",longitude,latitude,et_phone,"1","",username,password,String.valueOf(hasRecordFile));
				}
			}
			
			break;
		default:
			break;
		}
	}

	//系统自带弹出框的封装
	private void customToast(String content) {
		Toast toast = Toast.makeText(getApplicationContext(), content, Toast.LENGTH_SHORT);
		// The toast is centered, then shifted 200 pixels down.
		toast.setGravity(Gravity.CENTER, 0, 200);
		toast.show();
	}
    //录音的触摸监听
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (v.getId()) {

		case R.id.bt_now_take_car_record:
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// A 60-second timer whose onFinish sets timerdown to 60; ACTION_UP reads that to
				// tell whether the button was held for the full minute.
				recordTimer = new TimerDown(60000, 1000);
				recordTimer.start();
				 bt_loading_voice=(ImageView) findViewById(R.id.iv_loading_vioce);// 录音动画图标
				 bt_loading_voice.setVisibility(View.VISIBLE);
				 bt_loading_voice.setBackgroundResource(R.anim.anim_loading);//录音动画
				 animationDrawable = (AnimationDrawable) bt_loading_voice.getBackground();
				 animationDrawable.start();//开始动画
				if (RecoderUtils.getInstance().start(this)) {
					if (RecoderUtils.getInstance().start(this)) {
						tv_taking_car_prompt.setText("正在录音......");
						tv_taking_car_prompt.setTextColor(Color.parseColor("#952129"));
						customToast("开始录音，最长不超过1分钟");					
					}
					
				}
				break;
				
			case MotionEvent.ACTION_UP:
				// This assumes ACTION_DOWN on this button ran first, so animationDrawable and
				// recordTimer are set.
				animationDrawable.stop();//停止动画
				bt_loading_voice.setBackgroundResource(0);
				bt_loading_voice.setVisibility(View.INVISIBLE);
				recordTimer.cancel();
				// In the full-minute case this branch neither stops the recorder nor changes
				// hasRecordFile; it only resets timerdown and the prompt.
				if(timerdown ==60){
					timerdown=0;
					customToast("录音文件太大，请重新录音");
					tv_taking_car_prompt.setText("继续点击可重新录音");
					tv_taking_car_prompt.setTextColor(Color.parseColor("#000000"));
				}else {
					timerdown=0;
				if (RecoderUtils.getInstance().stop()) {
					// A stopped file under 1000 bytes only triggers a warning and hasRecordFile
					// stays true; the stricter 3000-byte minimum is applied on send.
					hasRecordFile=true;
					File file = new File(RecoderUtils.FILE_PATH, RecoderUtils.FILE_NAME);
					if (file.length()<1000) {
						customToast("亲 录音太短 请重新录");
					}
					tv_taking_car_prompt.setText("继续点击可重新录音");
					tv_taking_car_prompt.setTextColor(Color.parseColor("#000000"));
				}else {
					// A failed stop deletes the file so that no partial recording is left to send.
					RecoderUtils.getInstance().delete();
					hasRecordFile=false;
					customToast("录音失败 请重录");
				}
				}
				
				break;

			default:
				break;
			}
			
			break;
		default:
			break;
		}
		// Returning false leaves the event unconsumed, so the button also gets its default touch
		// handling.
		return false;
	}
    //录音的信息回调监听 判断是否达到最大录音时长
	@Override
	public void onInfo(MediaRecorder mr, int what, int extra) {
		// On reaching the maximum duration the recording is kept only if the stop succeeds.
		if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
			boolean stopAsyn = RecoderUtils.getInstance().stopAsyn();
			if (stopAsyn) {
				hasRecordFile=true;
			}else {
				RecoderUtils.getInstance().delete();
				hasRecordFile=false;
			}
		}
		
	}
	
	 @Override
	    public boolean onKeyDown(int keyCode, KeyEvent event) {
	        switch(keyCode){
	        case KeyEvent.KEYCODE_BACK:
	           int vb = rl_surplus_time_view.getVisibility();//进度时间的界面
	           int send_vb = bt_send_again.getVisibility();//试一下按钮
	           // The confirm dialog appears only while an order exists, the wait view is visible
	           // and retry is hidden; otherwise back simply closes the screen.
	           if (subid!=0 && vb==View.VISIBLE && send_vb!= View.VISIBLE) {
	        	   
	        	final Dialog dialog=new Dialog(TakingCarActivity.this, R.style.dialog);
	   			View view = View.inflate(getApplicationContext(), R.layout.waiting_dirver_dialog, null);
	   			
	   			Button bt_finsh_ok =(Button) view.findViewById(R.id.bt_waiting_ok);
	   			bt_finsh_ok.setOnClickListener(new OnClickListener() {
	   				
	   				@Override
	   				public void onClick(View v) {
	   					dialog.dismiss();
	   					new CancleOrder().execute();
	   				}
	   			});
	   			Button bt_finsh_cancle =(Button) view.findViewById(R.id.bt_waiting_cancle);
	   			bt_finsh_cancle.setOnClickListener(new OnClickListener() {

	   				@Override
	   				public void onClick(View v) {
	   					dialog.dismiss();
	   				}
	   			});
	   			
	   			dialog.setContentView(view);
	   			dialog.setCanceledOnTouchOutside(true);
	   			dialog.show();
		           // Returning true consumes the key, so the screen stays open until the user
		           // picks an option in the dialog.
		           return true;
			}else {
				finish();
				overridePendingTransition(R.anim.slide_out_left, R.anim.slide_out_right);
			}
	        
	        }
	        // After the finish in the else branch, control also falls through to the default back
	        // handling.
	        return super.onKeyDown(keyCode, event);
	 }

	@Override
	protected void onUserLeaveHint() {
		super.onUserLeaveHint();
		// Called when the user leaves the app, for example by pressing Home, so onRestart knows to
		// redeliver a driver found in the meantime.
		userLeft = true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		// Request code 1 returns the screen to the recording state.
		case 1:
			handler.sendEmptyMessage(NORMAL_VIEW);
			break;
		default:
			break;
		}
	}
	 
	 //取消订单的异步任务
	 private class CancleOrder extends AsyncTask<Void, Void, String>{

		@Override
		protected String doInBackground(Void... params) {
			// Cancels the current subid with the second argument fixed at 2.
			return Api.cancleOrder(subid,2);//取消订单
		}
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pb.setVisibility(View.VISIBLE);
		}
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			pb.setVisibility(View.GONE);
			try {
				if (result!=null) {
					JSONObject json = new JSONObject(result);
					boolean status = json.getBoolean("status");
					if (status){
						// countDown is non-null here because the dialog is only offered when subid
						// is nonzero, and TaskTakingCar creates countDown whenever it stores a
						// nonzero subid.
						countDown.cancel();
						handler.sendEmptyMessage(SUCCESS_CANCEL);
					}else{
						//取消订单的时候是不是司机已经接单了
						if ( json.getString("code").equals("no cancel")) {
							handler.sendEmptyMessage(NOCANCEL);
						}
					}
				}else {
					handler.sendEmptyMessage(FAIL_CANCEL);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				// A null response and malformed JSON are both reported as FAIL_CANCEL.
				handler.sendEmptyMessage(FAIL_CANCEL);
			}
			
		}
		 
	 }
	//语音 现在叫车的请求后台 异步加载类
	private class TaskTakingCar extends AsyncTask<String, Void, String>{

		@Override
		protected String doInBackground(String... params) {
			// params[5] goes through Integer.valueOf and params[9] through Boolean.valueOf, so
			// callers must pass a numeric string and "true" or "false" in those positions.
			return Api.TakingCar(params[0], params[1], params[2], params[3], params[4], Integer.valueOf(params[5]),params[6], params[7], params[8],Boolean.valueOf(params[9]));
		}

		@Override
		protected void onPreExecute() {
			pb.setVisibility(View.VISIBLE);
			// The waiting view is shown before the request starts, so every failure path below
			// posts NORMAL_VIEW to restore the recording screen.
			rl_surplus_time_view.setVisibility(View.VISIBLE);
			bt_record.setVisibility(View.INVISIBLE);
			bt_send.setVisibility(View.INVISIBLE);
			bt_taking_car_back.setVisibility(View.GONE);//当发送订单 返回按钮隐藏
			rl_phone_again_ok.setVisibility(View.GONE);//再确认手机号码
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			pb.setVisibility(View.GONE);
			try {
				if (result!=null) {
				JSONObject json = new JSONObject(result);
				boolean sucess = json.getBoolean("status");
				if (sucess) {
					//服务器返回的订单号
                    subid = json.getInt("subid");
                    if (json.getInt("subid")!=0) {
					   tv_taking_car_prompt.setText("已发送等待司机回应");
                       // Runs 101 seconds with one-second ticks; Polling's 20 attempts with
                       // 5-second sleeps take at least 100 seconds, so both end around the same
                       // time.
                       countDown = new CountDown(101000, 1000);
                       countDown.start();
                       polling = new Polling(subid);
                       pollingThread = new Thread(polling);
                       pollingThread.start();
                   
					}
				}else{
					handler.sendEmptyMessage(NORMAL_VIEW);
					// getString throws if "tips" is missing, which lands in the catch and shows
					// the generic failure toast instead.
					if (json.getString("tips")!=null) {
						Toast.makeText(getApplicationContext(), json.getString("tips"), Toast.LENGTH_SHORT).show();
					}
				}
				}else {
					handler.sendEmptyMessage(NORMAL_VIEW);
					Toast.makeText(getApplicationContext(), "请求失败 请重试", Toast.LENGTH_SHORT).show();
				}
			} catch (JSONException e) {
				e.printStackTrace();
				handler.sendEmptyMessage(NORMAL_VIEW);
				Toast.makeText(getApplicationContext(), "请求失败 请重试", Toast.LENGTH_SHORT).show();
			}
		}
		
	}
	
	//倒计时类
	public class CountDown extends CountDownTimer{

		//参数1 总时长 毫秒
		//参数2 间隔 毫秒
		public CountDown(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}
		//完成的时候调用方法
		@Override
		public void onFinish() {
			recLen=99;
			tv_surplus_time.setText("99");
			tv_taking_car_prompt.setText("很稀罕，没有司机响应");
			bt_send_again.setVisibility(View.VISIBLE);
			bt_taking_car_back.setVisibility(View.VISIBLE);//把返回按钮显示出来
			if (countDown!=null) {
				countDown.cancel();
			}
			
			// Only an order that was actually created is cancelled on the server.
			if (subid!=0) {
				//提交服务端 取消订单
				new Thread(new CancleSubid()).start();
			}
		}
		
		@Override
		public void onTick(long millisUntilFinished) {
			if (recLen<10) {
				tv_surplus_time.setText("0"+recLen--);
				
			}else {
				tv_surplus_time.setText(recLen--+"");
			}
			
		}
		
	}
    
	//在子线程中取消订单
	public class CancleSubid implements Runnable{

		@Override
		public void run() {
			Api.cancleOrder(subid,2);//取消订单
			handler.sendEmptyMessage(FAIL_PASSENGER_CANCLE);
			
		}
		
	}
    //轮询线程 司机信息
	public class Polling implements Runnable{
		private int sub;
		Polling(int subid){
			sub=subid;
		}
		@Override
		public void run() {
		  for (int i = 1; i <=20; i++) {//最多轮询20次 每次间隔5秒
			try {
				synchronized (this) {
					String result = Api.taxingPolling(sub);
					JSONObject json;
					// A null response or a missing key throws here; the catch below logs it and
					// the loop goes on to the next attempt.
					json = new JSONObject(result);
					boolean status = json.getBoolean("status");
					if (status) {
						JSONArray jsonArray = new JSONArray(json.getString("result"));
						if (jsonArray.length()>0) {
							// Only the first entry of the result array is used.
							JSONObject object = jsonArray.getJSONObject(0);
					        String username = object.getString("username");//得到司机姓名
					        String carid=object.getString("carid");//得到司机车牌号
					        String distance=object.getString("distance");//司机距离
					        String dirver_phone = object.getString("phone");//得到司机的手机号码
					        String company=object.getString("company");//得到司机的公司
					        String complain = object.getString("complain");//得到司机投诉的次数
					        String subscribeNum =object.getString("subscribeNum");//得到司机成功次数
					        String imei = object.getString("imei");//得到司机车辆的imei
					        double lng=object.getDouble("lng");//司机的经度坐标
					        double lat=object.getDouble("lat");//司机的纬度坐标
					        TakingDirverInfo dirverInfo = new TakingDirverInfo();
					        dirverInfo.setUsername(username);
					        dirverInfo.setCarid(carid);
					        dirverInfo.setDistance(distance);
					        dirverInfo.setPhone(dirver_phone);
					        dirverInfo.setCompany(company);
					        dirverInfo.setComplain(complain);
					        dirverInfo.setSubscribeNum(subscribeNum);
					        dirverInfo.setImei(imei);
					        // The order id comes from the activity's current subid field, not from
					        // sub.
					        dirverInfo.setSubid(subid);
					        dirverInfo.setLat(lat);
					        dirverInfo.setLng(lng);
					        //派发消息给handler
					        Message msg = new Message();
					        msg.what=SUCCESS_TAKING;
					        msg.obj = dirverInfo;
					        handler.sendMessage(msg);
						}
						break;
					}else{
						String code = json.getString("code");
						if (code.equals("3")) {//订单被司机拒绝 
							handler.sendEmptyMessage(FAIL_DIRVER_CANCLE);
							break;
						}else if (code.equals("2")) {//停止查询
							break;
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// The sleep follows a failed attempt too; an interrupt (the screen is gone) ends polling.
			try {
				Thread.sleep(5000);
			} catch (InterruptedException e) {
				break;
			}
		  }
		}
		
	}
	 
	/**
	 * Its only job is the onFinish flag; ACTION_UP cancels it before 60 seconds when the button is
	 * released early, which leaves timerdown at 0.
	 */
	public class TimerDown extends CountDownTimer{

		public TimerDown(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
			}

			@Override
			public void onFinish() {
				timerdown=60;	
			}

			@Override
			public void onTick(long millisUntilFinished) {
				
			}
		}

	 
}
