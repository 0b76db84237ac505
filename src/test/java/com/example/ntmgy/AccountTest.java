/*
 * Robolectric tests that drive the login, SMS login, registration and forgotten-password screens
 * end to end against the fake server exposed by the driver. Each test types into fields by id and
 * taps buttons. It then waits for toasts, new screens or saved state, using driver.runUntil for
 * results that arrive asynchronously. MainActivity.h is replaced with a handler that records each
 * message's arg1, so a test can check that a successful login posts 76 to the home screen. Login
 * state is read from the login preferences file, and the uid and cookie through the shared
 * preference helper.
 */
package com.example.ntmgy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.baidu.location.service.Util;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {

	/**
	 * An 11-digit number; the SMS test also uses it without its last digit to trigger the length
	 * check.
	 */
	private static final String PHONE = "13800138000";

	private AppDriver driver;
	/**
	 * Filled in arrival order by the handler installed in setUp, so equality with List.of(76) also
	 * shows that no other message arrived.
	 */
	private final List<Integer> homeMessages = new ArrayList<>();

	@Before
	public void setUp() throws Exception {
		driver = new AppDriver();
		// The callback returns the result of List.add, which is true, so each message counts as
		// handled.
		MainActivity.h = new Handler(Looper.getMainLooper(), msg -> homeMessages.add(msg.arg1));
	}

	@After
	public void tearDown() {
		// Cleared so that later screens or tests do not post into this test's list.
		MainActivity.h = null;
		driver.close();
	}

	private <T extends Activity> T open(Class<T> screen, Intent intent) {
		// setup() runs create, start, post-create, resume and visible, so the screen is ready for
		// input when returned.
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	private void type(Activity screen, int id, String text) {
		((TextView) screen.findViewById(id)).setText(text);
	}

	private void tap(Activity screen, int id) {
		// performClick runs the click listener synchronously; any background work it starts still
		// needs runUntil.
		screen.findViewById(id).performClick();
	}

	private boolean toastShows(String text) {
		// Polls for up to 5000 ms and checks only the most recent toast's text.
		return driver.runUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()), 5000);
	}

	private boolean loggedIn() {
		// Matches the string true written on login success. A missing key gives an empty string
		// and counts as logged out.
		return "true".equals(driver.app.getSharedPreferences("login", Context.MODE_PRIVATE).getString("islogin", ""));
	}

	@Test
	public void passwordLoginSavesTheSessionAndOpensTheGivenPage() {
		driver.server.passwords.put(PHONE, "abc123");
		// The gourl extra is expected to come back as the loadurl of the SortActivity started
		// after login.
		LoginActivity login = open(LoginActivity.class, new Intent().putExtra("gourl", driver.server.baseUrl() + "/index.php?c=user_center&act=order"));
		type(login, R.id.login_name, PHONE);
		type(login, R.id.new_login_pwd, "abc123");
		tap(login, R.id.loginbtn);

		// Waits up to 5000 ms for the next started activity's intent.
		Intent next = driver.nextScreen(5000);
		assertEquals(SortActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(driver.server.baseUrl() + "/index.php?c=user_center&act=order", next.getStringExtra("loadurl"));
		assertTrue(loggedIn());
		assertEquals("10001", Util.getPreference("uid"));
		// The uid and the logintoken cookie are read back through the shared preference helper.
		assertTrue(Util.getPreference("cookie").startsWith("logintoken="));
		// Exactly one home message, code 76, is expected from one login.
		assertEquals(List.of(76), homeMessages);
		assertTrue(login.isFinishing());
	}

	@Test
	public void passwordLoginRefusesEmptyFieldsAndAWrongPassword() {
		driver.server.passwords.put(PHONE, "abc123");
		LoginActivity login = open(LoginActivity.class, new Intent());
		// An empty account is checked first, then an empty password. Each is refused with its
		// toast straight away, without waiting.
		tap(login, R.id.loginbtn);
		assertEquals("请输入账号或者用户名", ShadowToast.getTextOfLatestToast());
		type(login, R.id.login_name, PHONE);
		tap(login, R.id.loginbtn);
		assertEquals("请输入密码", ShadowToast.getTextOfLatestToast());
		// A wrong password gets its error toast asynchronously, so the test waits for it.
		type(login, R.id.new_login_pwd, "abc999");
		tap(login, R.id.loginbtn);
		assertTrue(toastShows(login.getString(R.string.user_login_error)));
		// After a failed login nothing is saved and the screen stays open.
		assertFalse(loggedIn());
		assertFalse(login.isFinishing());
	}

	@Test
	public void smsLoginSendsACodeCountsDownAndLogsInWithIt() {
		LoginActivity login = open(LoginActivity.class, new Intent());
		tap(login, R.id.fastlogin);
		assertEquals(View.VISIBLE, login.findViewById(R.id.ll3).getVisibility());
		// Ten digits fail the phone check, and the toast appears at once.
		type(login, R.id.et_phone_phone, "1380013800");
		tap(login, R.id.getyan);
		assertEquals("手机号码有误", ShadowToast.getTextOfLatestToast());

		type(login, R.id.et_phone_phone, PHONE);
		tap(login, R.id.getyan);
		assertTrue(toastShows("验证码已发送"));
		TextView getCode = login.findViewById(R.id.getyan);
		// After the code is sent, the button shows a 60-second countdown and stays unclickable.
		assertTrue(driver.runUntil(() -> getCode.getText().toString().equals("剩余60s"), 5000));
		assertFalse(getCode.isClickable());

		// Appending 9 to the issued code makes it wrong, so the first attempt must fail.
		type(login, R.id.et_phone_authcode, driver.server.codes.get(PHONE) + "9");
		tap(login, R.id.loginbtn2);
		assertTrue(toastShows(login.getString(R.string.user_login_error)));
		type(login, R.id.et_phone_authcode, driver.server.codes.get(PHONE));
		tap(login, R.id.loginbtn2);
		// The SMS login finishes the screen asynchronously, so isFinishing is polled.
		assertTrue(driver.runUntil(login::isFinishing, 5000));
		assertTrue(loggedIn());
		assertEquals(List.of(76), homeMessages);
	}

	@Test
	public void registerChecksThePasswordRulesThenMakesTheAccount() {
		RegisterActivity register = open(RegisterActivity.class, new Intent());
		type(register, R.id.phone, PHONE);
		tap(register, R.id.next);
		assertEquals(View.VISIBLE, register.findViewById(R.id.ll_group2).getVisibility());
		TextView getCode = register.findViewById(R.id.get_autocode);
		// Only 500 ms are allowed for the expiry label to appear, then up to 5000 ms for the
		// server to record a code.
		assertTrue(driver.runUntil(() -> getCode.getText().toString().equals("验证码失效120秒失效"), 500));
		assertTrue(driver.runUntil(() -> driver.server.codes.containsKey(PHONE), 5000));

		type(register, R.id.authcode, driver.server.codes.get(PHONE));
		// Each row is a password, its confirmation and the expected toast. Digits only, letters
		// only and a three-character password are refused, then an empty confirmation and a
		// mismatched one.
		String[][] refused = { { "123456", "123456", "密码有误" }, { "abcdef", "abcdef", "密码有误" },
				{ "ab1", "ab1", "密码有误" }, { "abc123", "", "请输入确认密码" }, { "abc123", "abc124", "两次输入的密码不一致" } };
		for (String[] r : refused) {
			type(register, R.id.code, r[0]);
			type(register, R.id.surecode, r[1]);
			tap(register, R.id.commit);
			assertEquals(r[2], ShadowToast.getTextOfLatestToast());
		}
		// The last row left the password at abc123, so only the confirmation needs changing before
		// the valid submit.
		type(register, R.id.surecode, "abc123");
		tap(register, R.id.commit);
		assertTrue(driver.runUntil(register::isFinishing, 5000));
		assertTrue(loggedIn());
		// The fake server now stores the chosen password for this number.
		assertEquals("abc123", driver.server.passwords.get(PHONE));

		// Registering the same number a second time, with an arbitrary code, must be refused.
		RegisterActivity again = open(RegisterActivity.class, new Intent());
		type(again, R.id.phone, PHONE);
		type(again, R.id.authcode, "123456");
		type(again, R.id.code, "abc123");
		type(again, R.id.surecode, "abc123");
		tap(again, R.id.commit);
		assertTrue(toastShows(again.getString(R.string.user_register_error)));
	}

	@Test
	public void forgotPasswordSetsTheNewPassword() {
		driver.server.passwords.put(PHONE, "abc123");
		FogitActivity forgot = open(FogitActivity.class, new Intent());
		type(forgot, R.id.phone, PHONE);
		tap(forgot, R.id.next);
		// The code step appears only after the server accepts the number, so its visibility is
		// polled.
		assertTrue(driver.runUntil(() -> forgot.findViewById(R.id.ll_group2).getVisibility() == View.VISIBLE, 5000));
		type(forgot, R.id.authcode, driver.server.codes.get(PHONE));
		type(forgot, R.id.code, "xyz789");
		type(forgot, R.id.surecode, "xyz789");
		tap(forgot, R.id.commit);
		assertTrue(toastShows("修改成功"));
		// Checked without waiting, right after the toast, so the screen must already be finishing
		// when the success message shows.
		assertTrue(forgot.isFinishing());
		assertEquals("xyz789", driver.server.passwords.get(PHONE));

		// An unregistered number gets a toast, and the code step stays hidden.
		FogitActivity unknown = open(FogitActivity.class, new Intent());
		type(unknown, R.id.phone, "13900139000");
		tap(unknown, R.id.next);
		assertTrue(toastShows("该手机号未注册"));
		assertEquals(View.GONE, unknown.findViewById(R.id.ll_group2).getVisibility());
	}

	@Test
	public void linksOpenTheScreensTheyName() {
		// Each row holds the starting screen, the id of the tapped view and the screen expected to
		// open next.
		Object[][] links = { { LoginActivity.class, R.id.regist, RegisterActivity.class },
				{ LoginActivity.class, R.id.tv_forgotcode, FogitActivity.class },
				{ RegisterActivity.class, R.id.login, LoginActivity.class },
				{ RegisterActivity.class, R.id.closebtn, LoginActivity.class },
				{ FogitActivity.class, R.id.login, LoginActivity.class },
				{ FogitActivity.class, R.id.closebtn, LoginActivity.class } };
		for (Object[] link : links) {
			Activity screen = open(((Class<?>) link[0]).asSubclass(Activity.class), new Intent());
			tap(screen, (Integer) link[1]);
			// getNextStartedActivity removes the recorded intent as it reads it, so each row sees
			// only the intent its own tap started.
			assertEquals(((Class<?>) link[2]).getName(), shadowOf(driver.app).getNextStartedActivity().getComponent().getClassName());
			// Every link also closes the screen it was tapped on.
			assertTrue(screen.isFinishing());
		}
		LoginActivity login = open(LoginActivity.class, new Intent());
		// The login screen's close button is only checked to finish the screen; no next screen is
		// asserted.
		tap(login, R.id.closebtn);
		assertTrue(login.isFinishing());
	}
}
