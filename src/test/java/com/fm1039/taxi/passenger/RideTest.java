/*
 * Drives the ride flow end to end against ApiServer's in-memory users, taxis and orders. It logs a
 * rider in through stored credentials, records a voice order in TakingCarActivity, hands that
 * screen's result back to HomeActivity, and checks the driver panel, map markers and route. It
 * then covers the evaluation screen, refusals, failures and the distance and arrival bands.
 * Screens are built one at a time by Robolectric, and the next and handBack helpers pass the
 * shared started intent between them. Every wait on background work goes through idleUntil rather
 * than a fixed sleep, except where a real-time pause is the point.
 */
package com.fm1039.taxi.passenger;

import static com.fm1039.taxi.passenger.TestSupport.idleUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.baidu.mapapi.map.ItemizedOverlay;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Overlay;
import com.baidu.mapapi.map.RouteOverlay;
import com.fm1039.taxi.passenger.activity.EvaluateDirverActivity;
import com.fm1039.taxi.passenger.activity.HomeActivity;
import com.fm1039.taxi.passenger.activity.TakingCarActivity;
import com.fm1039.taxi.passenger.bean.TakingDirverInfo;
import com.fm1039.taxi.passenger.utils.RecoderUtils;
import com.fm1039.taxi.passenger.utils.Security;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import apiserver.ApiServer;

/** A taxi now by voice, the ride on Home, evaluating the driver. */
@RunWith(RobolectricTestRunner.class)
public class RideTest {

	/**
	 * The Home screen built in setUp; every test and helper reads its views through this instance.
	 */
	private HomeActivity home;
	/**
	 * Home's map view; markers and route are read from its overlay list.
	 */
	private MapView map;
	/** The intent Home last started for a result. */
	private Intent started;

	@Before
	public void setUp() {
		// Gives each test an empty order list and the default taxi fleet, so get(0) on orders
		// always means this test's first order.
		TestSupport.freshServer();
		// The server keeps the MD5 of the password while the preferences hold the plain one, so
		// Home's automatic login has to hash before it compares.
		Map<String, Object> user = new HashMap<>();
		user.put("username", "rider");
		user.put("password", Security.md5("secret"));
		user.put("mobile", "");
		ApiServer.users().add(user);
		RuntimeEnvironment.getApplication().getSharedPreferences("config", 0).edit()
				.putString("username", "rider").putString("password", "secret").commit();
		// The passenger position that every distance, span and map-centre assert below measures
		// from.
		System.setProperty("stub.location", "39.9087,116.3975");
		home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		map = home.findViewById(R.id.home_bmapView);
		// Home is not ready until one marker per server taxi is on the map; tests that tap markers
		// depend on that.
		idleUntil(() -> markerCount() == ApiServer.taxis().size());
	}

	@After
	public void tearDown() {
		// a ride left on Home would keep its polling thread running: end it as the app does
		if (shown(R.id.rl_home_taking_car_dirver_info)) {
			home.findViewById(R.id.bt_home_dirver_nocame).performClick();
			shadowOf(home).receiveResult(shadowOf(home).getNextStartedActivityForResult().intent, 2, null);
		}
		System.clearProperty("stub.location");
		// Removes the recording so the next test starts with no voice file; the "no recording yet"
		// check in recordingAndPhoneChecksStopTheOrder depends on it.
		new File(RecoderUtils.FILE_PATH, RecoderUtils.FILE_NAME).delete();
	}

