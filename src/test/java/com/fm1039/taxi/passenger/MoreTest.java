/*
 * Exercises the More menu and each screen it opens under Robolectric against the in-process
 * ApiServer: orders, feedback, notices, recommended apps, update check, about and error logs.
 * setUp resets the server, adds one user with no mobile and stores its credentials in the "config"
 * preferences. It also marks external storage as mounted, since icons and downloads are written
 * there. Most tests click a button, take the intent the app started with started(), run that
 * screen with open(), wait with idleUntil for the asynchronous answer, and assert on list rows
 * built by row(), toasts, dialogs and the server's collections.
 */
package com.fm1039.taxi.passenger;

import static com.fm1039.taxi.passenger.TestSupport.idleUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.fm1039.taxi.passenger.activity.AboutMeActivity;
import com.fm1039.taxi.passenger.activity.EvaluateDirverActivity;
import com.fm1039.taxi.passenger.activity.HelpActivity;
import com.fm1039.taxi.passenger.activity.HomeActivity;
import com.fm1039.taxi.passenger.activity.LoginBeforeActivity;
import com.fm1039.taxi.passenger.activity.ModifyUserInfo;
import com.fm1039.taxi.passenger.activity.MoreActivity;
import com.fm1039.taxi.passenger.activity.MyOrderActivity;
import com.fm1039.taxi.passenger.activity.NoticeActivity;
import com.fm1039.taxi.passenger.activity.PublishRuleActivity;
import com.fm1039.taxi.passenger.activity.RecommendAppActivity;
import com.fm1039.taxi.passenger.activity.SuggestActivity;
import com.fm1039.taxi.passenger.utils.ActivityManager;
import com.fm1039.taxi.passenger.utils.Api;
import com.fm1039.taxi.passenger.utils.Security;

import java.io.File;
import java.net.CacheRequest;
import java.net.CacheResponse;
import java.net.ResponseCache;
import java.net.URI;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import apiserver.ApiServer;

/** The More menu and its screens, against the API replacement. */
@RunWith(RobolectricTestRunner.class)
public class MoreTest {

	/**
	 * The account every test logs in as. The server stores it with an empty mobile, so feedback
	 * has to ask for a phone.
	 */
	private static final String USER = "rider6";
	private static final String PASS = "secret6";
	private static final String TAXI = "860000000000001"; // taxi 1, phone 13800000001

	/**
	 * The application context, set in setUp and used for preferences, the package manager and
	 * string resources.
	 */
	private Context app;

