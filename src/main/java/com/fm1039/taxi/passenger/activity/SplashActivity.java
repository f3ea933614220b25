/*
 * Shows a splash screen that decides where the app starts. With no network it goes straight to
 * goHome. Otherwise TaskCheckVersion reads the server's version data through Api.getVersion off
 * the main thread, and shows an update prompt if the server reports a higher version code for this
 * same package. Accepting starts TaskUpdateVersion, which downloads the package to external
 * storage, checks that its package name and signatures match the installed app, and hands it to
 * the system installer. The server's update flag makes the update forced, and it decides whether
 * declining or failing leads to goHome or to finishing this activity.
 */
package com.fm1039.taxi.passenger.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.fm1039.taxi.passenger.R;
import com.fm1039.taxi.passenger.utils.ActivityManager;
import com.fm1039.taxi.passenger.utils.Api;
import com.fm1039.taxi.passenger.utils.NetWorkUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.HashSet;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

/**
 * 描述:闪屏页面,进入主页判断
 */
public class SplashActivity extends Activity {
	/**
	 * Spinner shown only while the version check runs; TaskCheckVersion's onPreExecute and
	 * onPostExecute switch it on and off.
	 */
	private ProgressBar pb;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash_activity);
		// Registers with the shared ActivityManager so it can be closed with the other screens;
		// onDestroy removes it again.
		ActivityManager.getInstance().addActivity(this);
		pb = (ProgressBar) findViewById(R.id.splash_pb);
		boolean networkAvailable = NetWorkUtils.isNetworkAvailable(this);	//检查网络
		// An offline start skips the version check entirely, so no update prompt can appear.
		if (!networkAvailable) {
			goHome();
		}else {
			new TaskCheckVersion(this).execute();							//检查版本更新
		}
	}
	
	
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		ActivityManager.getInstance().finishActivity(this);
	}

	
	/**
	 * 如果首次启动当前应用,调转到帮助页面
	 * 如果不是首次启动当前应用,调到地图主页
	 */
	private void goHome(){
		// The "First" flag in the "config" preferences picks the target: true opens HomeActivity,
		// while false or an unset flag opens HelpActivity. The splash screen itself is not
		// finished here.
		boolean first = getSharedPreferences("config", Context.MODE_PRIVATE).getBoolean("First", false);
		if(first){									//获取首次运行状态值
			Intent home_intent = new Intent(getApplicationContext(), HomeActivity.class);
			startActivity(home_intent);
			overridePendingTransition(R.anim.tran_in, R.anim.tran_out);
		}else{
			Intent help_intent = new Intent(getApplicationContext(), HelpActivity.class);
			startActivity(help_intent);
			overridePendingTransition(R.anim.tran_in, R.anim.tran_out);
		}
	}
	
	/**
	 * 检查新版本UI弹窗异步加载
	 */
	final class TaskCheckVersion extends AsyncTask<Boolean, Void, String[]> {

		private Context context;
		/**
		 * Holds the server's forced-update flag. It is written in doInBackground and returned as
		 * result[3], so it stays false when the reply has status false or fails to parse before
		 * that field.
		 */
		private boolean update;

		public TaskCheckVersion(Context context) {
			this.context = context;
		}

		@Override
		protected void onPreExecute() {
			pb.setVisibility(View.VISIBLE);
		}

		/**
		 * 检查是否有新版本,后续处理参数列表 0，更新包地址 1，更新信息 2，是否下载更新包 3，是否强制更新
		 */
		@Override
		protected String[] doInBackground(Boolean... params) {
			// All three results start as "no update", so any failure (a reply that is not JSON, a
			// missing field, an unknown package) gives flag false and onPostExecute goes home.
			String url = null;
			String msg = null;
			boolean flag = false;
			String result = Api.getVersion();
			try {
				JSONObject object = new JSONObject(result);
				if (object.getBoolean("status")) {
					int subver = object.getInt("subver");
					update = object.getBoolean("update");												//服务器端判断是否强制更新
					String vermessage = URLDecoder.decode(object.getString("vermessage"));
					String packname = object.getString("packname");
					String installurl = URLDecoder.decode(object.getString("installurl"));
					String pn = context.getPackageName();
					msg = vermessage;
					
					PackageInfo info = context.getPackageManager().getPackageInfo(pn, PackageManager.GET_ACTIVITIES);		//当前版本信息
					// An update is offered only when the server's package name matches ours,
					// ignoring case, and its subver is strictly higher. For example, installed
					// versionCode 12 with subver 13 gives flag true, while subver 12 gives false.
					if (pn.equalsIgnoreCase(packname) && info.versionCode < subver) {
						url = installurl;																	// 新版本下载地址
						flag = true;
					}

				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Positions: 0 is the download URL or null, 1 the message, 2 the offer-update flag, 3
			// the forced flag. All are strings, which onPostExecute parses back with
			// Boolean.valueOf.
			return new String[] { url, msg, String.valueOf(flag), String.valueOf(update)};
		}

		@Override
		protected void onPostExecute(final String[] result) {
			pb.setVisibility(View.GONE);
			boolean flag = Boolean.valueOf(result[2]);
			if (flag) {
				// Optional update: the back key and 以后再说 both dismiss the prompt and continue to
				// goHome. The prompt is not cancelable, so the key listener handles back itself.
				if (!Boolean.valueOf(result[3])) {
					if (result[0] != null && result[0].trim().length() > 0) {
						AlertDialog.Builder builder = new AlertDialog.Builder(context);
						builder.setTitle("立即更新");
						builder.setIcon(android.R.drawable.ic_dialog_info);
						builder.setMessage("检查到有最新版本，是否更新？\n" + result[1]);
						builder.setCancelable(false);
						builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
							@Override
							public boolean onKey(DialogInterface dialog, int keycode, KeyEvent event) {
								boolean result = false;
								if (keycode == KeyEvent.KEYCODE_BACK) {
									dialog.dismiss();
									result = true;
									goHome();
								}
								return result;
							}
						});
						builder.setPositiveButton("更新", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// false marks the download as optional, so a failed or rejected
								// package falls back to goHome.
								new TaskUpdateVersion(context, false).execute(result[0]);
							}
						});
						builder.setNegativeButton("以后再说", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								goHome();
							
							}
						});
						builder.create().show();
					}
				} else {
					// Forced update: the same prompt, but back and 退出 finish this activity instead
					// of entering the app.
					if (result[0] != null && result[0].trim().length() > 0) {
						AlertDialog.Builder builder = new AlertDialog.Builder(context);
						builder.setTitle("立即更新");
						builder.setIcon(android.R.drawable.ic_dialog_info);
						builder.setMessage("检查到有最新版本，是否更新？\n" + result[1]);
						builder.setCancelable(false);
						builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
							@Override
							public boolean onKey(DialogInterface dialog, int keycode, KeyEvent event) {
								boolean result = false;
								if (keycode == KeyEvent.KEYCODE_BACK) {
									dialog.dismiss();
									result = true;
									finish();
								}
								return result;
							}
						});
						builder.setPositiveButton("更新", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// true makes TaskUpdateVersion finish the activity when the new
								// package does not get installed.
								new TaskUpdateVersion(context, true).execute(result[0]);
							}
						});
						builder.setNegativeButton("退出", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								finish();
							}
						});
						builder.create().show();
					}
				}
			}else {
				// No newer version, or the check failed: continue directly.
				goHome();
			}
		}
	}

	/**
	 * 更新新版本的异步加载化启动安装
	 */
	final class TaskUpdateVersion extends AsyncTask<String, Integer, Boolean>
			implements DialogInterface.OnCancelListener, DialogInterface.OnKeyListener {
		private Context context;
		private boolean forced;															// 是否强制更新
		/**
		 * Name of the downloaded package in the external storage root. doInBackground writes this
		 * file, and onPostExecute reads it and may delete it, so both must use this same name.
		 */
		private static final String FILE_NAME = ".cn.fm1039.taxi.passenger.apk";

		/**
		 * Codes sent through publishProgress as values[0]; for VALUE_FILE_LENGTH and VALUE_UPDATE,
		 * values[1] carries a byte count.
		 */
		private static final int VALUE_SDCARD_ERROR = -1;
		private static final int VALUE_ERROR = -2;
		private static final int VALUE_SHOW_DIALOG = 1;
		private static final int VALUE_FILE_LENGTH = 2;
		private static final int VALUE_UPDATE = 3;

		private ProgressDialog dialog;

		public TaskUpdateVersion(Context context, boolean forced) {
			this.context = context;
			this.forced = forced;
		}

		@Override
		protected void onPreExecute() {
			// The dialog is built here but shown only when doInBackground reports
			// VALUE_SHOW_DIALOG, so no dialog appears when external storage is not mounted.
			dialog = new ProgressDialog(context);
			dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			dialog.setTitle("下载最新版本");
			dialog.setIcon(android.R.drawable.ic_dialog_info);
			// Cancelable so the back key can stop the download through onCancel, but not by a
			// touch outside the dialog.
			dialog.setCancelable(true);
			dialog.setCanceledOnTouchOutside(false);
			dialog.setOnCancelListener(this);
			dialog.setOnKeyListener(this);
			dialog.setMax(0);
			dialog.setProgress(0);
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			switch (values[0]) {
			case VALUE_SHOW_DIALOG:
				dialog.show();
				break;
			case VALUE_FILE_LENGTH:
				dialog.setMax(values[1]);
				break;
			case VALUE_UPDATE:
				// Progress accumulates chunk sizes; for example, reads of 4096, 4096 and 1808
				// bytes bring it to 10000.
				dialog.setProgress(dialog.getProgress() + values[1]);
				break;
			case VALUE_SDCARD_ERROR:
				Toast.makeText(context, "未加载SD存储卡", Toast.LENGTH_SHORT).show();
				break;
			case VALUE_ERROR:
				Toast.makeText(context, "下载失败，请重试", Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
		}

		@Override
		protected Boolean doInBackground(String... params) {
			boolean flag = false;
			String state = Environment.getExternalStorageState();
			if (!state.equalsIgnoreCase(Environment.MEDIA_MOUNTED)) {
				publishProgress(VALUE_SDCARD_ERROR);
				return flag;
			}
			File file = new File(Environment.getExternalStorageDirectory(),
					FILE_NAME);
			publishProgress(VALUE_SHOW_DIALOG);
			try {
				//下载文件长度
				HttpClient client = new DefaultHttpClient();
				long fileSize;
				try {
					HttpGet httpGet = new HttpGet();
					httpGet.setURI(new URI(params[0]));
					HttpResponse response = client.execute(httpGet);
					HttpEntity entity = response.getEntity();
					// This first request only learns the size from the entity's content length,
					// which is -1 when the server sends none. The finally block shuts the
					// connection manager down even if the request throws.
					fileSize = entity.getContentLength();
				} finally {
					client.getConnectionManager().shutdown();
				}
				// The long size is narrowed to int for the dialog's maximum.
				publishProgress(VALUE_FILE_LENGTH, (int) fileSize);

				// The body is then fetched again through a separate URLConnection.
				URL url = new URL(params[0]);
				URLConnection con = url.openConnection();
				con.connect();

				InputStream is = con.getInputStream();
				FileOutputStream fos = new FileOutputStream(file);
				try {
					byte[] buffer = new byte[1024 * 4];
					int len = -1;
					// isCancelled is checked before each read, so a cancel from the dialog stops
					// the copy at the next 4 KB chunk. Under AsyncTask's rules a cancelled task
					// does not get onPostExecute, so no install is tried.
					while (!isCancelled() && (len = is.read(buffer)) != -1) {
						fos.write(buffer, 0, len);
						publishProgress(VALUE_UPDATE, len);
					}
					fos.flush();
				} finally {
					// Both streams are closed even when a read or write throws; the exception then
					// reaches the outer catch.
					fos.close();
					is.close();
				}
				flag = true;
			} catch (Exception e) {
				e.printStackTrace();
				// On failure the toast is shown and false is returned, so onPostExecute dismisses
				// the dialog and goes on as the prompt's negative button does.
				publishProgress(VALUE_ERROR);
				flag = false;
				return flag;
			}
			return flag;
		}

		/**
		 * 安装新版本应用
		 */
		@Override
		protected void onPostExecute(Boolean result) {
			dialog.dismiss();
			// doInBackground's boolean is autoboxed to the Boolean.TRUE or Boolean.FALSE constant,
			// which is why an identity comparison matches here.
			if (result == Boolean.TRUE) {
				File apk = new File(Environment.getExternalStorageDirectory(), FILE_NAME);
				// A package whose name or signatures differ from the installed app is deleted and
				// handled like a failed download.
				if (!isSignedAsInstalled(apk)) {
					apk.delete();
					Toast.makeText(context, "下载失败，请重试", Toast.LENGTH_SHORT).show();
					goOn();
					return;
				}
				// Opens the file in the system installer by file Uri with the package-archive MIME
				// type; this activity stays open underneath.
				Intent intent = new Intent(Intent.ACTION_VIEW);
				Uri uri = Uri.fromFile(apk);
				intent.setDataAndType(uri,
						"application/vnd.android.package-archive");// 设置MIME类型
				context.startActivity(intent);
			} else {
				goOn();
			}
		}

		/**
		 * 未装上新版本时同提示框的否定按钮: 强制更新退出, 否则进入主页
		 */
		private void goOn() {
			if (forced) {
				finish();
			} else {
				goHome();
			}
		}

		/**
		 * 校验下载的安装包与当前应用的包名及签名是否一致
		 */
		private boolean isSignedAsInstalled(File apk) {
			try {
				PackageManager pm = context.getPackageManager();
				String pn = context.getPackageName();
				PackageInfo archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
				// Rejects a file the package manager cannot parse, one with no signatures, or one
				// for another package.
				if (archive == null || archive.signatures == null || archive.signatures.length == 0
						|| !pn.equals(archive.packageName)) {
					return false;
				}
				PackageInfo installed = pm.getPackageInfo(pn, PackageManager.GET_SIGNATURES);
				if (installed.signatures == null || installed.signatures.length == 0) {
					return false;
				}
				// Compares the signatures as sets, so order and repeated entries do not matter,
				// but each signer must appear on both sides.
				return new HashSet<android.content.pm.Signature>(Arrays.asList(archive.signatures))
						.equals(new HashSet<android.content.pm.Signature>(Arrays.asList(installed.signatures)));
			} catch (Exception e) {
				e.printStackTrace();
				// Any exception, such as an unreadable file, counts as a mismatch.
				return false;
			}
		}

		@Override
		public void onCancel(DialogInterface dialog) {
			// cancel(true) interrupts the worker and sets isCancelled, which ends the copy loop.
			cancel(true);
		}

		@Override
		public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
			boolean flag = false;
			switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				// Cancelling fires onCancel, which stops the download before going on as the
				// prompt's negative button does: goHome, or finish for a forced update.
				dialog.cancel();
				flag = true;
				goOn();
				break;
			case KeyEvent.KEYCODE_SEARCH:
				// The search key is consumed, so it does nothing while the download runs.
				flag = true;
				break;
			default:
				break;
			}
			return flag;
		}

	}
}
