/*
 * Loads the notice list once when the screen opens and shows each notice's time and text, with a
 * link button for notices that carry a link. TaskNotice fetches JSON from Api.getNotice in the
 * background, URL-decodes each entry into a Notice and sets a new MyNoticeAdapter over the
 * finished list. Tapping a link opens RecommendAppActivity for links starting with "app" and the
 * system viewer for links starting with "http".
 */
package com.fm1039.taxi.passenger.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fm1039.taxi.passenger.R;
import com.fm1039.taxi.passenger.bean.Notice;
import com.fm1039.taxi.passenger.utils.ActivityManager;
import com.fm1039.taxi.passenger.utils.Api;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//通知界面
public class NoticeActivity extends Activity implements OnClickListener {

	/**
	 * Shown only while TaskNotice is running.
	 */
	private ProgressBar pb_notice;
	private ListView lv_notice;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.notice_activity);
		ActivityManager.getInstance().addActivity(this);
		InitFindViewById();
		new TaskNotice().execute();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		ActivityManager.getInstance().finishActivity(this);
	}

	private void InitFindViewById() {
		Button bt_back = (Button) findViewById(R.id.bt_notice_back);
		bt_back.setOnClickListener(this);
		pb_notice = (ProgressBar) findViewById(R.id.notice_pb);
		lv_notice = (ListView) findViewById(R.id.lv_notice);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bt_notice_back:
			finish();
			overridePendingTransition(R.anim.slide_out_left,
					R.anim.slide_out_right);
			break;

		default:
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes with the slide-out animation and still passes the event on to
		// super.onKeyDown.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			overridePendingTransition(R.anim.slide_out_left,
					R.anim.slide_out_right);
		}
		return super.onKeyDown(keyCode, event);
	}

	// 适配列表
	private class MyNoticeAdapter extends BaseAdapter {
		private ViewHolders holder;
		private View view;
		private Context context;
		private List<Notice> notices;

		private MyNoticeAdapter(Context context, List<Notice> notices) {
			this.context = context;
			this.notices = notices;
		}

		@Override
		public int getCount() {
			return notices.size();
		}

		@Override
		public Object getItem(int position) {
			return notices.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A row is inflated and its child views cached in a ViewHolders tag only when no
			// recycled view is given.
			if (convertView == null) {
				view = View.inflate(context, R.layout.notice_item, null);
				holder = new ViewHolders();
				holder.time = (TextView) view
						.findViewById(R.id.tv_my_notice_time);
				holder.content = (TextView) view
						.findViewById(R.id.tv_my_notice_content);
				holder.link = (Button) view.findViewById(R.id.tv_my_notice_link);
				view.setTag(holder);
			} else {
				view = convertView;
				holder = (ViewHolders) view.getTag();
			}
			final Notice notice = notices.get(position);
			holder.time.setText(notice.getTime());
			holder.content.setText(notice.getContent());
			// An empty link hides the button and any other non-null link shows it; a null link
			// leaves the visibility as it was.
			if(notice.getLink() != null){
				if(notice.getLink().equals("")){
					holder.link.setVisibility(View.INVISIBLE);
				}else{
					holder.link.setVisibility(View.VISIBLE);
				}
			}
			// The listener is set on every bind so it acts on this row's notice. A link starting
			// with neither "app" nor "http" does nothing when tapped.
			holder.link.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if(notice.getLink().startsWith("app")){
						Intent intent = new Intent(getApplicationContext(), RecommendAppActivity.class);
						startActivity(intent);
						overridePendingTransition(R.anim.tran_in, R.anim.tran_out);
					}else if(notice.getLink().startsWith("http")){
						Intent intent = new Intent();
						intent.setAction(android.content.Intent.ACTION_VIEW);     
						Uri content_url = Uri.parse(notice.getLink());    
						intent.setData(content_url); 
						startActivity(intent);
						overridePendingTransition(R.anim.tran_in, R.anim.tran_out);
					}
					
					
				}
			});
			return view;
		}
	}

	/**
	 * Child views of one notice row, stored as the row's tag.
	 */
	static class ViewHolders {
		TextView time;
		TextView content;
		Button link;
	}


	//获取通知列表
	private class TaskNotice extends AsyncTask<Void, Void, String> {

		@Override
		protected String doInBackground(Void... params) {
			return Api.getNotice();
		}

		@Override
		protected void onPreExecute() {
			pb_notice.setVisibility(View.VISIBLE);
		}

		@Override
		protected void onPostExecute(String result) {
			pb_notice.setVisibility(View.GONE);
			System.out.println("返回的结果是" + result);
			List<Notice> notices = new ArrayList<Notice>();
			Notice notice;
			// An empty response skips parsing, so the list stays as it was.
			int length = result.length();

			try {
				if (length > 0) {
					JSONObject object = new JSONObject(result);
					boolean status = object.getBoolean("status");
					String content;
					String time;
					String link;
					// Only a true status builds a list. Each call creates a fresh list and
					// adapter, so the list shows exactly the notices of this response.
					if (status) {
						JSONArray array = new JSONArray(object
								.getString("app_list"));
						for (int i = 0; i < array.length(); i++) {
							JSONObject item = array.getJSONObject(i);
							link = item.getString("link");
							content = item.getString("content");
							time = item.getString("kstime");
							notice = new Notice();
							// URLDecoder turns %XX escapes back into characters and + into spaces,
							// and spaces are then stripped from the link, so a link sent as a%20b
							// becomes ab; the time is stored as received.
							notice.setContent(URLDecoder.decode(content));
							notice.setLink(URLDecoder.decode(link).replaceAll(" ", ""));
							notice.setTime(time);
							System.out.println("连接是" + link);
							notices.add(notice);
						}
						System.out.println("通知列表是" + notices.toString());
						MyNoticeAdapter adapter = new MyNoticeAdapter(
								NoticeActivity.this, notices);
						lv_notice.setAdapter(adapter);
					}
				}
			} catch (JSONException e) {
				// A malformed response or a missing field is only printed; no adapter is set, so
				// the list stays as before.
				e.printStackTrace();
			}
		}
	}

}
