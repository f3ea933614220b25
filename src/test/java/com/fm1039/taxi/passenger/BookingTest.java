/*
 * Drives the book-for-later flow and the start and destination pickers under Robolectric against
 * the in-process ApiServer. Each test resets the server, adds one account and stores its plain
 * credentials in the "config" preferences, so HomeActivity logs in by itself. The helpers chain
 * together: bookingFromHome opens Home (optionally with a stub location), presses its booking
 * button and builds the form from the intent Home started. filledForm fills that form so it passes
 * every check, and waitingForDriver submits it with every taxi marked idle. Tests then submit,
 * wait with TestSupport.idleUntil, and assert on stored orders, toasts, view visibility and
 * activities started for a result.
 */
package com.fm1039.taxi.passenger;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.fm1039.taxi.passenger.activity.BookingCarActivity;
import com.fm1039.taxi.passenger.activity.BookingCarOkActivity;
import com.fm1039.taxi.passenger.activity.FromAddressActiviy;
import com.fm1039.taxi.passenger.activity.HomeActivity;
import com.fm1039.taxi.passenger.activity.ToAddressActivity;
import com.fm1039.taxi.passenger.dao.EndAddressDao;
import com.fm1039.taxi.passenger.dao.StartAddressDao;
import com.fm1039.taxi.passenger.utils.Security;
import com.fm1039.taxi.passenger.utils.TimeUtils;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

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

/** Book a car for later from Home, and the start / destination pickers. */
@RunWith(RobolectricTestRunner.class)
public class BookingTest {

	/**
	 * Compared against the start address of sent orders, against the nowPositionAdd extra Home
	 * passes on, and against the first start-history entry.
	 */
	private static final String HERE = "北京市东长安街"; // what the map search names the stub location

	/**
	 * The server keeps the md5 of the password while the preferences hold the plain one. The
	 * server-side mobile is what bookingFromHome waits to see copied into preferences as its sign
	 * that auto-login finished. commit() writes synchronously, so Home reads the account as soon
	 * as it is created.
	 */
	@Before
	public void setUp() {
		TestSupport.freshServer();
		ApiServer.users().add(new HashMap<>(Map.of("username", "lilei", "password", Security.md5("pw123"), "mobile", "13800000009")));
		RuntimeEnvironment.getApplication().getSharedPreferences("config", Context.MODE_PRIVATE).edit()
				.putString("username", "lilei").putString("password", "pw123").commit();
	}

	@After
	public void tearDown() {
		// System properties live for the whole JVM, so this keeps a located test from handing
		// coordinates to the next one; checksShowTheirMessages needs them absent.
		System.clearProperty("stub.location");
	}

	/**
	 * Happy path: the form becomes one order on the server, the driver-accepted screen opens for a
	 * result, and leaving that screen as a no-show closes both screens.
	 */
	@Test
	public void bookingReachesServerAndShowsDriver() {
		BookingCarActivity booking = filledForm();
		// filledForm picked rows 1, 8 and 3 of the day, hour and minute lists, and the buttons
		// show them as 明天, 08点 and 30分. So minute row 3 stands for 30.
		assertEquals("明天 08点 30分", text(booking, R.id.bt_booking_car_day) + " " + text(booking, R.id.bt_booking_car_hour) + " "
				+ text(booking, R.id.bt_booking_car_minute));
		booking.findViewById(R.id.bt_booking_car_submit).performClick();
		// The server's answer arrives asynchronously; a started activity means the order was
		// stored and a driver was matched.
		TestSupport.idleUntil(() -> shadowOf(booking).peekNextStartedActivityForResult() != null);

		Map<String, Object> order = ApiServer.orders().get(0);
		// Type "3" is the value a booking carries, subscribetime is the picked time as the form
		// sends it, and taxi is the first taxi, the one the server's rule gave the booking to.
		assertEquals(List.of("lilei", "3", "mt08:30", HERE, "北京市 北京站", "13912345678", "860000000000001"), List.of(order.get("user"),
				order.get("type"), order.get("subscribetime"), order.get("starttxt"), order.get("txt"), order.get("phone"), order.get("taxi")));
		IntentForResult shown = shadowOf(booking).getNextStartedActivityForResult();
		// The accepted screen is started under request code 3. receiveResult below reuses the same
		// intent, so the result comes back under that code.
		assertEquals(3, shown.requestCode);
		BookingCarOkActivity ok = Robolectric.buildActivity(BookingCarOkActivity.class, shown.intent).setup().get();
		assertEquals("王师傅 首都出租汽车公司 京B·T1001 126单 0次", text(ok, R.id.tv_dirver_booking_accept_name) + " "
				+ text(ok, R.id.tv_dirver_booking_accept_company) + " " + text(ok, R.id.tv_dirver_booking_accept_car_number) + " "
				+ text(ok, R.id.tv_dirver_booking_accept_order_number) + " " + text(ok, R.id.tv_dirver_booking_accept_good_value));
		ok.findViewById(R.id.bt_dirver_booking_accept_call_phone).performClick();
		Intent dial = shadowOf(ok).getNextStartedActivity();
		// ACTION_DIAL with a tel: URI opens the dialer on the driver's number without placing the
		// call.
		assertEquals(Intent.ACTION_DIAL + " tel:13800000001", dial.getAction() + " " + dial.getData());
		ok.findViewById(R.id.bt_dirver_booking_waiting_no_came).performClick(); // the driver didn't come: both screens close
		assertTrue(ok.isFinishing());
		// Robolectric does not pass results between activities by itself, so the accepted screen's
		// result code and intent are handed back by hand. The form finishing shows that it reacts
		// to that result.
		shadowOf(booking).receiveResult(shown.intent, shadowOf(ok).getResultCode(), shadowOf(ok).getResultIntent());
		assertTrue(booking.isFinishing());
	}

