/*
 * Robolectric tests that click the real account screens and type into their EditTexts. Each then
 * checks three places: the "config" SharedPreferences, the ApiServer user list, and whether
 * Api.log accepts the credentials. setUp resets the server and seeds two users. open chains
 * screens by building the activity from the Intent the previous one started, so a flow spans
 * several activities. Screens that call the server are followed by TestSupport.idleUntil with a
 * visible condition, such as finishing or a toast text; checks made before any request are
 * asserted at once.
 */
package com.fm1039.taxi.passenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;

import com.fm1039.taxi.passenger.activity.DirectUseActivity;
import com.fm1039.taxi.passenger.activity.HomeActivity;
import com.fm1039.taxi.passenger.activity.LoginActivity;
import com.fm1039.taxi.passenger.activity.LoginBeforeActivity;
import com.fm1039.taxi.passenger.activity.ModifyUserInfo;
import com.fm1039.taxi.passenger.activity.ModifyUserPhoneActivity;
import com.fm1039.taxi.passenger.activity.MoreActivity;
import com.fm1039.taxi.passenger.activity.RegistActivity;
import com.fm1039.taxi.passenger.utils.Api;
import com.fm1039.taxi.passenger.utils.Security;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import apiserver.ApiServer;

/** The login gate, log in, register, direct use, update user info and refresh login. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

	@Before
	public void setUp() {
		TestSupport.freshServer();
		// The stored password is md5 of the plain one, because toMD5 sends md5(username +
		// md5(password)). The server can only rebuild that from md5(password). Map.of is wrapped
		// in a HashMap because Map.of is immutable, while the rename and phone tests change these
		// entries.
		ApiServer.users().add(new HashMap<>(Map.of("username", "lilei", "password", Security.md5("pw123"), "mobile", "13800000001")));
		ApiServer.users().add(new HashMap<>(Map.of("username", "hanmei", "password", Security.md5("pw456"), "mobile", "13800000002")));
	}

	@Test
	public void homeNotLoggedInOpensGateThenLogin() {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		// Nothing is in prefs, so this button leads to the login gate instead of the More screen.
		Activity gate = open(home, R.id.bt_home_more);
		LoginActivity login = (LoginActivity) open(gate, R.id.bt_have_user_login);
		type(login, R.id.et_login_username, "lilei");
		type(login, R.id.et_login_password, "pw123");
		login.findViewById(R.id.bt_login).performClick();
		TestSupport.idleUntil(login::isFinishing);
		assertEquals("lilei", config().getString("username", null));
		// These asserts fix which keys a login writes: the username and password as typed, and the
		// mobile taken from the server record.
		assertEquals("pw123", config().getString("password", null));
		assertEquals("13800000001", config().getString("mobile", null));
		assertTrue(gate.isFinishing());
		// Login starting no further screen means it only finished, leaving the Home beneath it.
		assertNull(shadowOf(login).getNextStartedActivity()); // back on the Home it came from
		assertFalse(home.isFinishing());
	}

	@Test
	public void registerHandsAccountBackToLogin() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.bt_regist).performClick();
		// Registration is started for a result; the request is kept so the result can be routed
		// back by hand below.
		ShadowActivity.IntentForResult request = shadowOf(login).getNextStartedActivityForResult();
		RegistActivity regist = Robolectric.buildActivity(RegistActivity.class, request.intent).setup().get();
		fillRegist(regist, "wangfang", "abc", "abc", "13900000003");
		TestSupport.idleUntil(regist::isFinishing);
		// Robolectric does not connect the two activities, so RegistActivity's result code and
		// Intent are passed into login's onActivityResult here.
		shadowOf(login).receiveResult(request.intent, shadowOf(regist).getResultCode(), shadowOf(regist).getResultIntent());
		assertEquals("wangfang", text(login, R.id.et_login_username));
		assertEquals("abc", text(login, R.id.et_login_password));
		assertEquals("13900000003", user("wangfang").get("mobile"));
		assertTrue(logs("wangfang", "abc"));
	}

	@Test
	public void directUseRegistersPhoneAndOpensHome() {
		Activity gate = Robolectric.buildActivity(LoginBeforeActivity.class).setup().get();
		DirectUseActivity direct = (DirectUseActivity) open(gate, R.id.bt_direct_use_login);
		type(direct, R.id.et_direct_use_input_phone, "13700000004");
		direct.findViewById(R.id.bt_direct_use_ok).performClick();
		// Direct use gets its credentials from the server, so the test waits for prefs to gain a
		// username rather than for a known value.
		TestSupport.idleUntil(() -> config().contains("username"));
		String username = config().getString("username", null);
		String password = config().getString("password", null);
		assertEquals("13700000004", user(username).get("mobile"));
		assertEquals("13700000004", config().getString("mobile", null));
		// The generated password must be six digits and also be accepted by the server under the
		// stored username.
		assertTrue(password.matches("[0-9]{6}") && logs(username, password));
		Intent home = shadowOf(direct).getNextStartedActivity();
		assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
		assertTrue(home.getBooleanExtra("NoLogin", false));
	}

	@Test
	public void refreshLoginClearsPasswordAndOpensGate() {
		// Seeds prefs as a finished login would, so the screen starts as logged in.
		store("lilei", "pw123", "13800000001");
		MoreActivity more = Robolectric.buildActivity(MoreActivity.class).setup().get();
		more.findViewById(R.id.bt_refresh_login).performClick();
		// Refreshing removes password and mobile but keeps the username.
		assertNull(config().getString("password", null));
		assertNull(config().getString("mobile", null));
		assertEquals("lilei", config().getString("username", null));
		assertTrue(more.isFinishing());
		assertEquals(LoginBeforeActivity.class.getName(), shadowOf(more).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void modifyPhone() {
		store("hanmei", "pw456", "13800000002");
		// Two hops: More, then update info, then the phone screen.
		Activity screen = open(open(Robolectric.buildActivity(MoreActivity.class).setup().get(), R.id.bt_more_update_info), R.id.bt_modify_phone);
		type(screen, R.id.et_modify_telephone, "15000000005");
		screen.findViewById(R.id.bt_save_phone).performClick();
		TestSupport.idleUntil(screen::isFinishing);
		assertEquals("15000000005", user("hanmei").get("mobile"));
		assertEquals("15000000005", config().getString("mobile", null));
	}

	@Test
	public void modifyUsernameKeepsLoginWorking() {
		store("hanmei", "pw456", "13800000002");
		Activity screen = open(Robolectric.buildActivity(ModifyUserInfo.class).setup().get(), R.id.bt_modify_username);
		type(screen, R.id.et_modify_username, "meimei");
		screen.findViewById(R.id.bt_save_username).performClick();
		TestSupport.idleUntil(screen::isFinishing);
		assertEquals("meimei", config().getString("username", null));
		// The server check hashes the username together with md5(password), so a rename must keep
		// the stored password hash; the new name with the old password proves it did.
		assertTrue(logs("meimei", "pw456"));
	}

	@Test
	public void modifyPasswordKeepsLoginWorking() {
		store("hanmei", "pw456", "13800000002");
		Activity screen = open(Robolectric.buildActivity(ModifyUserInfo.class).setup().get(), R.id.bt_modify_password);
		fillPassword(screen, "pw456", "new789", "new789");
		TestSupport.idleUntil(screen::isFinishing);
		assertEquals("new789", config().getString("password", null));
		assertTrue(logs("hanmei", "new789"));
		// The old password must now be refused, not merely the new one accepted.
		assertFalse(logs("hanmei", "pw456"));
	}

	@Test
	public void loginRefusesEmptyFieldAndWrongPassword() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		type(login, R.id.et_login_password, "pw123");
		login.findViewById(R.id.bt_login).performClick();
		// The empty-field toast is asserted immediately, so it is raised before any request is
		// made.
		assertEquals("请输入用户名", ShadowToast.getTextOfLatestToast());
		type(login, R.id.et_login_username, "lilei");
		type(login, R.id.et_login_password, "wrong");
		login.findViewById(R.id.bt_login).performClick();
		TestSupport.idleUntil(() -> "用户名或密码错误".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(login.isFinishing());
		// A refused login leaves prefs untouched, so no later screen treats the user as logged in.
		assertFalse(config().contains("username"));
	}

	@Test
	public void registRefusesMismatchBadPhoneAndTakenName() {
		RegistActivity regist = Robolectric.buildActivity(RegistActivity.class).setup().get();
		// The same screen is refilled three times. The first two attempts are refused locally, so
		// their toasts are asserted without waiting; only the third reaches the server.
		fillRegist(regist, "lilei", "abc", "abd", "13900000003");
		assertEquals("两次密码不一致", ShadowToast.getTextOfLatestToast());
		fillRegist(regist, "lilei", "abc", "abc", "1390000000");
		assertEquals("您输入的手机号码不是11位", ShadowToast.getTextOfLatestToast());
		fillRegist(regist, "lilei", "abc", "abc", "13900000003");
		TestSupport.idleUntil(() -> "用户名已存在".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(regist.isFinishing());
		// 3 is the user count right after setUp, so this shows that none of the attempts added an
		// account.
		assertEquals(3, ApiServer.users().size());
	}

	@Test
	public void phoneScreensRefuseNonMobileNumber() {
		DirectUseActivity direct = Robolectric.buildActivity(DirectUseActivity.class).setup().get();
		// A number that does not start with 1 is refused as not a mobile number, and a 10-digit
		// one for its length.
		type(direct, R.id.et_direct_use_input_phone, "23700000004");
		direct.findViewById(R.id.bt_direct_use_ok).performClick();
		assertEquals("您输入的不是手机号码", ShadowToast.getTextOfLatestToast());
		ModifyUserPhoneActivity phone = Robolectric.buildActivity(ModifyUserPhoneActivity.class).setup().get();
		type(phone, R.id.et_modify_telephone, "1500000000");
		phone.findViewById(R.id.bt_save_phone).performClick();
		assertEquals("您输入的手机号码不是11位", ShadowToast.getTextOfLatestToast());
		assertEquals(3, ApiServer.users().size());
		assertEquals("13800000002", user("hanmei").get("mobile"));
	}

	@Test
	public void modifyRefusesWrongOldPasswordMismatchAndTakenName() {
		store("hanmei", "pw456", "13800000002");
		Activity screen = Robolectric.buildActivity(ModifyUserInfo.class).setup().get();
		Activity password = open(screen, R.id.bt_modify_password);
		fillPassword(password, "pw000", "new789", "new789");
		// The wrong old password is reported without waiting, so it is checked before any request.
		assertEquals("原密码错误", ShadowToast.getTextOfLatestToast());
		fillPassword(password, "pw456", "new789", "new780");
		assertEquals("两次密码不一致", ShadowToast.getTextOfLatestToast());
		// The username screen opens from the same ModifyUserInfo, which stays alive after the
		// password screen was started.
		Activity username = open(screen, R.id.bt_modify_username);
		type(username, R.id.et_modify_username, "lilei");
		username.findViewById(R.id.bt_save_username).performClick();
		TestSupport.idleUntil(() -> "用户名已存在".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("hanmei", config().getString("username", null));
		assertTrue(logs("hanmei", "pw456"));
	}

	/** Clicks the button and runs the screen it starts, as the app joins them. */
	private static Activity open(Activity from, int button) {
		// If the click started nothing, intent is null and the next line throws, failing the test
		// there.
		from.findViewById(button).performClick();
		Intent intent = shadowOf(from).getNextStartedActivity();
		try {
			Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			return Robolectric.buildActivity(cls, intent).setup().get();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	private static void fillRegist(Activity regist, String username, String password, String again, String phone) {
		type(regist, R.id.et_regist_username, username);
		type(regist, R.id.et_regist_password, password);
		type(regist, R.id.et_regist_password_again, again);
		type(regist, R.id.et_regist_telephone, phone);
		regist.findViewById(R.id.bt_regist_submit).performClick();
	}

	private static void fillPassword(Activity screen, String old, String password, String again) {
		type(screen, R.id.et_modify_old_password, old);
		type(screen, R.id.et_modify_new_password, password);
		type(screen, R.id.et_modify_new_password_again, again);
		screen.findViewById(R.id.bt_save_password).performClick();
	}

	private static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	private static String text(Activity activity, int id) {
		return ((EditText) activity.findViewById(id)).getText().toString();
	}

	/**
	 * The prefs file named "config" that every assert in this class reads.
	 */
	private static SharedPreferences config() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("config", Context.MODE_PRIVATE);
	}

	private static void store(String username, String password, String mobile) {
		config().edit().putString("username", username).putString("password", password).putString("mobile", mobile).commit();
	}

	private static Map<String, Object> user(String username) {
		// orElseThrow raises NoSuchElementException when no user has that name, which fails the
		// test.
		return ApiServer.users().stream().filter(u -> u.get("username").equals(username)).findFirst().orElseThrow();
	}

	/** Whether the server takes these credentials, asked as the app's auto-login does. */
	private static boolean logs(String username, String password) {
		try {
			return new JSONObject(Api.log(username, password, false)).getBoolean("status");
		} catch (Exception e) {
			// A broken or non-JSON reply fails the test instead of being read as refused
			// credentials.
			throw new AssertionError(e);
		}
	}
}
