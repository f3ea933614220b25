/*
 * Lets the user enter a start address, offering saved history and live suggestions, and returns
 * the final text to the caller under "from_add" with result code 0. Touching the text field loads
 * past addresses from StartAddressDao into the list. Typing non-empty text forwards it to
 * HomeActivity.getSuggestKey with this activity. setSuggestKey and setSuggestNull are public so
 * suggestions can be pushed back in, and getInstance exposes the running screen for that. The
 * keywords field backs whichever list was shown last, and item clicks index into it. Picking an
 * item, the back button and the back key all return a result and finish.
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
import com.fm1039.taxi.passenger.bean.StartAddress;
import com.fm1039.taxi.passenger.dao.StartAddressDao;
import com.fm1039.taxi.passenger.utils.ActivityManager;

import java.util.ArrayList;
import java.util.List;

public class FromAddressActiviy extends Activity implements View.OnClickListener,
		View.OnTouchListener {

	private EditText et_address;
	private AddressInfoAdapter fromadapter;
	private ListView lv_booking_car;
	private Button clear_history;
	private StartAddressDao startAddressDao;
	/**
	 * Set in onCreate and returned by getInstance; it is null until the first onCreate and holds
	 * the most recently created screen.
	 */
	private static FromAddressActiviy instance;
	private List<String> keywords;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
		ActivityManager.getInstance().addActivity(this);
		setContentView(R.layout.from_address_activity);
		initFindViewById();
		startAddressDao = new StartAddressDao(this);
	}

	public static FromAddressActiviy getInstance() {
		return instance;
	}

	@Override
	protected void onDestroy() {
		ActivityManager.getInstance().finishActivity(this);
		super.onDestroy();
	}

	public void setSuggestKey(List<String> keywords) {
		this.keywords = keywords;
		// Suggestions are not history, so the clear-history button is hidden while they show.
		clear_history.setVisibility(View.INVISIBLE);
		lv_booking_car.setVisibility(View.VISIBLE);
		// Replacing keywords here keeps item positions matching the list now shown.
		fromadapter = new AddressInfoAdapter(this, keywords);
		lv_booking_car.setAdapter(fromadapter);
	}

	public void setSuggestNull() {
		lv_booking_car.setVisibility(View.GONE);
		clear_history.setVisibility(View.GONE);
	}

	private void initFindViewById() {
		Button back = (Button) findViewById(R.id.bt_from_address_back);
		et_address = (EditText) findViewById(R.id.et_from_address);
		clear_history = (Button) findViewById(R.id.bt_clear_history_from);
		lv_booking_car = (ListView) findViewById(R.id.lv_booking_car_from);
		back.setOnClickListener(this);
		clear_history.setOnClickListener(this);
		lv_booking_car.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// position indexes the keywords field, so the field and the adapter must hold the
				// same list.
				String fromaddress = keywords.get(position);
				et_address.setText(fromaddress);
				Intent data = new Intent();
				data.putExtra("from_add", fromaddress);
				setResult(0, data);
				finish();
				overridePendingTransition(R.anim.slide_out_left,
						R.anim.slide_out_right);
			}
		});
		et_address.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				String keywords = s.toString();
				// Empty text hides the list and clear button and sends no suggestion request.
				if (keywords.equals("")) {
					lv_booking_car.setVisibility(View.GONE);
					clear_history.setVisibility(View.GONE);
				} else {
					HomeActivity.getInstance().getSuggestKey(FromAddressActiviy.this,
							keywords);
				}
			}
		});
		et_address.setOnTouchListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bt_from_address_back:
			// Returns the trimmed typed text, even if empty, under "from_add" with result 0.
			String fromaddress = et_address.getText().toString().trim();
			Intent data = new Intent();
			data.putExtra("from_add", fromaddress);
			setResult(0, data);
			finish();
			overridePendingTransition(R.anim.slide_out_left,
					R.anim.slide_out_right);
			break;
		case R.id.bt_clear_history_from:
			startAddressDao.deleteAll();
			// This local list shadows the field; the empty adapter just empties the visible
			// history list after the stored rows are deleted.
			List<String> keywords = new ArrayList<String>();
			AddressInfoAdapter fromadapter = new AddressInfoAdapter(this,
					keywords);
			lv_booking_car.setAdapter(fromadapter);
			clear_history.setVisibility(View.GONE);
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Runs on every touch event on the field and reloads history each time; with no saved rows
		// nothing changes.
		List<StartAddress> startadds = startAddressDao.findAll();
		if (startadds.size() > 0) {
			keywords = new ArrayList<String>();
			for (int i = 0; i < startadds.size(); i++) {
				StartAddress startAddress = startadds.get(i);
				keywords.add(startAddress.getAddress());
			}
			clear_history.setVisibility(View.VISIBLE);
			lv_booking_car.setVisibility(View.VISIBLE);
			fromadapter = new AddressInfoAdapter(this, keywords);
			lv_booking_car.setAdapter(fromadapter);
		}
		// Returning false leaves the touch to the EditText, so it still gains focus and moves the
		// cursor.
		return false;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Hardware back returns the typed text exactly as the back button does, and the key is
		// still passed to the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			String fromaddress = et_address.getText().toString().trim();
			Intent data = new Intent();
			data.putExtra("from_add", fromaddress);
			setResult(0, data);
			finish();
			overridePendingTransition(R.anim.slide_out_left,
					R.anim.slide_out_right);
		}

		return super.onKeyDown(keyCode, event);
	}

}