	@Before
	public void setUp() {
		TestSupport.freshServer();
		ApiServer.users().add(map("username", USER, "password", Security.md5(PASS), "mobile", ""));
		app = RuntimeEnvironment.getApplication();
		config().edit().putString("username", USER).putString("password", PASS).commit();
		// Without a mounted state the screens would have no external storage to write icon and apk
		// files to, and the file assertions read them back from there.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	// ---- the menu ----

	@Test
	public void everyMoreButtonOpensItsScreen() {
		MoreActivity more = Robolectric.buildActivity(MoreActivity.class).setup().get();
		int[] buttons = { R.id.bt_more_my_order, R.id.bt_more_update_info, R.id.bt_more_suggest, R.id.bt_more_notice_app,
				R.id.bt_more_about, R.id.bt_more_recommend_app, R.id.bt_refresh_login };
		Class<?>[] screens = { MyOrderActivity.class, ModifyUserInfo.class, SuggestActivity.class, NoticeActivity.class,
				AboutMeActivity.class, RecommendAppActivity.class, LoginBeforeActivity.class };
		for (int i = 0; i < buttons.length; i++) {
			more.findViewById(buttons[i]).performClick();
			// started() consumes the intent, so each iteration sees only the screen its own click
			// started.
			assertEquals(screens[i].getName(), started().getComponent().getClassName());
		}
		// refresh login cleared the password
		assertNull(config().getString("password", null));
		assertTrue(more.isFinishing());
	}

	@Test
	public void newNoticeDotShowsOnMoreUntilTheNoticesAreOpened() {
		ApiServer.notices().add(map("id", "7", "link", "", "content", "六月起夜间约车加价取消", "kstime", "2024-06-10 08:00"));
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		// Home's notice request has finished once id 7 is stored.
		idleUntil(() -> app.getSharedPreferences("notice.info", 0).contains("7"));
		home.findViewById(R.id.bt_home_more).performClick();
		ActivityController<MoreActivity> more = Robolectric.buildActivity(MoreActivity.class, started()).setup();
		View dot = more.get().findViewById(R.id.iv_more_new_notice);
		assertEquals(View.VISIBLE, dot.getVisibility());
		more.get().findViewById(R.id.bt_more_notice_app).performClick();
		Robolectric.buildActivity(NoticeActivity.class, started()).setup();
		more.pause().stop().restart().resume();
		assertEquals(View.INVISIBLE, dot.getVisibility());
	}

	// ---- exit ----

	@Test
	public void exitDialogsCancelAndFinishAllActivityFinishesEveryTrackedScreen() {
		// OK in the exit dialog runs finishAllActivity and then ends the process (Process.killProcess,
		// System.exit), which must not run inside the test JVM: the test cancels and runs that first step.
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		// true means Back was consumed: an exit dialog appears instead of the screen closing.
		assertTrue(home.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		cancelExit();
		MoreActivity more = (MoreActivity) open(home, R.id.bt_home_more);
		more.findViewById(R.id.bt_more_exit).performClick();
		cancelExit();
		Activity orders = open(more, R.id.bt_more_my_order);
		assertFalse(home.isFinishing() || more.isFinishing());
		// One call finishes every screen created since Home: Home, the menu and the orders screen.
		ActivityManager.getInstance().finishAllActivity();
		assertTrue(home.isFinishing() && more.isFinishing() && orders.isFinishing());
	}

	private static void cancelExit() {
		// The latest dialog must be the exit dialog, which is checked by its OK button. Cancelling
		// closes it without exiting.
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertNotNull(dialog.findViewById(R.id.bt_finsh_ok));
		dialog.findViewById(R.id.bt_finsh_cancle).performClick();
		assertFalse(dialog.isShowing());
	}

	// ---- my orders ----

	@Test
	public void myOrdersComeInPagesOfTenWithTheServersTotals() {
		seedOrders();
		MyOrderActivity orders = (MyOrderActivity) open(Robolectric.buildActivity(MoreActivity.class).setup().get(), R.id.bt_more_my_order);
		ListView list = orders.findViewById(R.id.lv_my_order);
		View more = orders.findViewById(R.id.tv_more);
		// The test waits for both the adapter and the footer, because the footer shows only once
		// the first page is in.
		idleUntil(() -> list.getAdapter() != null && more.getVisibility() == View.VISIBLE);
		assertEquals(10, list.getAdapter().getCount());
		assertEquals("12", text(orders, R.id.tv_my_order_ok_number));
		assertEquals("1", text(orders, R.id.tv_my_order_cancle_number));
		assertEquals("起点12", text(row(list, 0), R.id.tv_my_order_to_address)); // newest first
		more.performClick();
		idleUntil(() -> list.getAdapter().getCount() == 12);
		// Row 11, the last after the second page, is order 1, the lowest id.
		assertEquals("从:起点1", text(row(list, 11), R.id.tv_my_order_from_address));
		more.performClick();
		// Asserted without idling: after a short page the screen answers with the toast at once,
		// without a request.
		assertEquals("已经没有更多数据了", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void orderRowsCallTheDriverAndAnEvaluationMarksTheRow() {
		seedOrders();
		MyOrderActivity orders = (MyOrderActivity) open(Robolectric.buildActivity(MoreActivity.class).setup().get(), R.id.bt_more_my_order);
		ListView list = orders.findViewById(R.id.lv_my_order);
		idleUntil(() -> list.getAdapter() != null);
		// order 12 has no driver, order 11 waits for an evaluation
		assertEquals("未完成   ", text(row(list, 0), R.id.tv_already_evaluate));
		assertEquals(View.INVISIBLE, row(list, 0).findViewById(R.id.bt_my_order_phone).getVisibility());
		row(list, 1).findViewById(R.id.bt_my_order_phone).performClick();
		assertEquals("tel:13800000001", started().getDataString());
		row(list, 1).findViewById(R.id.bt_my_order_evaluate).performClick();
		Intent request = started();
		// subid carries the order id of the row.
		assertEquals(11, request.getIntExtra("subid", 0));
		EvaluateDirverActivity evaluate = Robolectric.buildActivity(EvaluateDirverActivity.class, request).setup().get();
		// The commit button shows only once the evaluation screen has loaded.
		idleUntil(() -> evaluate.findViewById(R.id.bt_evaluate_commit).getVisibility() == View.VISIBLE);
		evaluate.findViewById(R.id.bt_evaluate_commit).performClick();
		idleUntil(evaluate::isFinishing);
		// Index 10 is order 11, because ids start at 1. "3" is what a commit stores when nothing
		// on the screen was changed.
		assertEquals("3", ApiServer.orders().get(10).get("evaluation"));
		// The result is delivered by hand with null data, so only the result code reaches the
		// list, which then redraws the row.
		shadowOf(orders).receiveResult(request, shadowOf(evaluate).getResultCode(), null);
		assertEquals("已评价   ", text(row(list, 1), R.id.tv_already_evaluate));
		assertEquals(View.INVISIBLE, row(list, 1).findViewById(R.id.bt_my_order_evaluate).getVisibility());
		// the punishment rules
		PublishRuleActivity rules = (PublishRuleActivity) open(orders, R.id.bt_publish_rule);
		// The rules screen only has to show the first rule's text somewhere in its view tree.
		assertTrue(shows(rules.getWindow().getDecorView(), app.getString(R.string.app_publish_rule01)));
	}

	// ---- feedback ----

	@Test
	public void feedbackAsksForAPhoneAndIsStoredWithTheDeviceData() {
		SuggestActivity suggest = (SuggestActivity) open(Robolectric.buildActivity(MoreActivity.class).setup().get(), R.id.bt_more_suggest);
		EditText message = suggest.findViewById(R.id.et_suggest_message);
		message.setText("   ");
		suggest.findViewById(R.id.bt_suggest_send).performClick();
		assertEquals("内容不能为空", ShadowToast.getTextOfLatestToast());
		message.setText("司机很准时，希望多些夜班车");
		suggest.findViewById(R.id.bt_suggest_send).performClick();
		Dialog phone = ShadowDialog.getLatestDialog(); // no mobile stored
		((EditText) phone.findViewById(R.id.et_phone_prompt)).setText("13912345678");
		phone.findViewById(R.id.bt_phone_prompt_ok).performClick();
		idleUntil(suggest::isFinishing);
		assertEquals("感谢您的宝贵意见", ShadowToast.getTextOfLatestToast());
		// The whole stored map is compared, so an extra or missing field fails the test. Map
		// equality ignores the key order of the LinkedHashMap.
		assertEquals(map("username", USER, "content", "司机很准时，希望多些夜班车", "brand", Build.MANUFACTURER, "series", Build.MODEL,
				"systemver", "Android" + Build.VERSION.RELEASE, "softver", "1.0", "mobile", "13912345678"), ApiServer.feedback().get(0));
	}

	@Test
	public void feedbackUsesTheStoredMobileAndReportsARefusal() {
		config().edit().putString("mobile", "13700000006").commit();
		SuggestActivity suggest = Robolectric.buildActivity(SuggestActivity.class).setup().get();
		((EditText) suggest.findViewById(R.id.et_suggest_message)).setText("好");
		suggest.findViewById(R.id.bt_suggest_send).performClick();
		idleUntil(suggest::isFinishing);
		// null because no dialog at all was created in this test.
		assertNull(ShadowDialog.getLatestDialog());
		assertEquals("13700000006", ApiServer.feedback().get(0).get("mobile"));
		config().edit().putString("password", "wrong").commit();
		SuggestActivity refused = Robolectric.buildActivity(SuggestActivity.class).setup().get();
		((EditText) refused.findViewById(R.id.et_suggest_message)).setText("好");
		refused.findViewById(R.id.bt_suggest_send).performClick();
		idleUntil(refused::isFinishing);
		assertEquals("提交失败", ShadowToast.getTextOfLatestToast());
		assertEquals(1, ApiServer.feedback().size());
	}

	// ---- notices ----

	@Test
	public void noticesListTheServersNoticesAndFollowTheirLinks() {
		ApiServer.notices().add(map("id", "7", "link", "", "content", "六月起夜间约车加价取消", "kstime", "2024-06-10 08:00"));
		NoticeActivity notices = (NoticeActivity) open(Robolectric.buildActivity(MoreActivity.class).setup().get(), R.id.bt_more_notice_app);
		ListView list = notices.findViewById(R.id.lv_notice);
		idleUntil(() -> list.getAdapter() != null);
		assertEquals(3, list.getAdapter().getCount());
		assertEquals("六月起夜间约车加价取消", text(row(list, 2), R.id.tv_my_notice_content));
		assertEquals("2024-06-10 08:00", text(row(list, 2), R.id.tv_my_notice_time));
		assertEquals(View.INVISIBLE, row(list, 2).findViewById(R.id.tv_my_notice_link).getVisibility());
		row(list, 0).findViewById(R.id.tv_my_notice_link).performClick(); // "app"
		assertEquals(RecommendAppActivity.class.getName(), started().getComponent().getClassName());
		row(list, 1).findViewById(R.id.tv_my_notice_link).performClick(); // "http..."
		Intent browser = started();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://app.cab-portal.example/files/notice-2.html", browser.getDataString());
	}

	// ---- recommended apps ----

	@Test
	public void recommendedAppsShowEachInstallStateAndDownload() throws Exception {
		ApiServer.apps().get(1).put("subver", "4"); // traffic: 4 on the server, 2 installed
		ApiServer.apps().add(map("appname", "self", "appimg", "", "packname", "com.fm1039.taxi.passenger", "ver", "1.0", "subver", "9",
				"packsize", "1", "installurl", "", "describe", ""));
		install("com.cabportal.example.driver", 3);
		install("com.cabportal.example.traffic", 2);
		RecommendAppActivity apps = (RecommendAppActivity) open(Robolectric.buildActivity(MoreActivity.class).setup().get(),
				R.id.bt_more_recommend_app);
		ListView list = apps.findViewById(R.id.lv_recommend_app);
		idleUntil(() -> list.getAdapter() != null);
		assertEquals(3, list.getAdapter().getCount()); // this app itself is left out
		// The list's JSON is cached in preferences as applist; the offline test relies on this
		// cache.
		assertEquals(Api.getApplicationJson(), config().getString("applist", null));
		int[][] states = { { View.GONE, View.GONE, View.VISIBLE }, { View.GONE, View.VISIBLE, View.GONE }, { View.VISIBLE, View.GONE, View.GONE } };
		for (int i = 0; i < 3; i++) {
			View row = row(list, i);
			assertArrayEquals(states[i], new int[] { row.findViewById(R.id.bt_download).getVisibility(),
					row.findViewById(R.id.bt_update).getVisibility(), row.findViewById(R.id.bt_open).getVisibility() });
			assertNotNull(((ImageView) row.findViewById(R.id.iv_app_img)).getDrawable());
		}
		assertEquals("天气早知道", text(row(list, 2), R.id.tv_appname));
		assertEquals("2.25M", text(row(list, 2), R.id.tv_app_size));
		// Icons are saved under passenger/icon on external storage, numbered by row.
		assertTrue(new File(Environment.getExternalStorageDirectory(), "passenger/icon/icon0.png").isFile());
		row(list, 0).findViewById(R.id.bt_open).performClick();
		assertEquals("com.cabportal.example.driver", started().getComponent().getPackageName());
		row(list, 2).findViewById(R.id.bt_download).performClick();
		Intent install = waitStarted();
		File apk = new File(Environment.getExternalStorageDirectory(), "passenger/download/com.cabportal.example.weather.apk");
		// After the download, the package installer is started with the file URI and the apk MIME
		// type.
		assertEquals(Uri.fromFile(apk), install.getData());
		assertEquals("application/vnd.android.package-archive", install.getType());
		byte[] served = Files.readAllBytes(Paths.get("stubs/data/files/apk/com.cabportal.example.weather.apk"));
		// The downloaded file must equal the served file byte for byte. The progress dialog's max
		// and progress both equal its length, so the whole body was counted.
		assertArrayEquals(served, Files.readAllBytes(apk.toPath()));
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertEquals(served.length, progress.getMax());
		assertEquals(served.length, progress.getProgress());
	}

	@Test
	public void recommendedAppsShowTheCachedListWhenOffline() {
		RecommendAppActivity online = Robolectric.buildActivity(RecommendAppActivity.class).setup().get();
		idleUntil(() -> ((ListView) online.findViewById(R.id.lv_recommend_app)).getAdapter() != null);
		ApiServer.apps().clear();
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network info, the screen treats the device as offline.
		shadowOf(cm).setActiveNetworkInfo(null);
		RecommendAppActivity offline = Robolectric.buildActivity(RecommendAppActivity.class).setup().get();
		assertEquals("网络有问题，请检查", ShadowToast.getTextOfLatestToast());
		idleUntil(() -> ((ListView) offline.findViewById(R.id.lv_recommend_app)).getAdapter() != null);
		assertEquals(3, ((ListView) offline.findViewById(R.id.lv_recommend_app)).getAdapter().getCount());
	}

	@Test
	public void recommendedAppsLoadIconsOffTheMainThreadAndBearAMissingIconOrAFailedList() {
		ApiServer.apps().get(1).put("appimg", "http://app.cab-portal.example/files/icons/none.png"); // not on the server
		List<URI> onMain = new ArrayList<>();
		ResponseCache.setDefault(new ResponseCache() { // asked by each URLConnection request, on the thread making it
			public CacheResponse get(URI uri, String method, Map<String, List<String>> headers) {
				if (Looper.myLooper() == Looper.getMainLooper()) {
					onMain.add(uri);
				}
				return null;
			}

			public CacheRequest put(URI uri, URLConnection connection) {
				return null;
			}
		});
		try {
			RecommendAppActivity online = Robolectric.buildActivity(RecommendAppActivity.class).setup().get();
			idleUntil(() -> ((ListView) online.findViewById(R.id.lv_recommend_app)).getAdapter() != null);
			// Building row 1 loads its icon from a URL the server does not have; this must not
			// break the screen.
			row(online.findViewById(R.id.lv_recommend_app), 1);
		} finally {
			// The default cache is process-wide, so it is removed even when the test fails.
			ResponseCache.setDefault(null);
		}
		assertEquals(new ArrayList<URI>(), onMain);
		// the list request fails (the server answers 500): the cached list and its icons stay
		String cached = config().getString("applist", null);
		// A null entry is how the server is made to fail the list request. The screen still gets
		// an adapter from the cache, and the cached text and icon file stay unchanged.
		ApiServer.apps().add(null);
		RecommendAppActivity failed = Robolectric.buildActivity(RecommendAppActivity.class).setup().get();
		idleUntil(() -> ((ListView) failed.findViewById(R.id.lv_recommend_app)).getAdapter() != null);
		assertEquals(cached, config().getString("applist", null));
		assertTrue(new File(Environment.getExternalStorageDirectory(), "passenger/icon/icon0.png").isFile());
	}

	// ---- check for update ----

	@Test
	public void updateCheckSaysLatestOrOffersTheDownloadWhichTheSignatureCheckRefuses() throws Exception {
		MoreActivity more = Robolectric.buildActivity(MoreActivity.class).setup().get();
		more.findViewById(R.id.bt_more_update_app).performClick();
		idleUntil(() -> "当前已经是最新版本".equals(ShadowToast.getTextOfLatestToast()));
		// Reset so the second wait cannot pass on the first toast.
		ShadowToast.reset();
		ApiServer.version().put("subver", "2");
		ApiServer.version().put("packname", "com.other.app"); // a newer version of another package is no update
		more.findViewById(R.id.bt_more_update_app).performClick();
		idleUntil(() -> "当前已经是最新版本".equals(ShadowToast.getTextOfLatestToast()));
		ApiServer.version().put("packname", "com.fm1039.taxi.passenger");
		more.findViewById(R.id.bt_more_update_app).performClick();
		// ProgressDialog extends AlertDialog, so it is excluded in order to wait for the offer
		// itself.
		idleUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
		AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(shadowOf(offer).getMessage().toString().endsWith("新版本：叫车更快，修复已知问题"));
		offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idleUntil(() -> "下载失败，请重试".equals(ShadowToast.getTextOfLatestToast()));
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		idleUntil(() -> !progress.isShowing());
		// Progress reaching the full file size shows that the refusal came after the whole
		// download.
		long served = Files.size(Paths.get("stubs/data/files/apk/com.fm1039.taxi.passenger.apk"));
		assertEquals(served, progress.getMax());
		assertEquals(served, progress.getProgress());
		assertFalse(new File(Environment.getExternalStorageDirectory(), ".cn.fm1039.taxi.passenger.apk").exists());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()); // nothing installed
	}

	// ---- about ----

	@Test
	public void aboutShowsTheManifestVersion() {
		AboutMeActivity about = (AboutMeActivity) open(Robolectric.buildActivity(MoreActivity.class).setup().get(), R.id.bt_more_about);
		// The version name comes from the manifest.
		assertEquals("1.0", text(about, R.id.tv_version_number));
		about.findViewById(R.id.bt_welcome_help).performClick();
		assertEquals(HelpActivity.class.getName(), started().getComponent().getClassName());
		about.findViewById(R.id.bt_about_me_back).performClick();
		assertTrue(about.isFinishing());
	}

	// ---- error log ----

	@Test
	public void errorLogsAreStoredUnderTheUserOrTheGuestAccount() {
		// Both calls finish before returning: no idling happens before the server's logs are read.
		// Without credentials the log is filed under guest_user.
		Api.sendErrorLog(null, null, "java.lang.NullPointerException at HomeActivity.onResume");
		Api.sendErrorLog(USER, PASS, "timeout");
		assertEquals(map("username", "guest_user", "type", "2", "contents", "java.lang.NullPointerException at HomeActivity.onResume"),
				ApiServer.errorLogs().get(0));
		assertEquals(USER, ApiServer.errorLogs().get(1).get("username"));
	}

	// ---- helpers ----

	/** 12 orders of USER (ids 1..12, even ids taxi-now, odd ids bookings), order 1 complained about, 12 not taken; one order of someone else. */
	private static void seedOrders() {
		// Order 13 belongs to another user, so USER sees 12 orders. Only id 12 has an empty taxi,
		// and only order 1 carries an evaluation. Times grow with the id, from 10:11 for id 1 to
		// 10:23 for id 13.
		for (int id = 1; id <= 13; id++) {
			ApiServer.orders().add(map("id", id, "user", id == 13 ? "someone" : USER, "type", id % 2 == 0 ? "1" : "3", "taxi", id == 12 ? "" : TAXI,
					"txt", "终点" + id, "starttxt", "起点" + id, "subscribetime", "mt10:" + (10 + id), "datetime", "2024-06-01 10:" + (10 + id),
					"complain", id == 1 ? "0" : "1", "evaluation", id == 1 ? "2" : null));
		}
	}

	/**
	 * Registers a package with a launcher activity named after the package plus ".Main". The app
	 * then sees it installed at that versionCode and can resolve an intent that opens it.
	 */
	private void install(String packageName, int versionCode) {
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		info.versionCode = versionCode;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = packageName;
		ShadowPackageManager pm = shadowOf(app.getPackageManager());
		pm.installPackage(info);
		ComponentName main = new ComponentName(packageName, packageName + ".Main");
		pm.addActivityIfNotPresent(main);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		pm.addIntentFilterForActivity(main, launcher);
	}

	private SharedPreferences config() {
		return app.getSharedPreferences("config", Context.MODE_PRIVATE);
	}

	/** Clicks a button and runs the screen it starts. */
	private static Activity open(Activity from, int button) {
		from.findViewById(button).performClick();
		Intent intent = started();
		try {
			// The screen class is read from the started intent's component, so open works for any
			// button. A missing class fails the test as an AssertionError.
			return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	private static Intent started() {
		// Takes and consumes the next intent from the application's queue. It fails with a message
		// when nothing was started.
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertNotNull("no screen started", intent);
		return intent;
	}

	private static Intent waitStarted() {
		// The one-element array lets the lambda keep the intent it found. Polls that find nothing
		// consume nothing, so the first intent started after the call is returned.
		Intent[] intent = new Intent[1];
		idleUntil(() -> (intent[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
		return intent[0];
	}

	private static View row(ListView list, int position) {
		// Builds a fresh row from the adapter with no recycled view, so it reflects the current
		// data even before the ListView lays out.
		return list.getAdapter().getView(position, null, list);
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/**
	 * Depth-first search of the view tree for a TextView whose text matches exactly.
	 */
	private static boolean shows(View view, String text) {
		if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
			return true;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				if (shows(((ViewGroup) view).getChildAt(i), text)) {
					return true;
				}
			}
		}
		return false;
	}

	private static Map<String, Object> map(Object... kv) {
		// Takes key and value pairs in order. Values may be null, as evaluation is in seedOrders;
		// LinkedHashMap accepts null while Map.of would throw. An odd-length argument list throws
		// ArrayIndexOutOfBoundsException.
		Map<String, Object> map = new LinkedHashMap<>();
		for (int i = 0; i < kv.length; i += 2) {
			map.put((String) kv[i], kv[i + 1]);
		}
		return map;
	}
}
