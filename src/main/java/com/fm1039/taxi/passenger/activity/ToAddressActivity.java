/*
 * Screen for picking a destination, returned to the caller with result code 1 and the extra
 * "to_add". Touching the input box fills the list from the addresses saved by EndAddressDao.
 * Typing sends the text to HomeActivity.getSuggestKey, and setSuggestKey and setSuggestNull update
 * the same list from outside. Choosing a row returns that row's address. The back button and the
 * back key return the typed text.
 */
package com.fm1039.taxi.passenger.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.fm1039.taxi.passenger.R;
import com.fm1039.taxi.passenger.adapter.AddressInfoAdapter;
import com.fm1039.taxi.passenger.bean.EndAddress;
import com.fm1039.taxi.passenger.dao.EndAddressDao;
import com.fm1039.taxi.passenger.utils.ActivityManager;

import java.util.ArrayList;
import java.util.List;

/**
 * 描述:目的地地址选取点击
 */
public class ToAddressActivity extends Activity implements View.OnClickListener, View.OnTouchListener {
	private EditText et_address;
	private ListView lv_booking_car;
	private Button clear_history;
	
	private AddressInfoAdapter toadapter;
	private EndAddressDao toAddressDao;						// EndAddress DAO
	private List<String> keywords;							// 地址信息列表
	
	/**
	 * Static handle set in onCreate so other code can reach the most recently created screen
	 * through getInstance.
	 */
	private static ToAddressActivity instance;					
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
		ActivityManager.getInstance().addActivity(this);
		setContentView(R.layout.to_address_activity);
		initFindViewById();
		
		toAddressDao = new EndAddressDao(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		ActivityManager.getInstance().finishActivity(this);
	}
	/**
	 * 获取句柄
	 * @return ToAddressActivity.
	 */
	public static ToAddressActivity getInstance(){
		return instance;
	}
	/**
	 * 设置关键字信息
	 * @param keywords	关键字描述.
	 */
	public void setSuggestKey(List<String> keywords){
		// Replaces the list with the given suggestions and hides the clear button, since these are
		// not saved history. The field must hold the same list the adapter shows, so that
		// onItemClick picks the right row.
		this.keywords = keywords;
		clear_history.setVisibility(View.INVISIBLE);
		lv_booking_car.setVisibility(View.VISIBLE);
		toadapter = new AddressInfoAdapter(ToAddressActivity.this, keywords);
		lv_booking_car.setAdapter(toadapter);
	}
	
	public void setSuggestNull(){
		lv_booking_car.setVisibility(View.GONE);
		clear_history.setVisibility(View.GONE);
	}
	
	private void initFindViewById(){
		Button back = (Button) findViewById(R.id.bt_to_address_back);
		et_address = (EditText) findViewById(R.id.et_to_address);
		clear_history = (Button) findViewById(R.id.bt_clear_history_to);
		lv_booking_car = (ListView) findViewById(R.id.lv_booking_car_to);
		back.setOnClickListener(this);
		clear_history.setOnClickListener(this);
		//ListView点击
		lv_booking_car.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// position indexes the keywords field, which is the list last handed to the
				// adapter by setSuggestKey or onTouch.
				String toaddress = keywords.get(position); //点击地址
				et_address.setText(toaddress);			   //填充输入到EditText
				Intent data = new Intent();
				data.putExtra("to_add", toaddress);
				setResult(1, data);
				finish();
				overridePendingTransition(R.anim.slide_out_left, R.anim.slide_out_right);
			}
		});
		//编辑地址添加与地址补充
		et_address.addTextChangedListener(new TextWatcher() {
			//输入后获取编辑内容
			public void afterTextChanged(Editable s) {
				String keywords = s.toString();
				// Empty text hides the list and the clear button instead of asking for
				// suggestions.
				if (keywords.equals("")) {
					lv_booking_car.setVisibility(View.GONE);
					clear_history.setVisibility(View.GONE);
				}else{
					HomeActivity.getInstance().getSuggestKey(ToAddressActivity.this, keywords);
				}
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
		});
		et_address.setOnTouchListener(this);
	}

	/**
	 * 事件监听
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// 点击清除历史记录
		case R.id.bt_clear_history_to:
			 // Deletes all saved destinations and shows an empty adapter. The keywords field keeps
			 // its old list, but with no rows there is nothing to click.
			 toAddressDao.deleteAll();
			List<String> keywords = new ArrayList<String>();
			AddressInfoAdapter toadapter = new AddressInfoAdapter(ToAddressActivity.this, keywords);
			lv_booking_car.setAdapter(toadapter);
			clear_history.setVisibility(View.GONE);
			break;
		// 点击返回
		case R.id.bt_to_address_back:
			// The back button returns whatever is typed, possibly an empty string, with the same
			// result code and extra as a list click.
			String toaddress = et_address.getText().toString().trim();
			Intent data = new Intent();
			data.putExtra("to_add", toaddress);
			setResult(1, data);
			finish();
			overridePendingTransition(R.anim.slide_out_left, R.anim.slide_out_right);
			break;
		default:
			break;
		}
	}

	/**
	 *触动地址编辑框时显示历史地址列表
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Runs for every touch event on the box and reloads the history each time; with no saved
		// addresses the list is left as it was.
		List<EndAddress> endAdds = toAddressDao.findAll();
		if (endAdds.size() > 0) {
			keywords = new ArrayList<String>();
			for (int i = 0; i < endAdds.size(); i++) {
				EndAddress endAddress = endAdds.get(i);
				keywords.add(endAddress.getAddress());
			}
			clear_history.setVisibility(View.VISIBLE);
			lv_booking_car.setVisibility(View.VISIBLE);
			AddressInfoAdapter toadapter = new AddressInfoAdapter(ToAddressActivity.this, keywords);
			lv_booking_car.setAdapter(toadapter);
		}
		// Returning false lets the EditText still handle the touch itself, such as focus and
		// cursor placement.
		return false;
	}
	/**
	 * 点击back
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			String toaddress = et_address.getText().toString().trim();
			Intent data = new Intent();
			data.putExtra("to_add", toaddress);
			setResult(1, data);										//1返回
			finish();
			overridePendingTransition(R.anim.slide_out_left, R.anim.slide_out_right);
		}
		// The result is already set before super handles the key.
		return super.onKeyDown(keyCode, event);
	}
}