	@Test
	public void voiceOrderSendsTheRecordingAndHomeShowsTheDriver() throws Exception {
		// Voice order from Home's main button, with no taxi picked, so the server answers with the
		// first taxi.
		TakingCarActivity taking = start(R.id.bt_home_take_car, TakingCarActivity.class);
		byte[] voice = record(taking, 5000);
		send(taking, "13912345678");
		handBack(taking);

		Map<String, Object> order = ApiServer.orders().get(0);
		assertArrayEquals(voice, (byte[]) order.get("file"));
		// The recorded fields are type 1, the typed phone, an empty imei (no taxi was chosen), the
		// logged-in user, the set location and the answering taxi's id.
		assertEquals("[1, 13912345678, , rider, 39.9087, 116.3975, 860000000000001]", List.of(order.get("type"),
				order.get("phone"), order.get("imei"), order.get("user"), order.get("la"), order.get("lo"), order.get("taxi")).toString());
		assertEquals("王师傅 首都出租汽车公司 京B·T1001 126单 0次 大约距离258米", text(R.id.tv_home_dirver_name) + " " + text(R.id.tv_home_dirver_company)
				+ " " + text(R.id.tv_home_dirver_number) + " " + text(R.id.tv_dirver_order_number) + " " + text(R.id.tv_dirver_good_number)
				+ " " + text(R.id.tv_home_dirver_distance));
		// While a ride is shown, the normal button row is hidden and only the driver's marker
		// stays on the map.
		assertFalse(shown(R.id.rl_home_button));
		assertEquals("车牌号:京B·T1001", text(R.id.text_taxi_carid));
		assertEquals(1, markerCount());
		// 39910000 is the driver's latitude in micro-degrees, north of the passenger's 39908700.
		assertEquals(39910000, markers().getItem(0).getPoint().getLatitudeE6());
		// the route runs from the driver to the passenger
		idleUntil(() -> route() != null);
		// The span is driver minus passenger: 39910000 - 39908700 = 1300 micro-degrees of
		// latitude, and 2500 of longitude.
		assertEquals(39910000 - 39908700, route().getLatSpanE6());
		assertEquals(116400000 - 116397500, route().getLonSpanE6());
	}

	@Test
	public void rideFollowsTheDriverAndOnCarOpensTheEvaluation() throws Exception {
		Map<String, Object> order = ride();
		// the first position poll is in (its wording differs from the panel's first one)
		idleUntil(() -> text(R.id.tv_home_dirver_minute).equals("预计到达5分钟"));
		// Moving the server's taxi is what the refresh and the polling thread pick up next.
		Map<String, Object> taxi = ApiServer.taxis().get(0);
		taxi.put("lat", "39.9375");
		taxi.put("lng", "116.40625");
		// refresh: the marker and the route move
		home.findViewById(R.id.bt_home_flush).performClick();
		// Waits for the redrawn route. Its span is now 39937500 - 39908700 = 28800 micro-degrees.
		idleUntil(() -> route() != null && route().getLatSpanE6() == 39937500 - 39908700);
		assertEquals(116406250, markers().getItem(0).getPoint().getLongitudeE6());
		// polling: distance and arrival time
		idleUntil(() -> text(R.id.tv_home_dirver_distance).equals("大约距离3.29公里"));
		assertEquals("预计到达10分钟", text(R.id.tv_home_dirver_minute));

		home.findViewById(R.id.bt_home_dirver_call).performClick();
		// The call button dials the phone the server holds for the driver.
		assertEquals("tel:13800000001", shadowOf(home).getNextStartedActivity().getDataString());

		// Boarding marks the order "oncar" on the server and opens the evaluation with the go-home
		// flag.
		home.findViewById(R.id.bt_home_dirver_oncar).performClick();
		EvaluateDirverActivity evaluate = next(EvaluateDirverActivity.class);
		assertEquals("oncar", order.get("state"));
		// The evaluation is keyed by the taxi's imei and the order id; gohome true is what the "no
		// evaluation" button checks.
		assertEquals("860000000000001 " + order.get("id") + " true", started.getStringExtra("taxi_uid") + " "
				+ started.getIntExtra("subid", 0) + " " + started.getBooleanExtra("gohome", false));
		// the go-home flow offers "no evaluation" instead of "back"
		assertTrue(evaluate.findViewById(R.id.bt_no_evaluate).isShown());
		evaluate.findViewById(R.id.bt_no_evaluate).performClick();
		handBack(evaluate);
		assertNormalHome();
		// Skipping the evaluation leaves the order with no evaluation value at all.
		assertNull(order.get("evaluation"));
	}

