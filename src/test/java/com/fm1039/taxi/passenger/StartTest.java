/*
 * Covers what happens from launch to the home screen: the splash routing to the guide or Home,
 * optional and forced update prompts, and the Home map with its taxi markers, popups and
 * nearby-driver drawer. It also covers following the location and automatic login with the notice
 * dot. Each test starts from fresh ApiServer data and a fixed passenger position. Splash outcomes
 * are read from the application's queue of started activities, or from the latest alert dialog
 * when an update prompt comes up instead.
 */
package com.fm1039.taxi.passenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.mapapi.map.ItemizedOverlay;
import com.baidu.mapapi.map.MapView;
import com.fm1039.taxi.passenger.activity.HelpActivity;
import com.fm1039.taxi.passenger.activity.HomeActivity;
import com.fm1039.taxi.passenger.activity.LoginBeforeActivity;
import com.fm1039.taxi.passenger.activity.SplashActivity;
import com.fm1039.taxi.passenger.activity.TakingCarActivity;
import com.fm1039.taxi.passenger.bean.Taxi;
import com.fm1039.taxi.passenger.utils.NoticeUtils;
import com.fm1039.taxi.passenger.utils.Security;

import java.time.Duration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import apiserver.ApiServer;

/** The start, the guide, the home map, the nearby drivers list, auto-login and notices. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	/**
	 * Started activities and shared preferences are read at application level, since the splash
	 * and map popups start screens from there.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		TestSupport.freshServer();
		// The map-centre and distance asserts below measure from this position.
		System.setProperty("stub.location", "39.9087,116.3975");
	}

	@After
	public void tearDown() {
		System.clearProperty("stub.location");
	}

	/**
	 * Returns the next activity the splash started, or null when an update dialog came up instead
	 * and nothing was started.
	 */
	private Intent splashLeadsTo() {
		Robolectric.buildActivity(SplashActivity.class).setup();
		TestSupport.idleUntil(() -> shadowOf(app).peekNextStartedActivity() != null || ShadowAlertDialog.getLatestAlertDialog() != null);
		return shadowOf(app).getNextStartedActivity();
	}

	@Test
	public void firstStartShowsTheGuideAndLeavingItGoesHomeFromThenOn() {
		assertEquals(HelpActivity.class.getName(), splashLeadsTo().getComponent().getClassName());

		Activity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
		View pages = help.findViewById(R.id.vp_help);
		// Four clicks stay within the guide; the fifth leaves for Home and finishes the guide.
		for (int i = 0; i < 4; i++) {
			pages.performClick();
		}
		assertNull(shadowOf(app).getNextStartedActivity());
		pages.performClick();
		assertEquals(HomeActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		assertTrue(help.isFinishing());

		// A second splash goes straight to Home, so leaving the guide is remembered.
		assertEquals(HomeActivity.class.getName(), splashLeadsTo().getComponent().getClassName());
	}

	@Test
	public void aNewerVersionOffersTheUpdateOptionallyOrForced() {
		// A subver of 2 counts as newer, so the splash shows a prompt instead of moving on.
		ApiServer.version().put("subver", "2");
		assertNull(splashLeadsTo());
		AlertDialog optional = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(optional).getMessage().toString().contains("新版本"));
		assertEquals("以后再说", optional.getButton(DialogInterface.BUTTON_NEGATIVE).getText());
		optional.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		TestSupport.idleUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
		assertEquals(HelpActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

		// Clears the earlier dialog so the latest-dialog wait below sees only the forced prompt.
		ShadowAlertDialog.reset();
		ApiServer.version().put("update", "true");
		ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
		TestSupport.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog forced = ShadowAlertDialog.getLatestAlertDialog();
		// With update "true" the negative button becomes exit: the splash finishes and starts
		// nothing.
		assertEquals("退出", forced.getButton(DialogInterface.BUTTON_NEGATIVE).getText());
		forced.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		TestSupport.idleUntil(() -> splash.get().isFinishing());
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void backOrAFailedDownloadLeavesTheUpdateAsItsNegativeButtonDoes() {
		// Storage is reported mounted before the update flow runs, so the download step can be
		// reached.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ApiServer.version().put("subver", "2");
		assertNull(splashLeadsTo());
		// Back on the optional prompt acts like its "later" button.
		back(ShadowAlertDialog.getLatestAlertDialog()); // optional: goes on
		assertEquals(HelpActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		ShadowAlertDialog.reset();
		// Points the download at a file the server does not have; the failure toast follows, and
		// the app goes on to the guide.
		ApiServer.version().put("installurl", "http://app.cab-portal.example/files/apk/missing.apk");
		assertNull(splashLeadsTo());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestSupport.idleUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
		assertEquals("下载失败，请重试", ShadowToast.getTextOfLatestToast());
		assertEquals(HelpActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

		// forced: back on the prompt, or during the download, exits
		ApiServer.reset();
		ApiServer.version().put("subver", "2");
		ApiServer.version().put("update", "true");
		// Round 0 presses back on the forced prompt. Round 1 first accepts it and waits for the
		// progress dialog, then presses back during the download. Both must finish the splash with
		// nothing started.
		for (int i = 0; i < 2; i++) {
			ShadowAlertDialog.reset();
			ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
			TestSupport.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
			if (i == 1) {
				ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
				TestSupport.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog);
			}
			back(ShadowAlertDialog.getLatestAlertDialog());
			assertTrue(splash.get().isFinishing());
			assertNull(shadowOf(app).getNextStartedActivity());
		}
	}

	/**
	 * Sends only the key-down event; that is enough for the dialogs here to react to back.
	 */
	private static void back(Dialog dialog) {
		dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	@Test
	public void onlyAStrictlyNewerVersionOfThisPackageIsAnUpdate() {
		// A higher version for another package, and version 1 (not higher) for this package name
		// in capitals, both go on to the guide.
		ApiServer.version().put("packname", "com.example.other");
		ApiServer.version().put("subver", "9");
		assertEquals(HelpActivity.class.getName(), splashLeadsTo().getComponent().getClassName());
		ApiServer.version().put("packname", "COM.FM1039.TAXI.PASSENGER");
		ApiServer.version().put("subver", "1");
		assertEquals(HelpActivity.class.getName(), splashLeadsTo().getComponent().getClassName());
	}

	/**
	 * Waits until the first overlay is the marker layer, which means the taxis have loaded.
	 */
	private HomeActivity homeWithTaxis() {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		MapView map = (MapView) home.findViewById(R.id.home_bmapView);
		TestSupport.idleUntil(() -> !map.getOverlays().isEmpty() && map.getOverlays().get(0) instanceof ItemizedOverlay);
		return home;
	}

	@Test
	public void homeCentresOnTheLocationAndShowsATaxiMarkerWithItsPopup() {
		HomeActivity home = homeWithTaxis();
		MapView map = (MapView) home.findViewById(R.id.home_bmapView);
		// The centre is the set location in micro-degrees: 39.9087 becomes 39908700.
		assertEquals(39908700, map.getMapCenter().getLatitudeE6());
		assertEquals(116397500, map.getMapCenter().getLongitudeE6());
		// a marker a taxi, nearest first: each tap shows that taxi's popup
		ItemizedOverlay markers = (ItemizedOverlay) map.getOverlays().get(0);
		Set<Object> fleet = new HashSet<Object>();
		Set<Object> shown = new HashSet<Object>();
		// Tapping every marker shows every plate in the fleet, and only one popup is on the map at
		// the end.
		for (int i = 0; i < ApiServer.taxis().size(); i++) {
			fleet.add(ApiServer.taxis().get(i).get("carid"));
			markers.onTap(i);
			shown.add(((TextView) map.findViewById(R.id.text_taxi_carid)).getText().toString());
		}
		assertEquals(fleet, shown);
		assertEquals(1, countPopups(map));

		// taxi 1 (258 m) takes calls, taxi 2 (761 m) does not
		markers.onTap(1);
		map.findViewById(R.id.button_taxi_call).performClick();
		assertEquals("抱歉，司机设置了不接乘客电话", ShadowToast.getTextOfLatestToast());
		markers.onTap(0);
		map.findViewById(R.id.button_taxi_call).performClick();
		assertEquals("tel:" + ApiServer.taxis().get(0).get("phone"), shadowOf(app).getNextStartedActivity().getDataString());

		// not logged in: the order button goes to the login gate
		map.findViewById(R.id.button_taxi_order).performClick();
		assertEquals(LoginBeforeActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

		home.findViewById(R.id.bt_home_show_road).performClick();
		assertTrue(map.isTraffic());
		// Clears the centre, so the go-to-base button has to set it again from the location.
		map.getController().setCenter(null);
		home.findViewById(R.id.bt_home_go_to_base).performClick();
		assertEquals(39908700, map.getMapCenter().getLatitudeE6());

		// refresh reloads the markers from the server
		ApiServer.taxis().remove(5);
		home.findViewById(R.id.bt_home_flush).performClick();
		TestSupport.idleUntil(() -> map.getOverlays().get(0) != markers);
		ItemizedOverlay reloaded = (ItemizedOverlay) map.getOverlays().get(0);
		// The reloaded layer ends at index 4: item 4 still exists, and item 5 throws now that the
		// server dropped a taxi.
		reloaded.getItem(4);
		try {
			reloaded.getItem(5);
			throw new AssertionError("the taxi the server dropped is still shown");
		} catch (IndexOutOfBoundsException expected) {
		}
	}

	@Test
	public void aDestroyedHomeStopsFollowingTheLocation() {
		ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
		// Waits until Home has taken its first location into lat.
		TestSupport.idleUntil(() -> controller.get().lat != null);
		controller.pause().stop().destroy();
		// The new position and six seconds on the main looper clock would move lat if a destroyed
		// Home still followed the location.
		System.setProperty("stub.location", "40.0,116.0");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		assertEquals("39.9087", controller.get().lat);
	}

	private static int countPopups(MapView map) {
		// Counts map children that hold a popup layout, so a second popup would show up as 2.
		int popups = 0;
		for (int i = 0; i < map.getChildCount(); i++) {
			popups += map.getChildAt(i).findViewById(R.id.rl_pop) != null ? 1 : 0;
		}
		return popups;
	}

	@Test
	public void theDrawerListsTheNearbyDriversWithDistanceAndArrivalTime() {
		// 0.02 degrees north of the passenger is about 2224 m, shown as 2.22 km with two decimals
		// and a 10-minute arrival.
		ApiServer.taxis().get(0).put("lat", "39.9287");
		ApiServer.taxis().get(0).put("lng", "116.3975");
		HomeActivity home = homeWithTaxis();
		ListView list = (ListView) home.findViewById(R.id.lv_neaarby_dirver_list);
		// The drawer handle loads the list, so its adapter is null until the click's work
		// finishes.
		home.findViewById(R.id.handle).performClick();
		TestSupport.idleUntil(() -> list.getAdapter() != null);
		assertEquals(ApiServer.taxis().size(), list.getAdapter().getCount());
		Map<String, String> minutes = new HashMap<String, String>();
		Map<String, String> kilos = new HashMap<String, String>();
		// Rows are keyed by driver name, because the list is ordered by distance rather than by
		// server index.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			String name = ((TextView) row.findViewById(R.id.tv_nearby_dirver_name)).getText().toString();
			kilos.put(name, ((TextView) row.findViewById(R.id.tv_nearby_dirver_kilo)).getText().toString());
			minutes.put(name, ((TextView) row.findViewById(R.id.tv_nearby_dirver_minute)).getText().toString());
		}
		// taxi 1 moved 2.2 km north; taxi 2 stays 761 m away
		String moved = (String) ApiServer.taxis().get(0).get("username");
		String near = (String) ApiServer.taxis().get(1).get("username");
		assertEquals("2.22公里", kilos.get(moved));
		assertEquals("预计到达10分钟", minutes.get(moved));
		assertEquals("761米", kilos.get(near));
		assertEquals("预计到达5分钟", minutes.get(near));

		// a row's voice button: the login gate without an account, else the voice order for that taxi
		View row = list.getAdapter().getView(0, null, list);
		row.findViewById(R.id.bt_nearby_dirver_voice).performClick();
		assertEquals(LoginBeforeActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		// Stored credentials are enough for the voice button to open the order screen, with no
		// server login in between.
		app.getSharedPreferences("config", Context.MODE_PRIVATE).edit().putString("username", "li").putString("password", "pw").commit();
		row.findViewById(R.id.bt_nearby_dirver_voice).performClick();
		Intent order = shadowOf(home).getNextStartedActivityForResult().intent;
		assertEquals(TakingCarActivity.class.getName(), order.getComponent().getClassName());
		// The order screen gets the taxi of that row through the "Imei" extra.
		assertEquals(((Taxi) list.getAdapter().getItem(0)).getImei(), order.getStringExtra("Imei"));
	}

	@Test
	public void storedCredentialsLogInAndNoticesLightTheDotOnTheNextStart() {
		Map<String, Object> user = new HashMap<String, Object>();
		user.put("username", "li");
		user.put("password", Security.md5("secret"));
		user.put("mobile", "13800138000");
		ApiServer.users().add(user);
		app.getSharedPreferences("config", Context.MODE_PRIVATE).edit().putString("username", "li").putString("password", "secret").commit();

		ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
		// Waits for both the login toast and the notice check, which run on their own.
		TestSupport.idleUntil(() -> "登录成功".equals(ShadowToast.getTextOfLatestToast()) && NoticeUtils.hasNew(app));
		assertEquals("13800138000", app.getSharedPreferences("config", Context.MODE_PRIVATE).getString("mobile", null));
		// The dot stays hidden on the start that finds the notices and lights only when Home
		// starts again.
		assertEquals(View.INVISIBLE, home.get().findViewById(R.id.iv_new_notice).getVisibility());
		home.pause().stop().restart().start();
		assertEquals(View.VISIBLE, home.get().findViewById(R.id.iv_new_notice).getVisibility());
	}

	@Test
	public void aWrongStoredPasswordGetsTheServersMessage() {
		Map<String, Object> user = new HashMap<String, Object>();
		user.put("username", "li");
		user.put("password", Security.md5("secret"));
		user.put("mobile", "");
		ApiServer.users().add(user);
		app.getSharedPreferences("config", Context.MODE_PRIVATE).edit().putString("username", "li").putString("password", "wrong").commit();
		Robolectric.buildActivity(HomeActivity.class).setup();
		TestSupport.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("用户名或密码错误", ShadowToast.getTextOfLatestToast());
		// A failed login shows the server's message and stores no mobile number.
		assertFalse(app.getSharedPreferences("config", Context.MODE_PRIVATE).contains("mobile"));
	}
}
