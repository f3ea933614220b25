/*
 * Displays a booking driver's details, taken from an intent extra, and lets the passenger dial the
 * driver or report that the driver did not come. onCreate registers with ActivityManager, binds
 * the views and reads the extra. onStart copies its fields into the text views each time the
 * screen becomes visible. The two buttons and the back key each end the screen with a different
 * result code, so the launching activity can tell them apart. onDestroy removes the screen from
 * ActivityManager again.
 */
package com.fm1039.taxi.passenger.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.fm1039.taxi.passenger.R;
import com.fm1039.taxi.passenger.bean.BookingDirverInfo;
import com.fm1039.taxi.passenger.utils.ActivityManager;

public class BookingCarOkActivity extends Activity implements View.OnClickListener{

	private TextView tv_dirver_name,tv_dirver_company,tv_dirver_number,tv_dirver_order_number,tv_dirver_good_value;
	private Button bt_dirver_accept_call_phone,bt_dirver_no_came;
	private BookingDirverInfo dirverInfo;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActivityManager.getInstance().addActivity(this);
		setContentView(R.layout.booking_car_ok_activity);
		initFindViewById();
		Intent intent =this.getIntent();
		// The caller must pass a BookingDirverInfo under "dirverInfo"; onStart dereferences it
		// without a null check.
		dirverInfo = (BookingDirverInfo)intent.getExtras().get("dirverInfo");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		ActivityManager.getInstance().finishActivity(this);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// A null field leaves that view's layout text in place rather than showing "null".
		if(dirverInfo.getUsername()!=null){
			tv_dirver_name.setText(dirverInfo.getUsername());
		}
		if(dirverInfo.getCompany()!=null){
			tv_dirver_company.setText(dirverInfo.getCompany());
		}
		if(dirverInfo.getCarid()!=null){
			tv_dirver_number.setText(dirverInfo.getCarid());
		}
		if(dirverInfo.getSubscribeNum()!=null){
			// Appends a unit suffix to the count, e.g. 12 becomes "12单".
			tv_dirver_order_number.setText(dirverInfo.getSubscribeNum()+"单");
		}
		// The bean can hold the literal text "null", which is shown as a placeholder;
		// getComplain() itself must not return null here.
		if(!dirverInfo.getComplain().equals("null")){
			tv_dirver_good_value.setText(dirverInfo.getComplain()+"次");
		}else{
			tv_dirver_good_value.setText("无");
		}
	}
	
	private void initFindViewById(){
		tv_dirver_name = (TextView)findViewById(R.id.tv_dirver_booking_accept_name);
		tv_dirver_company = (TextView)findViewById(R.id.tv_dirver_booking_accept_company);
		tv_dirver_number = (TextView)findViewById(R.id.tv_dirver_booking_accept_car_number);
		tv_dirver_order_number = (TextView)findViewById(R.id.tv_dirver_booking_accept_order_number);
		tv_dirver_good_value = (TextView)findViewById(R.id.tv_dirver_booking_accept_good_value);
		bt_dirver_accept_call_phone = (Button)findViewById(R.id.bt_dirver_booking_accept_call_phone);
		bt_dirver_no_came = (Button)findViewById(R.id.bt_dirver_booking_waiting_no_came);
		bt_dirver_accept_call_phone.setOnClickListener(this);
		bt_dirver_no_came.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.bt_dirver_booking_accept_call_phone:
			   // ACTION_DIAL only opens the dialer with "tel:" plus the phone number filled in;
			   // the user still places the call.
			   startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse(String.format("tel:%s",dirverInfo.getPhone()))));
			break;
		case R.id.bt_dirver_booking_waiting_no_came:
			// Result code 1 marks this button; the back key returns RESULT_CANCELED (0) instead.
			setResult(1);
			finish();
			overridePendingTransition(R.anim.slide_out_left,R.anim.slide_out_right);
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			setResult(RESULT_CANCELED);
			finish();
			overridePendingTransition(R.anim.slide_out_left,R.anim.slide_out_right);
		}
		return super.onKeyDown(keyCode, event);
	}
	

}
