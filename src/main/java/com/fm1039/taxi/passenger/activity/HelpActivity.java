/*
 * A tap-through guide: each tap on the ViewFlipper moves forward one page and moves the
 * highlighted dot with it. A tap on the last page records in the "config" preferences that the
 * guide was seen, opens HomeActivity and closes the guide. The dots array is indexed by page
 * number, so the flipper's child count and the five dots must stay in step.
 */
package com.fm1039.taxi.passenger.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ViewFlipper;

import com.fm1039.taxi.passenger.R;
import com.fm1039.taxi.passenger.utils.ActivityManager;

/**
 * 描述:首次运行的帮助引导页,点击翻到下一页,最后一页点击进入地图主页
 */
public class HelpActivity extends Activity implements View.OnClickListener {
	private ViewFlipper vf_help;								//引导页(help01..help05,在布局中)
	/**
	 * One dot per guide page; dots[i] stands for ViewFlipper child i.
	 */
	private ImageView[] dots;									//页码圆点

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.help_activity);
		ActivityManager.getInstance().addActivity(this);
		initFindViewById();
		// Lights the dot for the page the flipper shows first, which is normally child 0.
		showDot(vf_help.getDisplayedChild());
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		ActivityManager.getInstance().finishActivity(this);
	}

	private void initFindViewById() {
		vf_help = (ViewFlipper) findViewById(R.id.vp_help);
		vf_help.setOnClickListener(this);
		dots = new ImageView[] { (ImageView) findViewById(R.id.dot_1),
				(ImageView) findViewById(R.id.dot_2),
				(ImageView) findViewById(R.id.dot_3),
				(ImageView) findViewById(R.id.dot_4),
				(ImageView) findViewById(R.id.dot_5) };
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.vp_help:
			int index = vf_help.getDisplayedChild();
			// With five pages, taps on indices 0 to 3 move forward, and a tap on index 4
			// (getChildCount() - 1) leaves the guide.
			if (index == vf_help.getChildCount() - 1) {				//最后一页,离开引导
				goHome();
			} else {
				vf_help.showNext();
				// Uses index + 1 instead of reading the flipper again; for example, a tap on page
				// 2 shows page 3 and lights dots[3].
				showDot(index + 1);
			}
			break;
		}
	}

	/**
	 * 当前页的圆点高亮
	 */
	private void showDot(int index) {
		// Every dot is reset on each call, so exactly one is pressed when index is in range; an
		// index past the array leaves all of them normal.
		for (int i = 0; i < dots.length; i++) {
			dots[i].setImageResource(i == index ? R.drawable.dot_press : R.drawable.dot_normal);
		}
	}

	/**
	 * 记录已看过引导,进入地图主页
	 */
	private void goHome() {
		SharedPreferences sp = getSharedPreferences("config", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putBoolean("First", true);
		// commit writes synchronously, so the flag is stored before the next screen starts.
		editor.commit();
		Intent home_intent = new Intent(getApplicationContext(), HomeActivity.class);
		startActivity(home_intent);
		overridePendingTransition(R.anim.tran_in, R.anim.tran_out);
		// Finishing after startActivity takes the guide off the back stack.
		finish();
	}
}
