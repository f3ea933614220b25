/*
 * Shows a list of recommended apps loaded as JSON, caches that JSON in the "config" preferences,
 * and lets the user download, update or open each app. onStart picks the data source: the cached
 * JSON when offline, otherwise TaskRecommend fetches fresh JSON and, if it changed, saves it and
 * clears the /passenger/ folder. showData parses the JSON on a worker thread, downloads the icons
 * and marks each app as not installed, updatable or installed. It then attaches a
 * RecommendAppAdapter to the list on the UI thread. The adapter's buttons start TaskUpdateVersion,
 * which downloads the APK into /passenger/download/ behind a progress dialog and then opens the
 * package installer.
 */
package com.fm1039.taxi.passenger.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.fm1039.taxi.passenger.R;
import com.fm1039.taxi.passenger.bean.RecommendApp;
import com.fm1039.taxi.passenger.utils.ActivityManager;
import com.fm1039.taxi.passenger.utils.Api;
import com.fm1039.taxi.passenger.utils.FileUtils;
import com.fm1039.taxi.passenger.utils.ImageUtils;
import com.fm1039.taxi.passenger.utils.NetWorkUtils;
import com.fm1039.taxi.passenger.utils.RecommendAppUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 推 荐 应 用
 */
public class RecommendAppActivity extends Activity implements
		View.OnClickListener {

	// 控件
	private ListView lv_recommendApp;
	// 显示进度条
	private ProgressBar pb_recommend;
	// 数据
	private String applist;
	// 配置文件
	private SharedPreferences.Editor editor;

	/**
	 * Registers with ActivityManager before inflating the layout; onDestroy makes the matching
	 * call, so the two must stay paired.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 把Activity添加到Activity管理中,用于最后退出
		ActivityManager.getInstance().addActivity(this);
		setContentView(R.layout.recommendapp_activity);
		// 初始化ID
		initFindViewById();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Runs on every start, so the list reloads each time the screen becomes visible; the
		// editor and cached applist set here are read later by TaskRecommend.onPostExecute.
		SharedPreferences sp = this.getSharedPreferences("config",
				Context.MODE_PRIVATE);
		editor = sp.edit();
		// An empty string means no list has been cached yet; the SD card check comes first because
		// icons and APKs are written to external storage, and when it fails no list is loaded at
		// all.
		applist = sp.getString("applist", "");
		// 首先判断SD卡是否存在
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			// 判断网络状态,如果没有网络就采用本地Json数据
			if (!NetWorkUtils.isNetworkAvailable(this)) {
				// Offline, only a non-empty cached list is shown; with nothing cached the list
				// stays empty and just the toast appears.
				if (!applist.equals("")) {
					// 显示数据
					showData(applist);
				}
				// 提示用户没有网络
				Toast.makeText(getApplicationContext(), "网络有问题，请检查",
						Toast.LENGTH_SHORT).show();
			} else {
				// 获取最新Json数据，解析并显示数据
				new TaskRecommend().execute();
			}
		} else {
			// 如果SD卡不存在，直接Toast提示用户
			Toast.makeText(getApplicationContext(), "SD卡不存在，请检查",
					Toast.LENGTH_SHORT).show();
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with addActivity in onCreate so ActivityManager stops tracking this instance.
		ActivityManager.getInstance().finishActivity(this);
	}

	/**
	 * 初始化控件的ID
	 */
	private void initFindViewById() {
		Button bt_back = (Button) findViewById(R.id.bt_recommend_back);
		lv_recommendApp = (ListView) findViewById(R.id.lv_recommend_app);
		bt_back.setOnClickListener(this);
		pb_recommend = (ProgressBar) findViewById(R.id.recommend_pb);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bt_recommend_back:
			// The back button and the hardware back key in onKeyDown both finish with the same
			// slide animation, applied right after finish().
			finish();
			overridePendingTransition(R.anim.slide_out_left,
					R.anim.slide_out_right);
			break;
		}
	}

	/**
	 * 解析Json数据，在后台线程下载图标，再调用Adapter显示Json数据
	 */
	private void showData(final String result) {
		// Parsing runs on a plain thread because ImageUtils.downFile fetches each icon over the
		// network, and the adapter is attached only through runOnUiThread. When status is false or
		// app_list is empty nothing is attached, so any list already shown stays. A missing or
		// mistyped key in any item aborts the whole parse and shows the retry toast.
		new Thread() {
			@Override
			public void run() {
				try {
					JSONObject object = new JSONObject(result);
					boolean status = object.getBoolean("status");
					if (status) {
						JSONArray array = new JSONArray(object.getString("app_list"));
						System.out.println("列表是" + array.toString());
						if (array.length() > 0) {
							List<RecommendApp> recommendApps = new ArrayList<RecommendApp>(); // 每次显示各用自己的列表
							List<String> packages = RecommendAppUtils
									.getAllInstalledpackageNames(getApplicationContext());
							for (int i = 0; i < array.length(); i++) {
								JSONObject item = array.getJSONObject(i);
								String appname = item.getString("appname");
								String appimg = item.getString("appimg");
								String packname = item.getString("packname");
								String ver = item.getString("ver");
								int subver = item.getInt("subver");
								int packsize = item.getInt("packsize");
								String installurl = item.getString("installurl");
								String describe = item.getString("describe");
								// 屏蔽掉当前本身
								if (!packname.equals(getString(R.string.packagename))) {
									// 下载图片到本地
									String imagepath = ImageUtils.downFile(
											URLDecoder.decode(appimg),
											"passenger/icon/", "icon" + i + ".png");
									// 实例化RecommendApp
									RecommendApp recommendApp = new RecommendApp();
									// Status codes read by getView: "0" not installed, "1"
									// installed with a versionCode below the list's subver, "2"
									// installed and not older. For example, installed versionCode
									// 5 with subver 7 gives "1"; versionCode 7 or 8 gives "2".
									boolean flag = packages.contains(packname);
									if (flag) {
										int version = RecommendAppUtils
												.getVersionCodeFromPackageName(
														getApplicationContext(),
														packname);
										if (version < subver) {
											// 该应用可更新
											recommendApp.setFlag("1");
										} else {
											// 该应用已安装
											recommendApp.setFlag("2");
										}
									} else {
										// 该应用未安装
										recommendApp.setFlag("0");
									}

									recommendApp.setAppname(URLDecoder
											.decode(appname));
									// getView treats a null path as no icon. Icon files are named
									// by JSON index i, so icon3.png belongs to the fourth entry
									// even when this app's own entry was skipped.
									recommendApp.setImgpath(imagepath);
									recommendApp.setPackname(packname);
									recommendApp.setVer(ver);
									recommendApp.setSubver(subver);
									recommendApp.setInstallurl(URLDecoder
											.decode(installurl));
									recommendApp.setDescribe(URLDecoder
											.decode(describe));
									// Stored as text; getView parses it back and divides by 1024
									// for display.
									recommendApp.setPacksize(String.valueOf(packsize));

									recommendApps.add(recommendApp);
								}

							}
							// A new list and adapter are built on every call, so a refresh
							// replaces the rows rather than appending to them.
							final RecommendAppAdapter adapter = new RecommendAppAdapter(
									recommendApps, RecommendAppActivity.this);
							runOnUiThread(new Runnable() {
								public void run() {
									lv_recommendApp.setAdapter(adapter);
								}
							});
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
					runOnUiThread(new Runnable() {
						public void run() {
							Toast.makeText(getApplicationContext(), "请求失败 请重试",
									Toast.LENGTH_SHORT).show();
						}
					});
				}
			}
		}.start();
	}

	/**
	 * 异步任务类，用来获取Json数据
	 */
	private class TaskRecommend extends AsyncTask<Void, Void, String> {

		@Override
		protected String doInBackground(Void... params) {
			// onPostExecute compares this string with the cache and treats an empty one as a
			// failed fetch.
			return Api.getApplicationJson();
		}

		@Override
		protected void onPreExecute() {
			// Shown before the request and hidden in onPostExecute whatever the outcome.
			pb_recommend.setVisibility(View.VISIBLE);
			super.onPreExecute();

		}

		@Override
		protected void onPostExecute(String result) {
			// When the fetch returns nothing, or the same JSON as the cache, the cached applist is
			// shown instead; if that is also empty, parsing fails in showData and the retry toast
			// appears.
			pb_recommend.setVisibility(View.GONE);
			// 请求到列表且有变化时保存新列表并清除旧文件
			if (result.length() > 0 && !(applist.equals(result))) {
				// 保存请求到的列表
				editor.putString("applist", result);
				editor.commit();
				// 创建下载目录文件
				File file = new File(Environment.getExternalStorageDirectory()
						+ "/passenger/");
				// The folder is created if absent and then handed to FileUtils.deleteDir to clear
				// earlier files; showData then downloads icons for the new list into
				// passenger/icon/.
				if (!file.exists()) {
					file.mkdirs();
				}
				// 删除原来下载文件
				FileUtils.deleteDir(file);
				// 显示请求到的最新列表数据
				showData(result);
			} else {
				// 显示原来的旧数据
				showData(applist);
			}

			super.onPostExecute(result);
		}

	}

	/**
	 * 自定义一个适配器,用于显示应用列表
	 */
	private class RecommendAppAdapter extends BaseAdapter {
		private List<RecommendApp> recommendApps;
		private Context context;
		// 定义控件集合类
		private View view;
		/**
		 * Scratch fields reset on every getView call; they carry nothing from one row to the next.
		 */
		private ViewHolders holder;

		public RecommendAppAdapter(List<RecommendApp> recommendApps,
				Context context) {
			this.recommendApps = recommendApps;
			this.context = context;
		}

		public int getCount() {
			return recommendApps.size();
		}

		public Object getItem(int position) {
			return recommendApps.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// A row is inflated and its child views cached in a ViewHolders tag only when it is
			// new; a recycled convertView reuses its tag, so every field below must be rebound for
			// the current position.
			if (convertView == null) {
				view = View.inflate(context, R.layout.recommend_app_item, null);
				holder = new ViewHolders();
				holder.icon = (ImageView) view.findViewById(R.id.iv_app_img);
				holder.appname = (TextView) view.findViewById(R.id.tv_appname);
				holder.describe = (TextView) view
						.findViewById(R.id.tv_app_describe);
				holder.download = (Button) view.findViewById(R.id.bt_download);
				holder.update = (Button) view.findViewById(R.id.bt_update);
				holder.open = (Button) view.findViewById(R.id.bt_open);
				holder.packsize = (TextView) view.findViewById(R.id.tv_app_size);
				holder.version = (TextView) view.findViewById(R.id.tv_appver);
				view.setTag(holder);
			} else {
				view = convertView;
				holder = (ViewHolders) view.getTag();
			}
			final RecommendApp recommendApp = recommendApps.get(position);
			holder.appname.setText(recommendApp.getAppname());
			holder.describe.setText(recommendApp.getDescribe());
			holder.version.setText(recommendApp.getVer());
			// 换算成M,保留2位小数
			float size = Float.valueOf(recommendApp.getPacksize()) / 1024;
			BigDecimal bd = new BigDecimal(size);
			double number = bd.setScale(2, BigDecimal.ROUND_HALF_UP)
					.doubleValue();
			holder.packsize.setText(number + "M");
			// 图标下载失败时没有路径
			holder.icon
					.setImageBitmap(recommendApp.getImgpath() == null ? null
							: ImageUtils.getImageFromSdk(recommendApp.getImgpath()));
			// Each flag makes exactly one of the three buttons visible; because rows are recycled,
			// each branch must set all three.
			if (recommendApp.getFlag().equals("0")) {
				// 该应用未安装
				holder.download.setVisibility(View.VISIBLE);
				holder.update.setVisibility(View.GONE);
				holder.open.setVisibility(View.GONE);
			} else if (recommendApp.getFlag().equals("1")) {
				// 该应用可更新
				holder.download.setVisibility(View.GONE);
				holder.update.setVisibility(View.VISIBLE);
				holder.open.setVisibility(View.GONE);
			} else if (recommendApp.getFlag().equals("2")) {
				// 该应用已安装
				holder.download.setVisibility(View.GONE);
				holder.update.setVisibility(View.GONE);
				holder.open.setVisibility(View.VISIBLE);
			}
			// Listeners are reattached on every bind so that a recycled row's buttons act on this
			// position's recommendApp. Download and update start the same task with the install
			// URL and the package name.
			holder.download.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (!NetWorkUtils.isNetworkAvailable(context)) {
						Toast.makeText(context, "网络有问题，请检查",
								Toast.LENGTH_SHORT).show();
					} else {
						new TaskUpdateVersion(context).execute(recommendApp
								.getInstallurl(), recommendApp.getPackname());
					}
				}
			});
			holder.update.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (!NetWorkUtils.isNetworkAvailable(context)) {
						Toast.makeText(context, "网络有问题，请检查",
								Toast.LENGTH_SHORT).show();
					} else {
						new TaskUpdateVersion(context).execute(recommendApp
								.getInstallurl(), recommendApp.getPackname());
					}
				}
			});
			holder.open.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					RecommendAppUtils.startAppByPackageName(
							recommendApp.getPackname(), context);
				}
			});
			return view;
		}

	}

	/**
	 * 用于存放控件集合
	 */
	static class ViewHolders {
		ImageView icon;
		TextView appname;
		TextView describe;
		Button download;
		Button update;
		Button open;
		TextView version;
		TextView packsize;
	}

	/**
	 * 下载新的版本
	 */
	final class TaskUpdateVersion extends AsyncTask<String, Integer, Boolean>
			implements DialogInterface.OnCancelListener,
			DialogInterface.OnKeyListener {

		private static final String FILE_DIR = "/passenger/download/"; // 下载目录
		/**
		 * The first value of each publishProgress call is one of these codes; FILE_LENGTH and
		 * UPDATE also carry a second value, the total length and the bytes just read.
		 */
		private static final int VALUE_SDCARD_ERROR = -1, VALUE_ERROR = -2,
				VALUE_SHOW_DIALOG = 1, VALUE_FILE_LENGTH = 2, VALUE_UPDATE = 3; // UI线程变量

		private Context context;
		private ProgressDialog dialog;
		private File file;
		/**
		 * Set in doInBackground and read by onPostExecute to locate the downloaded APK.
		 */
		private String fileName = "";

		public TaskUpdateVersion(Context context) {
			this.context = context;

		}

		@Override
		protected void onPreExecute() {
			// The dialog is built here but not shown; doInBackground requests it with
			// VALUE_SHOW_DIALOG only after the storage and path checks pass, so a failed check
			// shows only a toast.
			dialog = new ProgressDialog(context);
			dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			dialog.setTitle("下载最新版本");
			dialog.setIcon(android.R.drawable.ic_dialog_info);
			dialog.setCancelable(true);
			dialog.setCanceledOnTouchOutside(false);
			dialog.setOnCancelListener(this);
			dialog.setOnKeyListener(this);
			dialog.setMax(0);
			dialog.setProgress(0);
		}

		@Override
		protected void onProgressUpdate(Integer... values) {// UI线程
			switch (values[0]) {
			case VALUE_SDCARD_ERROR:
				Toast.makeText(context, "未加载SD存储卡", Toast.LENGTH_SHORT).show();
				break;
			case VALUE_ERROR:
				Toast.makeText(context, "下载失败，请重试", Toast.LENGTH_SHORT).show();
				break;
			case VALUE_SHOW_DIALOG:
				dialog.show();
				break;
			case VALUE_FILE_LENGTH:
				dialog.setMax(values[1]);
				break;
			case VALUE_UPDATE:
				// Progress adds up chunk sizes: after setMax(13288), three reads of 4096 bytes and
				// one of 1000 fill the bar.
				dialog.setProgress(dialog.getProgress() + values[1]);
				break;
			default:
				break;
			}
		}

		@Override
		protected Boolean doInBackground(String... params) {
			if (!Environment.getExternalStorageState().equalsIgnoreCase(
					Environment.MEDIA_MOUNTED)) {
				publishProgress(VALUE_SDCARD_ERROR);
				return false;
			} else {
				fileName = params[1] + ".apk";
			}
			File downloadDir = new File(Environment.getExternalStorageDirectory()
					+ FILE_DIR);
			if (!downloadDir.exists()) {
				downloadDir.mkdirs();
			}

			// The name comes from the package name, so com.example.app becomes
			// /passenger/download/com.example.app.apk.
			file = new File(downloadDir + "/" + params[1] + ".apk");
			try {
				// The canonical parent must be the download folder itself. A package name with
				// path separators or ".." that would place the file elsewhere is refused with the
				// error toast.
				File parent = file.getCanonicalFile().getParentFile();
				if (parent == null
						|| !parent.equals(downloadDir.getCanonicalFile())) {
					publishProgress(VALUE_ERROR);
					return false;
				}
			} catch (IOException e) {
				e.printStackTrace();
				publishProgress(VALUE_ERROR);
				return false;
			}

			publishProgress(VALUE_SHOW_DIALOG);

			try {
				// 先用HttpClient获取文件大小
				HttpClient client = new DefaultHttpClient();
				long fileSize;
				try {
					HttpGet httpGet = new HttpGet();
					httpGet.setURI(new URI(params[0]));
					HttpResponse response = client.execute(httpGet);
					HttpEntity entity = response.getEntity();
					fileSize = entity.getContentLength();
				} finally {
					client.getConnectionManager().shutdown();
				}
				publishProgress(VALUE_FILE_LENGTH, (int) fileSize);

				// 再用URLConnection下载文件
				URLConnection con = new URL(params[0]).openConnection();
				con.connect();
				InputStream is = con.getInputStream();
				FileOutputStream fos = new FileOutputStream(file);
				try {
					byte[] buffer = new byte[1024 * 4];
					// isCancelled is checked before each 4 KB read, so cancelling the dialog stops
					// the copy at the next chunk.
					while (!isCancelled()) {
						int count = is.read(buffer);
						if (count == -1) {
							break;
						}
						fos.write(buffer, 0, count);
						publishProgress(VALUE_UPDATE, count);
					}
					fos.flush();
				} finally {
					// Both streams close even when a read or write throws, and the exception then
					// reaches the outer catch.
					fos.close();
					is.close();
				}
			} catch (Exception e) {
				// Any network or I/O failure reports VALUE_ERROR and returns false, so
				// onPostExecute only dismisses the dialog.
				e.printStackTrace();
				publishProgress(VALUE_ERROR);
				return false;
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {// UI线程
			// AsyncTask skips onPostExecute for a cancelled task, so a cancelled download never
			// opens the installer. The path is rebuilt from FILE_DIR and fileName to match the
			// file written above.
			dialog.dismiss();
			if (result == true) {
				// 打开已经下载的文件
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.fromFile(new File(Environment
						.getExternalStorageDirectory()
						+ FILE_DIR, fileName)),
						"application/vnd.android.package-archive");
				context.startActivity(intent);
			}
		}

		@Override
		public void onCancel(DialogInterface dialog) {// UI线程
			// The back key in onKey calls dialog.cancel, which lands here and cancels the task
			// with interruption, ending the read loop.
			cancel(true);
		}

		@Override
		public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {// UI线程
			boolean flag = false;
			// Back cancels the download; the search key is consumed and ignored while the dialog
			// is up.
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				dialog.cancel();
				flag = true;
			} else if (keyCode == KeyEvent.KEYCODE_SEARCH) {
				flag = true;
			}
			return flag;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes with the same slide animation as the back button, then still passes the
		// event to super.
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			finish();
			overridePendingTransition(R.anim.slide_out_left,
					R.anim.slide_out_right);
			break;
		}
		return super.onKeyDown(keyCode, event);
	}
}