	@Test
	public void goodAndBadEvaluationsReachTheServerAndHomeTurnsNormal() throws Exception {
		// "Not came" on Home also opens the evaluation, here for a good then a bad review.
		Map<String, Object> order = ride();
		home.findViewById(R.id.bt_home_dirver_nocame).performClick();
		EvaluateDirverActivity evaluate = next(EvaluateDirverActivity.class);
		// The commit button appears only once the driver's data has loaded.
		idleUntil(() -> evaluate.findViewById(R.id.bt_evaluate_commit).isShown());
		// The evaluation screen shows the same driver figures as Home's panel: 126 orders and 0
		// for the good count.
		assertEquals("王师傅 首都出租汽车公司 京B·T1001 126 0", text(evaluate, R.id.tv_evaluate_name) + " " + text(evaluate, R.id.tv_evaluate_company)
				+ " " + text(evaluate, R.id.tv_evaluate_car_number) + " " + text(evaluate, R.id.tv_evaluate_order_number) + " "
				+ text(evaluate, R.id.tv_evaluate_good_value));
		((TextView) evaluate.findViewById(R.id.et_good_content)).setText("很准时");
		evaluate.findViewById(R.id.bt_evaluate_commit).performClick();
		handBack(evaluate);
		// A good review is sent as 3 along with the typed text.
		assertEquals("3 很准时", order.get("evaluation") + " " + order.get("evaluationText"));
		assertNormalHome();

		order = ride();
		home.findViewById(R.id.bt_home_dirver_nocame).performClick();
		EvaluateDirverActivity bad = next(EvaluateDirverActivity.class);
		idleUntil(() -> bad.findViewById(R.id.bt_evaluate_commit).isShown());
		bad.findViewById(R.id.bt_bad_evaluate).performClick();
		// A bad review is sent as 2 with the text of the third reason, and it also raises the
		// taxi's complaint count on the server to "1".
		bad.findViewById(R.id.tv_evaluate_dirver03).performClick();
		bad.findViewById(R.id.bt_evaluate_commit).performClick();
		handBack(bad);
		assertEquals("2 不是正规出租车", order.get("evaluation") + " " + order.get("evaluationText"));
		assertEquals("1", ApiServer.taxis().get(0).get("complain"));
		assertNormalHome();
	}

