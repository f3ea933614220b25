/*
 * A settings screen where each button opens another screen, logs the user out by wiping saved
 * credentials, exits the app, or checks for a newer version. The version check runs
 * TaskCheckVersion off the main thread. It compares the server's package name and version code
 * with the installed app, and if the user confirms, it starts TaskUpdateVersion with the download
 * URL. That task reads the file length, streams the file to external storage, reports progress
 * through numeric publishProgress codes, and opens the installer only when the file's package name
 * and signatures match the installed app. The activity registers with ActivityManager on create
 * and is removed from it on destroy.
 */
package com.fm1039.taxi.passenger.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.fm1039.taxi.passenger.R;
import com.fm1039.taxi.passenger.utils.ActivityManager;
import com.fm1039.taxi.passenger.utils.Api;
import com.fm1039.taxi.passenger.utils.NoticeUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.util.Arrays;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

/**
 * 更多设置
 */
public class MoreActivity extends Activity implements View.OnClickListener {
	/**
	 * Exit confirmation dialog, shared with the button listeners created before it exists; it is
	 * assigned before show(), so it is set whenever a button is clicked. The inner task classes
	 * declare their own dialog fields that shadow this one.
	 */
	private AlertDialog dialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registration lets finishAllActivity on exit close this screen too; onDestroy undoes it
		// with finishActivity.
		ActivityManager.getInstance().addActivity(this);
		// Must run before initFindViewById, because every lookup there searches this layout; a
		// missing id would give null and fail at setOnClickListener.
		setContentView(R.layout.more_activity);
		// 初始化控件
		initFindViewById();
	}

	private Button bt_more_back;
	private Button bt_more_my_order;// 我的订单
	private Button bt_more_suggest;// 提建议
	private Button bt_more_update_info;// 更新用户信息
	private Button bt_more_update_app;// 更新软件版本
	private Button bt_more_about;// 关于我们
	private Button bt_more_exit;// 退出软件
	private Button bt_refresh_login;// 刷新登录信息
	private Button bt_more_recommend_app;// 推荐APP
	private Button bt_more_notice_app;// 系统公告
	private ImageView iv_more_new_notice;// 系统公告新消息提示


	/**
	 * 初始化控件
	 */
	private void initFindViewById() {
		bt_more_back = (Button) findViewById(R.id.bt_more_back);
		bt_more_my_order = (Button) findViewById(R.id.bt_more_my_order);
		bt_more_suggest = (Button) findViewById(R.id.bt_more_suggest);
		bt_more_update_info = (Button) findViewById(R.id.bt_more_update_info);
		bt_more_update_app = (Button) findViewById(R.id.bt_more_update_app);
		bt_more_about = (Button) findViewById(R.id.bt_more_about);
		bt_more_exit = (Button) findViewById(R.id.bt_more_exit);

		bt_more_back.setOnClickListener(this);
		bt_more_my_order.setOnClickListener(this);
		bt_more_suggest.setOnClickListener(this);
		bt_more_update_info.setOnClickListener(this);
		bt_more_update_app.setOnClickListener(this);
		bt_more_about.setOnClickListener(this);
		bt_more_exit.setOnClickListener(this);

		bt_refresh_login = (Button) findViewById(R.id.bt_refresh_login);
		bt_refresh_login.setOnClickListener(this);

		bt_more_recommend_app = (Button)findViewById(R.id.bt_more_recommend_app);
		bt_more_recommend_app.setOnClickListener(this);

		bt_more_notice_app = (Button)findViewById(R.id.bt_more_notice_app);
		bt_more_notice_app.setOnClickListener(this);
		
		// Only an indicator with no listener; its visibility is set in onStart.
		iv_more_new_notice = (ImageView)findViewById(R.id.iv_more_new_notice);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		ActivityManager.getInstance().finishActivity(this);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Done in onStart rather than onCreate so the indicator is re-evaluated each time the
		// screen becomes visible again, such as after returning from the notice screen. INVISIBLE
		// keeps its layout space.
		iv_more_new_notice.setVisibility(NoticeUtils.hasNew(this)?View.VISIBLE:View.INVISIBLE);
		
	}

	@Override
	public void onClick(View v) {
		// One handler for every button, chosen by view id; each overridePendingTransition follows
		// the startActivity or finish whose animation it replaces.
		switch (v.getId()) {
		// 返回
		case R.id.bt_more_back:
			finish();
			this.overridePendingTransition(R.anim.slide_out_left,
					R.anim.slide_out_right);
			break;
		// 我的订单
		case R.id.bt_more_my_order:
			Intent intent = new Intent(MoreActivity.this, MyOrderActivity.class);
			startActivity(intent);
			overridePendingTransition(R.anim.tran_in, R.anim.tran_out);
			break;
		// 更新用户信息
		case R.id.bt_more_update_info:
			Intent modify_intent = new Intent(this, ModifyUserInfo.class);
			this.startActivity(modify_intent);
			overridePendingTransition(R.anim.tran_in, R.anim.tran_out);
			break;
		// 提建议
		case R.id.bt_more_suggest:
			Intent suggest_intent = new Intent(this, SuggestActivity.class);
			this.startActivity(suggest_intent);
			overridePendingTransition(R.anim.tran_in, R.anim.tran_out);
			break;
		// 检查软件版本
		case R.id.bt_more_update_app:
			// 从服务器获取最新版本信息，与手机中的软件版本号以及包名比较，版本较低则下载安装

			new TaskCheckVersion(this).execute();
			break;
		case R.id.bt_more_notice_app:
			// Cleared before opening the notices, so the indicator is hidden when onStart runs on
			// return.
			NoticeUtils.clear(this);
			Intent intent_notice = new Intent(this, NoticeActivity.class);
			this.startActivity(intent_notice);
			overridePendingTransition(R.anim.tran_in, R.anim.tran_out);
			break;
		// 关于我们
		case R.id.bt_more_about:
			Intent intent_about = new Intent(this, AboutMeActivity.class);
			this.startActivity(intent_about);
			overridePendingTransition(R.anim.tran_in, R.anim.tran_out);
			break;
		// 退出软件
		case R.id.bt_more_exit:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			View view = View.inflate(getApplicationContext(),
					R.layout.finsh_dialog, null);

			Button bt_finsh_ok = (Button) view.findViewById(R.id.bt_finsh_ok);
			bt_finsh_ok.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Refers to the field assigned further down in this case.
					dialog.dismiss();
					// Finishes every activity registered with ActivityManager, then kills this
					// process.
					ActivityManager.getInstance().finishAllActivity();
					android.os.Process.killProcess(android.os.Process.myPid());
					System.exit(0);
				}
			});

			Button bt_finsh_cancle = (Button) view
					.findViewById(R.id.bt_finsh_cancle);
			bt_finsh_cancle.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
			dialog = builder.create();
			// Zero spacing lets the inflated finsh_dialog layout fill the dialog.
			dialog.setView(view, 0, 0, 0, 0);
			dialog.show();

			break;
		// 刷新登录信息
		case R.id.bt_refresh_login:
			// 清空用户的密码，然后让用户再次确认时刷新信息
			// 获得软件在本地保存输入的数据
			SharedPreferences sp = getSharedPreferences("config",
					Activity.MODE_PRIVATE);

			// Passing null to putString removes the key, so password and mobile are cleared and
			// the no-prompt flag is reset in the "config" preferences. commit writes synchronously
			// before the login screen is started.
			SharedPreferences.Editor editor = sp.edit();
			editor.putString("password", null);// 密码为空
			editor.putBoolean("NoPromptPassword", false);
			editor.putString("mobile", null);
			editor.commit();

			// Finishing first keeps this screen out of the back stack behind the login screen.
			finish();
			// 跳转到软件登录界面
			Intent login = new Intent(MoreActivity.this,
					LoginBeforeActivity.class);
			startActivity(login);
			this.overridePendingTransition(R.anim.tran_in, R.anim.tran_out);
			break;
		// 推荐APP
		case R.id.bt_more_recommend_app:
			Intent intent_recommend = new Intent(this, RecommendAppActivity.class);
			this.startActivity(intent_recommend);
			overridePendingTransition(R.anim.tran_in, R.anim.tran_out);
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The hardware back key mirrors bt_more_back, with the same slide animation.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			this.overridePendingTransition(R.anim.slide_out_left,
					R.anim.slide_out_right);
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * 检查版本更新
	 */
	final class TaskCheckVersion extends AsyncTask<Boolean, Void, String[]> {
		/**
		 * The activity that started the task, used for dialogs, toasts and PackageManager.
		 */
		private Context context;
		private ProgressDialog dialog;

		public TaskCheckVersion(Context context) {
			this.context = context;
		}

		protected void onPreExecute() {
			dialog = new ProgressDialog(context);
			// No cancel listener is set, so back only hides the spinner; the check continues and
			// onPostExecute still runs.
			dialog.setCancelable(true);
			dialog.setCanceledOnTouchOutside(false);
			dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			dialog.setMessage("正在检查软件版本......");
			dialog.show();
		};

		@Override
		protected String[] doInBackground(Boolean... params) {
			String url = null;
			String msg = null;
			boolean flag = false;

			String result = Api.getVersion();

			try {
				JSONObject object = new JSONObject(result);
				// If status is false, url and msg stay null and flag is false, giving {null, null,
				// "false"} and the failure toast.
				if (object.getBoolean("status")) {
					// 服务器版本信息
					int subver = object.getInt("subver");
					// Single-argument decode uses the platform default charset.
					msg = URLDecoder.decode(object.getString("vermessage"));
					String packname = object.getString("packname");
					url = URLDecoder.decode(object.getString("installurl"));
					String pn = context.getPackageName();
					// 手机上软件配置版本信息
					PackageManager pm = context.getPackageManager();
					PackageInfo info = pm.getPackageInfo(pn,
							PackageManager.GET_ACTIVITIES);
					// 服务器和手机软件的App包名以及手机软件的版本必须小于服务器的版本才需要更新
					if (pn.equalsIgnoreCase(packname)
							&& info.versionCode < subver) {
						// Example: installed versionCode 5 and server subver 6 with matching
						// package names sets the flag and keeps the URL. With subver 5, the URL is
						// cleared and the result is {null, msg, "false"}, which shows the
						// up-to-date toast.
						flag = true;
					} else {
						url = null;
					}

				}

			} catch (Exception e) {
				e.printStackTrace();
				// A null message is how onPostExecute tells a failed check from an app that is
				// already up to date.
				msg = null;
			}
			// Slot 0 is the download URL, null unless an update is needed; slot 1 is the server
			// message, null when the check failed; slot 2 is "true" or "false". Any exception,
			// including an unparsable response, leaves the flag false.
			return new String[] { url, msg, String.valueOf(flag) };
		}

		protected void onPostExecute(String[] result) {
			dialog.dismiss();
			boolean flag = Boolean.valueOf(result[2]);
			// 如果有新版本
			if (flag) {
				// If the flag is set but the URL is blank, nothing is shown at all.
				if (result[0] != null && result[0].trim().length() > 0) {
					AlertDialog.Builder builder = new AlertDialog.Builder(
							context);
					builder.setTitle("立即更新");
					builder.setIcon(android.R.drawable.ic_dialog_info);
					builder.setMessage("检查到有最新版本，是否更新？\n" + result[1]);
					// With cancel disabled, back no longer dismisses the dialog by default, so the
					// key listener below dismisses it and consumes the key.
					builder.setCancelable(false);
					builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
						@Override
						public boolean onKey(DialogInterface dialog,
								int keycode, KeyEvent event) {
							boolean flag = false;
							if (keycode == KeyEvent.KEYCODE_BACK) {
								dialog.dismiss();
								flag = true;
							}
							return flag;
						}
					});
					builder.setPositiveButton("更新", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Starts a new download task for the URL in slot 0; the dialog closes
							// on its own after a button click.
							new TaskUpdateVersion(context)
									.execute(result[0]);
						}
					});
					builder.setNegativeButton("以后再说", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					builder.create().show();
				}
			} else if (result[1] == null) {
				// 检查失败
				Toast.makeText(context, "请求失败 请重试", Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(context, "当前已经是最新版本", Toast.LENGTH_SHORT).show();
			}
		};

	}

	/**
	 * 下载更新
	 */
	final class TaskUpdateVersion extends AsyncTask<String, Integer, Boolean>
			implements DialogInterface.OnCancelListener, DialogInterface.OnKeyListener {
		private Context context;
		private ProgressDialog dialog;
		/**
		 * Leading-dot name at the root of external storage. onPostExecute rebuilds the same path
		 * from this constant, so the download and install steps stay in step.
		 */
		private final static String FILE_NAME = ".cn.fm1039.taxi.passenger.apk";
		/**
		 * Progress codes go in values[0]. For VALUE_FILE_LENGTH and VALUE_UPDATE, values[1]
		 * carries a byte count.
		 */
		private final static int VALUE_SDCARD_ERROR = -1;
		private final static int VALUE_ERROR = -2;
		private final static int VALUE_FILE_LENGTH = 2;
		private final static int VALUE_SHOW_DIALOG = 1;
		private final static int VALUE_UPDATE = 3;

		public TaskUpdateVersion(Context context) {
			this.context = context;
		}

		protected void onPreExecute() {
			dialog = new ProgressDialog(context);
			dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			dialog.setTitle("下载最新版本");
			dialog.setIcon(android.R.drawable.ic_dialog_info);
			dialog.setCancelable(true);
			dialog.setCanceledOnTouchOutside(false);
			dialog.setOnCancelListener(this);
			dialog.setOnKeyListener(this);
			// The maximum stays 0 until the length is published from doInBackground.
			dialog.setMax(0);
			dialog.setProgress(0);
		}

		protected void onProgressUpdate(Integer... values) {
			switch (values[0]) {
			case VALUE_SDCARD_ERROR:
				Toast.makeText(context, "未加载SD存储卡", Toast.LENGTH_SHORT).show();
				break;
			case VALUE_SHOW_DIALOG:
				dialog.show();
				break;
			case VALUE_FILE_LENGTH:
				// When the server gives no length, getContentLength returns -1, and that value
				// arrives here.
				dialog.setMax(values[1]);
				break;
			case VALUE_UPDATE:
				// Progress builds up from chunk sizes; for example, reads of 4096, 4096 and 1200
				// bytes give 9392.
				dialog.setProgress(dialog.getProgress() + values[1]);
				break;
			case VALUE_ERROR:
				Toast.makeText(context, "下载失败，请重试", Toast.LENGTH_SHORT)
						.show();
				break;
			}
		};

		@Override
		protected Boolean doInBackground(String... params) {
			Boolean flag = Boolean.FALSE;
			// 检查SD卡是否已挂载
			String state = Environment.getExternalStorageState();
			// Without mounted storage the task returns FALSE after a toast, and the progress
			// dialog is never shown.
			if (!state.equalsIgnoreCase(Environment.MEDIA_MOUNTED)) {
				publishProgress(VALUE_SDCARD_ERROR);
			} else {
				File file = new File(Environment.getExternalStorageDirectory(),
						FILE_NAME);
				publishProgress(VALUE_SHOW_DIALOG);

				try {
					// 获取文件总长度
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
					// 下载
					URL url = new URL(params[0]);
					URLConnection con = url.openConnection();
					con.connect();
					InputStream is = con.getInputStream();
					FileOutputStream fos = new FileOutputStream(file);
					try {
						byte[] buffer = new byte[1024 * 4];
						int count = 0;
						// Cancelling stops the loop at the next chunk; AsyncTask then calls
						// onCancelled instead of onPostExecute, so the installer is never
						// launched.
						while (!isCancelled() && (count = is.read(buffer)) != -1) {
							fos.write(buffer, 0, count);
							publishProgress(VALUE_UPDATE, count);
						}
						fos.flush();
					} finally {
						fos.close();
						is.close();
					}

					// A file that is not the same package with the same signatures is deleted and
					// reported as a download failure.
					if (isSignedAsInstalled(file)) {
						flag = Boolean.TRUE;
					} else {
						file.delete();
						publishProgress(VALUE_ERROR);
						flag = Boolean.FALSE;
					}
				} catch (Exception e) {
					e.printStackTrace();
					publishProgress(VALUE_ERROR);
					flag = Boolean.FALSE;
				}
			}
			return flag;
		}

		private boolean isSignedAsInstalled(File file) throws PackageManager.NameNotFoundException {
			PackageManager pm = context.getPackageManager();
			// Returns null when the file cannot be parsed as a package, for example after a
			// truncated download.
			PackageInfo archive = pm.getPackageArchiveInfo(
					file.getAbsolutePath(), PackageManager.GET_SIGNATURES);
			PackageInfo installed = pm.getPackageInfo(
					context.getPackageName(), PackageManager.GET_SIGNATURES);
			if (archive == null || !installed.packageName.equals(archive.packageName)) {
				return false;
			}
			Signature[] expected = installed.signatures;
			Signature[] actual = archive.signatures;
			// Arrays.equals requires the same length and equal signatures in order. The length
			// check rejects an unsigned archive, which would otherwise match an empty expected
			// array.
			return expected != null && actual != null && actual.length > 0
					&& Arrays.equals(expected, actual);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			dialog.dismiss();
			// The identity comparison works because doInBackground only ever returns the
			// Boolean.TRUE or Boolean.FALSE constants.
			if (result == Boolean.TRUE) {
				// 安装APP
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(
						Uri.fromFile(new File(Environment
								.getExternalStorageDirectory(), FILE_NAME)),
						"application/vnd.android.package-archive");
				// Opens the system installer for the file written by doInBackground.
				context.startActivity(intent);
			}
		}

		@Override
		public void onCancel(DialogInterface dialog) {
			// Interrupts the background thread; the download loop also checks isCancelled between
			// chunks.
			this.cancel(true);// 取消异步任务
		}

		@Override
		public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
			boolean flag = false;
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				// Cancelling the dialog fires onCancel, which cancels the task. The search key is
				// consumed so it does nothing while downloading.
				dialog.cancel();// 取消异步任务
				flag = true;
			} else if (keyCode == KeyEvent.KEYCODE_SEARCH) {
				flag = true;
			}
			return flag;
		}
	}
}