	/**
	 * A refused booking shows its toast and brings the form back (time and address sections
	 * visible, countdown hidden), and no accepted screen starts.
	 */
	@Test
	public void refusedOrderShowsRefusalAndFormAgain() throws Exception {
		BookingCarActivity booking = filledForm();
		booking.findViewById(R.id.bt_booking_car_submit).performClick();
		// A booking names no taxi, so the rule would hand it to the nearest working one. Before the first
		// poll (it starts only when the answer reaches the main looper) the stored order is made to name
		// taxi 3, which takes no orders: the rule refuses it.
		long end = System.currentTimeMillis() + 10000;
		// This loop sleeps in real time and never idles the main looper, so the first poll cannot
		// start while the test edits the order. The 10-second bound stops a missing order from
		// hanging the test; get(0) below then fails.
		while (ApiServer.orders().isEmpty() && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		ApiServer.orders().get(0).put("imei", "860000000000003");
		// Both conditions are needed, because the refused state can be stored before the main
		// looper has put the form back on screen.
		TestSupport.idleUntil(() -> "refused".equals(ApiServer.orders().get(0).get("state"))
				&& booking.findViewById(R.id.rl_booking_car_time).getVisibility() == View.VISIBLE);
		// The toast text is matched exactly, including its trailing space.
		assertEquals("司机拒绝拉您 ", ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, booking.findViewById(R.id.rl_booking_car_address).getVisibility());
		assertEquals(View.GONE, booking.findViewById(R.id.rl_booking_car_surplus_time_prompt).getVisibility());
		// peek only looks and consumes nothing; null means the accepted screen never started.
		assertNull(shadowOf(booking).peekNextStartedActivityForResult());
	}

	@Test
	public void backWhileWaitingCancelsOrderOnServer() {
		BookingCarActivity booking = waitingForDriver();
		booking.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertFalse(booking.isFinishing());
		Dialog dialog = ShadowDialog.getLatestDialog();
		dialog.findViewById(R.id.bt_waiting_ok).performClick();
		TestSupport.idleUntil(booking::isFinishing);
		assertEquals("cancelled", ApiServer.orders().get(0).get("state"));
		assertEquals("订单取消成功", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void noDriverCancelsThenSendAgainBooksAgain() {
		BookingCarActivity booking = waitingForDriver();
		// idleFor advances the main looper's fake clock, so every delayed countdown message runs
		// without waiting in real time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(102)); // the 101 s countdown runs out
		TestSupport.idleUntil(() -> "cancelled".equals(ApiServer.orders().get(0).get("state")));
		assertEquals("很稀罕，没有司机响应", text(booking, R.id.tv_booking_car_prompt));
		View again = booking.findViewById(R.id.bt_booking_car_send_again);
		assertEquals(View.VISIBLE, again.getVisibility());
		// Marking the first taxi as working again lets the second booking reach it, which the taxi
		// value checked below confirms.
		ApiServer.taxis().get(0).put("wrok", "1");
		again.performClick();
		TestSupport.idleUntil(() -> shadowOf(booking).peekNextStartedActivityForResult() != null);
		Map<String, Object> second = ApiServer.orders().get(1);
		assertEquals(List.of("mt08:30", HERE, "北京市 北京站", "860000000000001"),
				List.of(second.get("subscribetime"), second.get("starttxt"), second.get("txt"), second.get("taxi")));
	}

	@Test
	public void startPickerReturnsPickAndKeepsHistoryOnce() {
		BookingCarActivity booking = bookingFromHome(true);
		booking.findViewById(R.id.actv_start_address).performClick();
		IntentForResult request = shadowOf(booking).getNextStartedActivityForResult();
		Activity from = Robolectric.buildActivity(FromAddressActiviy.class, request.intent).setup().get();
		ListView list = from.findViewById(R.id.lv_booking_car_from);
		// The history assertion right after this relies only on a down event on the field.
		touch(from.findViewById(R.id.et_from_address));
		assertEquals(List.of(HERE), items(list)); // the current position, stored when the form opened
		type(from, R.id.et_from_address, "王府井");
		// Search results arrive asynchronously, so the test waits for the list to show exactly the
		// one match.
		TestSupport.idleUntil(() -> items(list).equals(List.of("北京市 王府井步行街")));
		// Row 0 is the only search result; picking it ends the picker with the address as its
		// result.
		list.performItemClick(null, 0, 0);
		assertTrue(from.isFinishing());
		for (int i = 0; i < 2; i++) { // picked twice: stored once
			shadowOf(booking).receiveResult(request.intent, shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
		}
		assertEquals("北京市 王府井步行街", text(booking, R.id.actv_start_address));
		StartAddressDao history = new StartAddressDao(booking);
		// 2 entries: the current position stored when the form opened, plus the pick. The second
		// delivery of the same pick added nothing.
		assertEquals(2, history.findAll().size());

		booking.findViewById(R.id.actv_start_address).performClick();
		Activity again = Robolectric.buildActivity(FromAddressActiviy.class,
				shadowOf(booking).getNextStartedActivityForResult().intent).setup().get();
		ListView list2 = again.findViewById(R.id.lv_booking_car_from);
		touch(again.findViewById(R.id.et_from_address));
		// Order of the stored history: the current position first, then the pick.
		assertEquals(List.of(HERE, "北京市 王府井步行街"), items(list2));
		again.findViewById(R.id.bt_clear_history_from).performClick();
		assertEquals(0, history.findAll().size());
		// Clearing empties both the stored table and the list on screen.
		assertEquals(0, list2.getAdapter().getCount());
	}

	@Test
	public void destinationPickerReturnsPickAndKeepsHistoryOnce() {
		BookingCarActivity booking = bookingFromHome(true);
		booking.findViewById(R.id.actv_end_address).performClick();
		IntentForResult request = shadowOf(booking).getNextStartedActivityForResult();
		Activity to = Robolectric.buildActivity(ToAddressActivity.class, request.intent).setup().get();
		ListView list = to.findViewById(R.id.lv_booking_car_to);
		// No touch first: setting the text alone starts the search.
		type(to, R.id.et_to_address, "北京站");
		TestSupport.idleUntil(() -> items(list).equals(List.of("北京市 北京站")));
		list.performItemClick(null, 0, 0);
		for (int i = 0; i < 2; i++) {
			shadowOf(booking).receiveResult(request.intent, shadowOf(to).getResultCode(), shadowOf(to).getResultIntent());
		}
		assertEquals("北京市 北京站", text(booking, R.id.actv_end_address));
		EndAddressDao history = new EndAddressDao(booking);
		assertEquals(1, history.findAll().size());

		booking.findViewById(R.id.actv_end_address).performClick();
		Activity again = Robolectric.buildActivity(ToAddressActivity.class,
				shadowOf(booking).getNextStartedActivityForResult().intent).setup().get();
		ListView list2 = again.findViewById(R.id.lv_booking_car_to);
		touch(again.findViewById(R.id.et_to_address));
		assertEquals(List.of("北京市 北京站"), items(list2));
		again.findViewById(R.id.bt_clear_history_to).performClick();
		assertEquals(0, history.findAll().size());
	}

	/** The form's own checks, in the order the code makes them; none of them sends anything. */
	@Test
	public void checksShowTheirMessages() {
		BookingCarActivity booking = bookingFromHome(false); // no location: no current address to start from
		assertEquals("出发地为空", submit(booking));
		booking.findViewById(R.id.actv_start_address).performClick();
		// An empty from_add does not count as a start address; the next submit still reports it
		// missing.
		shadowOf(booking).receiveResult(shadowOf(booking).getNextStartedActivityForResult().intent, 0, new Intent().putExtra("from_add", ""));
		assertEquals("出发地为空", submit(booking)); // an empty pick puts the placeholder back
		booking.findViewById(R.id.actv_start_address).performClick();
		shadowOf(booking).receiveResult(shadowOf(booking).getNextStartedActivityForResult().intent, 0,
				new Intent().putExtra("from_add", "北京市 天安门广场"));
		assertEquals("目的地为空", submit(booking));
		destination(booking, "北京市 天安门广场");
		assertEquals("出发地和目的地相同", submit(booking));
		destination(booking, "北京市 北京站");
		pick(booking, R.id.bt_booking_car_hour, 0); // 今天 00点: never an hour ahead
		pick(booking, R.id.bt_booking_car_minute, 0);
		assertEquals("只能预约1小时以后用车", submit(booking));
		pick(booking, R.id.bt_booking_car_day, 1); // 明天 08点
		pick(booking, R.id.bt_booking_car_hour, 8);
		// The phone checks run in order: empty, then a length other than 11 digits, then the
		// number's form. 23912345678 has 11 digits but is refused, while 13912345678 passes in
		// filledForm.
		type(booking, R.id.et_phone_again_ok_booking_car, "");
		assertEquals("请输入手机号码", submit(booking));
		type(booking, R.id.et_phone_again_ok_booking_car, "1391234567");
		assertEquals("您输入的手机号码不是11位", submit(booking));
		type(booking, R.id.et_phone_again_ok_booking_car, "23912345678");
		assertEquals("您输入的不是手机号码", submit(booking));
		// Runs anything still queued, so a request sent by mistake would reach the server before
		// the emptiness check.
		TestSupport.idleUntil(() -> true);
		assertTrue(ApiServer.orders().isEmpty());
	}

	@Test
	public void afterElevenAtNightTheDefaultTimeIsMidnightTomorrow() {
		TimeZone zone = TimeZone.getDefault();
		// 23:30 is 1410 minutes; subtract the current UTC minute of the day and wrap into 0..1439.
		// For example, at 10:00 UTC (600) the result is (1410 - 600 + 1440) % 1440 = 810.
		long offset = (23 * 60 + 30 - System.currentTimeMillis() / 60000 % 1440 + 1440) % 1440; // a zone where it is 23:30 now
		// Offsets over 12 hours are taken as negative: 810 becomes -630 minutes (UTC-10:30), which
		// still puts 10:00 UTC at 23:30 local. The result is multiplied by 60000 to get the
		// milliseconds SimpleTimeZone expects.
		TimeZone.setDefault(new SimpleTimeZone((int) (offset > 720 ? offset - 1440 : offset) * 60000, "late"));
		try {
			BookingCarActivity booking = Robolectric.buildActivity(BookingCarActivity.class).setup().get();
			assertEquals("明天 00点", text(booking, R.id.bt_booking_car_day) + " " + text(booking, R.id.bt_booking_car_hour));
		} finally {
			// The default zone is JVM-wide, so it is restored even when the assertion fails.
			TimeZone.setDefault(zone);
		}
	}

	/** compareTime: {whole hours, remaining minutes} from now to the "yyyy-MM-dd HH:mm:ss" text the form builds. */
	@Test
	public void timeUtilsCountsHoursAndMinutesAhead() {
		// 70.5 minutes ahead gives 1 whole hour and 10 minutes. The extra half minute keeps the
		// count from dropping one minute short as time passes between formatting and comparing.
		assertArrayEquals(new int[] { 1, 10 }, TimeUtils.compareTime(fromNow(70.5)));
		assertArrayEquals(new int[] { 0, 55 }, TimeUtils.compareTime(fromNow(55.5)));
		assertArrayEquals(new int[] { 0, -30 }, TimeUtils.compareTime(fromNow(-30.5))); // past: below the hour too
		// the form's day + 1 past the month's end, hour 24 and second 60 roll over
		assertArrayEquals(TimeUtils.compareTime("2013-06-02 00:11:00"), TimeUtils.compareTime("2013-05-32 24:10:60"));
	}

	// ---- the way there ----

	/** Home with an account (and the stub location when asked), its booking button, the form it opens. */
	private static BookingCarActivity bookingFromHome(boolean located) {
		if (located) {
			// Stays set until tearDown. Without it Home finds no address and the extra is null, as
			// asserted below.
			System.setProperty("stub.location", "39.9087,116.3975");
		}
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		// auto-login done (it stores the account's mobile); the first fix and its address come with it
		TestSupport.idleUntil(() -> "13800000009".equals(home.getSharedPreferences("config", Context.MODE_PRIVATE).getString("mobile", null)));
		home.findViewById(R.id.bt_home_booking_car).performClick();
		Intent intent = shadowOf(home).getNextStartedActivity();
		// Cleared so a later look at started activities does not return this intent again.
		shadowOf(home).clearNextStartedActivities();
		assertEquals(located ? HERE : null, intent.getStringExtra("nowPositionAdd"));
		// The form is built from Home's own intent, so it receives nowPositionAdd exactly as Home
		// sent it.
		return Robolectric.buildActivity(BookingCarActivity.class, intent).setup().get();
	}

	/** A form that passes every check: 明天 08:30 (an hour ahead whatever the clock says), from here to 北京站, a phone number. */
	private static BookingCarActivity filledForm() {
		BookingCarActivity booking = bookingFromHome(true);
		pick(booking, R.id.bt_booking_car_day, 1);
		pick(booking, R.id.bt_booking_car_hour, 8);
		pick(booking, R.id.bt_booking_car_minute, 3);
		destination(booking, "北京市 北京站");
		type(booking, R.id.et_phone_again_ok_booking_car, "13912345678");
		return booking;
	}

	/** A sent booking that no taxi takes: the countdown runs, "send again" is hidden. */
	private static BookingCarActivity waitingForDriver() {
		BookingCarActivity booking = filledForm();
		// With every taxi idle, the server finds no taxi to take the booking and the form stays in
		// its waiting state.
		for (Map<String, Object> taxi : ApiServer.taxis()) {
			taxi.put("wrok", "0");
		}
		booking.findViewById(R.id.bt_booking_car_submit).performClick();
		// The prompt text is the sign that the order was sent and the wait began.
		TestSupport.idleUntil(() -> "已发送等待司机回应".equals(text(booking, R.id.tv_booking_car_prompt)));
		assertEquals(View.VISIBLE, booking.findViewById(R.id.rl_booking_car_surplus_time_prompt).getVisibility());
		return booking;
	}

	/** Opens a time picker and taps its row. */
	private static void pick(BookingCarActivity booking, int button, int row) {
		// The time picker is a PopupWindow. The test waits for rows before clicking and waits for
		// the popup to close afterwards, so the next pick finds its own popup as the latest one.
		booking.findViewById(button).performClick();
		ListView list = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.lv_drop_down_box);
		TestSupport.idleUntil(() -> list.getChildCount() > 0); // rows drawn by the day / hour adapter
		list.performItemClick(null, row, row);
		TestSupport.idleUntil(() -> !shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
	}

	/** The destination picker, opened from the form, hands the address back. */
	private static void destination(BookingCarActivity booking, String address) {
		booking.findViewById(R.id.actv_end_address).performClick();
		shadowOf(booking).receiveResult(shadowOf(booking).getNextStartedActivityForResult().intent, 1, new Intent().putExtra("to_add", address));
		// Cleared so the next getNextStartedActivityForResult in a test sees its own request, not
		// this picker's.
		shadowOf(booking).clearNextStartedActivities();
	}

	private static String submit(BookingCarActivity booking) {
		// The reset comes first, so a null return means the click showed no toast and an older
		// message cannot pass for a new one.
		ShadowToast.reset();
		booking.findViewById(R.id.bt_booking_car_submit).performClick();
		return ShadowToast.getTextOfLatestToast();
	}

	private static String fromNow(double minutes) {
		// Uses the same pattern and default zone as the form's text. The cast to long drops any
		// part below a millisecond.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() + (long) (minutes * 60000)));
	}

	private static void touch(View view) {
		long now = SystemClock.uptimeMillis();
		// Only a down event at (1,1) is sent; no up event follows.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
	}

	/**
	 * Returns an empty list while no adapter is set, so idleUntil comparisons can run before the
	 * first load. Items are cast to String, since these lists hold address text.
	 */
	private static List<String> items(ListView list) {
		List<String> items = new ArrayList<>();
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			items.add((String) adapter.getItem(i));
		}
		return items;
	}

	private static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