	@Test
	public void evaluationFromAnOrderAnswers3AndUnknownDriverHidesTheForm() throws Exception {
		Map<String, Object> order = ride();
		// as My orders opens it: no go-home flag; a bad evaluation with no reason picked sends the first one
		Intent intent = new Intent(home, EvaluateDirverActivity.class).putExtra("taxi_uid", "860000000000001").putExtra("subid", (int) order.get("id"));
		EvaluateDirverActivity evaluate = Robolectric.buildActivity(EvaluateDirverActivity.class, intent).setup().get();
		idleUntil(() -> evaluate.findViewById(R.id.bt_evaluate_commit).isShown());
		assertFalse(evaluate.findViewById(R.id.bt_no_evaluate).isShown());
		evaluate.findViewById(R.id.bt_bad_evaluate).performClick();
		evaluate.findViewById(R.id.bt_evaluate_commit).performClick();
		idleUntil(evaluate::isFinishing);
		// Opened this way, a commit finishes with result code 3.
		assertEquals(3, shadowOf(evaluate).getResultCode());
		// With no reason picked, the bad review carries the first reason's text.
		assertEquals("2 司机没来接我", order.get("evaluation") + " " + order.get("evaluationText"));

		// Reuses the intent with an imei the server has no driver for; the screen shows the
		// failure toast and keeps the form hidden.
		EvaluateDirverActivity unknown = Robolectric.buildActivity(EvaluateDirverActivity.class, intent.putExtra("taxi_uid", "0")).setup().get();
		idleUntil(() -> "抱歉，司机资料获取失败，请到我的订单评价".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(unknown.findViewById(R.id.bt_evaluate_commit).isShown());
	}

	@Test
	public void orderToATaxiThatTakesNoOrdersIsRefused() throws Exception {
		// Taps markers in order until the popup shows the wanted plate. That marker's taxi does
		// not take orders.
		for (int i = 0; !text(R.id.text_taxi_carid).equals("京B·T1003"); i++) {
			markers().onTap(i);
		}
		// The popup's order button starts the voice order for that taxi, so the server records its
		// imei.
		TakingCarActivity taking = start(R.id.button_taxi_order, TakingCarActivity.class);
		record(taking, 5000);
		send(taking, "13912345678");
		idleUntil(() -> "司机拒绝拉您 ".equals(ShadowToast.getTextOfLatestToast()));
		// The server stores the refused order with the chosen taxi's imei and the state "refused".
		assertEquals("860000000000003 refused", ApiServer.orders().get(0).get("imei") + " " + ApiServer.orders().get(0).get("state"));
		// back to recording
		assertTrue(taking.findViewById(R.id.bt_now_take_car_record).isShown());
		// After a refusal the screen stays open and shows the record button again, so the next try
		// needs no new screen.
		assertFalse(taking.isFinishing());
		// a failed order is a failure, not the earlier order's answer
		ApiServer.fail("subscribe");
		record(taking, 5000);
		send(taking, "13912345678");
		idleUntil(() -> "请求失败 请重试".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void recordingAndPhoneChecksStopTheOrder() throws Exception {
		TakingCarActivity taking = start(R.id.bt_home_take_car, TakingCarActivity.class);
		send(taking, "13912345678");
		// Sending before any recording exists is stopped locally.
		assertEquals("您还没有录音", ShadowToast.getTextOfLatestToast());
		// the recorder cannot start (no files folder): no recording is announced
		new File(RecoderUtils.FILE_PATH).delete();
		View record = taking.findViewById(R.id.bt_now_take_car_record);
		record.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		assertEquals("", text(taking, R.id.now_take_car_prompt));
		record.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		assertEquals("录音失败 请重录", ShadowToast.getTextOfLatestToast());
		record(taking, 999);
		assertEquals("亲 录音太短 请重新录", ShadowToast.getTextOfLatestToast());
		// Each case is the byte size of the recording, the typed phone, and the toast expected.
		// 999, 2999 and 45001 bytes are rejected and 5000 is accepted. The phone must be present,
		// have 11 digits, and pass the app's mobile-number check.
		String[][] cases = { { "2999", "13912345678", "亲 录音太短 请重新录" }, { "45001", "13912345678", "亲 录音太长 请重新录" },
				{ "5000", "", "请输入手机号码" }, { "5000", "1391234567", "您输入的手机号码不是11位" }, { "5000", "23912345678", "您输入的不是手机号码" } };
		for (String[] c : cases) {
			record(taking, Integer.parseInt(c[0]));
			send(taking, c[1]);
			assertEquals(c[0] + " " + c[1], c[2], ShadowToast.getTextOfLatestToast());
		}
		// Drains pending work so that an order sent in error would already be on the server before
		// the emptiness check.
		idleUntil(() -> true);
		assertTrue(ApiServer.orders().isEmpty());

		// held past the one-minute limit: too big; the next recording is taken again
		View button = taking.findViewById(R.id.bt_now_take_car_record);
		button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		// Advancing the main looper clock by 60 seconds while the button is held runs past the
		// recording limit.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
		button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		assertEquals("录音文件太大，请重新录音", ShadowToast.getTextOfLatestToast());
		record(taking, 5000);
		// The start toast shows again, so recording works after the oversize case.
		assertEquals("开始录音，最长不超过1分钟", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aFailedPollIsTriedAgainAfterThePause() throws Exception {
		// Polls fail until the failure is cleared.
		ApiServer.fail("Polling");
		TakingCarActivity taking = start(R.id.bt_home_take_car, TakingCarActivity.class);
		record(taking, 5000);
		send(taking, "13912345678");
		idleUntil(() -> text(taking, R.id.now_take_car_prompt).equals("已发送等待司机回应"));
		// A real-time pause, because polling runs off the main looper; it lets at least one poll
		// fail before the failure is cleared.
		Thread.sleep(1500);
		ApiServer.fail(null);
		handBack(taking);
		// The driver arriving on Home shows that a later poll was sent and succeeded.
		assertEquals("王师傅", text(R.id.tv_home_dirver_name));
	}

	@Test
	public void cancelWhileWaitingAndNoDriverCancelTheOrder() throws Exception {
		for (Map<String, Object> taxi : ApiServer.taxis()) {
			// With every taxi's "wrok" set to "0", nobody answers, and the order waits.
			taxi.put("wrok", "0");
		}
		TakingCarActivity taking = start(R.id.bt_home_take_car, TakingCarActivity.class);
		record(taking, 5000);
		send(taking, "13912345678");
		idleUntil(() -> text(taking, R.id.now_take_car_prompt).equals("已发送等待司机回应"));
		// Back while waiting opens a confirm dialog; its OK button cancels the order on the server
		// and closes the screen.
		taking.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		ShadowDialog.getLatestDialog().findViewById(R.id.bt_waiting_ok).performClick();
		idleUntil(taking::isFinishing);
		assertEquals("订单取消成功", ShadowToast.getTextOfLatestToast());
		assertEquals("cancelled", ApiServer.orders().get(0).get("state"));

		// nobody answers within the countdown: the order is cancelled; "try again" sends a new one
		TakingCarActivity again = start(R.id.bt_home_take_car, TakingCarActivity.class);
		record(again, 5000);
		send(again, "13912345678");
		// Waits for the second order and the waiting prompt before the countdown is advanced.
		idleUntil(() -> ApiServer.orders().size() == 2 && text(again, R.id.now_take_car_prompt).equals("已发送等待司机回应"));
		// 101 seconds on the main looper clock runs out the answer countdown.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(101));
		idleUntil(() -> "cancelled".equals(ApiServer.orders().get(1).get("state")));
		assertEquals("很稀罕，没有司机响应", text(again, R.id.now_take_car_prompt));
		// Lets the first taxi answer again, so "send again" makes a third order that it takes.
		ApiServer.taxis().get(0).put("wrok", "1");
		again.findViewById(R.id.bt_now_take_car_send_again).performClick();
		handBack(again);
		assertEquals("860000000000001", ApiServer.orders().get(2).get("taxi"));
		assertEquals("王师傅", text(R.id.tv_home_dirver_name));
	}

	@Test
	public void ridePanelShowsDistanceAndArrivalBands() {
		home.findViewById(R.id.bt_home_take_car).performClick();
		// Only the intent is needed here; results are fed to Home directly instead of through
		// TakingCarActivity.
		started = shadowOf(home).getNextStartedActivityForResult().intent;
		// metres -> distance text, arrival on the driver's arrival, arrival after each position poll
		String[][] bands = { { "999", "999米", "5分钟到达", "到达5分钟" }, { "1000", "1.0公里", "5分钟到达", "到达5分钟" },
				{ "2000", "2.0公里", "10分钟到达", "到达10分钟" }, { "5000", "5.0公里", "10分钟到达", "到达10分钟" },
				{ "5001", "5.0公里", "20分钟到达", "到达20分钟" }, { "10000", "10.0公里", "20分钟到达", "到达20分钟" },
				{ "10001", "10.0公里", "30分钟到达", "30分钟以上" } };
		for (String[] band : bands) {
			// the driver due north of the passenger, that many metres away
			String lat = String.format("%.8f", 39.9087 + Integer.parseInt(band[0]) / (6371000 * Math.PI / 180));
			ApiServer.taxis().get(0).put("lat", lat);
			ApiServer.taxis().get(0).put("lng", "116.3975");
			TakingDirverInfo driver = new TakingDirverInfo();
			driver.setUsername("王师傅");
			// The "null" strings show how the panel treats missing values; the final assert
			// expects an empty company, "0单" orders and "无" for the good count.
			driver.setCompany("null");
			driver.setCarid("京B·T1001");
			driver.setSubscribeNum("null");
			driver.setComplain("null");
			driver.setDistance(band[0]);
			driver.setImei("860000000000001");
			driver.setSubid(1);
			driver.setLat(Double.parseDouble(lat));
			driver.setLng(116.3975);
			Intent data = new Intent();
			data.putExtra("dirverInfo", driver);
			// Hands Home a driver result as TakingCarActivity would, with the DIRVER_ORDER code.
			shadowOf(home).receiveResult(started, TakingCarActivity.DIRVER_ORDER, data);
			assertEquals(band[0], "大约距离" + band[1] + " 预计" + band[2], text(R.id.tv_home_dirver_distance) + " " + text(R.id.tv_home_dirver_minute));
			// The poll recomputes from the server taxi's position, which the loop placed the same
			// distance away, so its band matches the arrival's band.
			idleUntil(() -> text(R.id.tv_home_dirver_minute).equals("预计" + band[3]));
			assertEquals(band[0], "大约距离" + band[1], text(R.id.tv_home_dirver_distance));
		}
		assertEquals(" 京B·T1001 0单 无", text(R.id.tv_home_dirver_company) + " " + text(R.id.tv_home_dirver_number) + " "
				+ text(R.id.tv_dirver_order_number) + " " + text(R.id.tv_dirver_good_number));
	}

	/** A voice order from Home's "take car" button, its driver handed back to Home; the server's order. */
	private Map<String, Object> ride() throws Exception {
		TakingCarActivity taking = start(R.id.bt_home_take_car, TakingCarActivity.class);
		record(taking, 5000);
		send(taking, "13912345678");
		handBack(taking);
		return ApiServer.orders().get(ApiServer.orders().size() - 1);
	}

	/** Holds the record button while the "microphone" writes size bytes into RecoderUtils' file. */
	private static byte[] record(TakingCarActivity taking, int size) throws Exception {
		new File(RecoderUtils.FILE_PATH).mkdirs();
		View button = taking.findViewById(R.id.bt_now_take_car_record);
		button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		byte[] voice = new byte[size];
		for (int i = 0; i < size; i++) {
			voice[i] = (byte) (i * 7);
		}
		Files.write(new File(RecoderUtils.FILE_PATH, RecoderUtils.FILE_NAME).toPath(), voice);
		button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		return voice;
	}

	/**
	 * Types the phone and presses send; every check on the phone and the recording happens after
	 * the click.
	 */
	private static void send(TakingCarActivity taking, String phone) {
		((TextView) taking.findViewById(R.id.et_phone_again_ok_taking_car)).setText(phone);
		taking.findViewById(R.id.bt_now_take_car_send).performClick();
	}

	/** Clicks a view of Home and runs the screen Home starts for a result. */
	private <T extends Activity> T start(int button, Class<T> screen) {
		home.findViewById(button).performClick();
		return next(screen);
	}

	/**
	 * Clears started first so a stale intent can never satisfy the wait. The intent it keeps is
	 * what handBack later delivers the result against.
	 */
	private <T extends Activity> T next(Class<T> screen) {
		started = null;
		idleUntil(() -> {
			// plain startActivity calls (the dialer) are listed too, without a request code
			IntentForResult next = shadowOf(home).getNextStartedActivityForResult();
			// Entries with a negative request code come from plain startActivity calls and are
			// skipped.
			started = next != null && next.requestCode >= 0 ? next.intent : null;
			return started != null;
		});
		assertEquals(screen.getName(), started.getComponent().getClassName());
		return Robolectric.buildActivity(screen, started).setup().get();
	}

	/** Waits until the screen finishes and hands its result to Home. */
	private void handBack(Activity screen) {
		idleUntil(screen::isFinishing);
		shadowOf(home).receiveResult(started, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
	}

	private void assertNormalHome() {
		// Normal Home: buttons back, driver panel hidden, no route, and then the full fleet of
		// markers reloaded.
		assertTrue(shown(R.id.rl_home_button) && !shown(R.id.rl_home_taking_car_dirver_info) && route() == null);
		idleUntil(() -> markerCount() == ApiServer.taxis().size());
	}

	/**
	 * Returns null until the first overlay is the itemized marker layer, so callers can poll it
	 * while Home is still loading.
	 */
	private ItemizedOverlay markers() {
		List<Overlay> overlays = map.getOverlays();
		return overlays.isEmpty() || !(overlays.get(0) instanceof ItemizedOverlay) ? null : (ItemizedOverlay) overlays.get(0);
	}

	/** Markers on the map, as the app's layer counts them. */
	private int markerCount() {
		return markers() == null ? 0 : markers().size();
	}

	/**
	 * Returns the first route layer, or null when no ride is drawn.
	 */
	private RouteOverlay route() {
		for (Overlay overlay : map.getOverlays()) {
			if (overlay instanceof RouteOverlay) {
				return (RouteOverlay) overlay;
			}
		}
		return null;
	}

	private boolean shown(int id) {
		return home.findViewById(id).getVisibility() == View.VISIBLE;
	}

	private String text(int id) {
		return text(home, id);
	}

	private static String text(Activity activity, int id) {
		TextView view = activity.findViewById(id);
		// An absent view reads as an empty string, so polls on screens that are not fully built do
		// not throw.
		return view == null ? "" : view.getText().toString();
	}
}
