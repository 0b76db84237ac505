/*
 * Robolectric tests of the QQ and Weixin login paths that start on LoginActivity. Each test taps a
 * login button and plays the other app's answer into QQLoginActivity or WXEntryActivity. It then
 * checks the "login" preferences, the arg1 values MainActivity.h receives, the lines printed to
 * standard output, and whether the screens close. setUp must finish before any test: it copies
 * System.out into a buffer, swaps MainActivity.h for a recorder and waits for the app to hold the
 * QQ app id. tearDown puts the static handler, Constants.APP_ID and System.out back.
 */
package com.example.ntmgy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.example.ntmgy.wxapi.Constants;
import com.example.ntmgy.wxapi.WXEntryActivity;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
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
public class SocialLoginTest {

	private AppDriver driver;
	/**
	 * Read when JUnit builds the test instance, before setUp swaps MainActivity.h, so tearDown can
	 * restore the handler that was there.
	 */
	private final Handler oldMain = MainActivity.h;
	private final PrintStream out = System.out;
	/**
	 * Everything printed during the test also lands here, and the tests search it for the request
	 * lines the app prints. Those lines must already show the token and code values as asterisks.
	 */
	private final ByteArrayOutputStream serverLog = new ByteArrayOutputStream();
	/**
	 * Holds the arg1 of every message the replacement MainActivity.h receives, in arrival order.
	 */
	private final List<Integer> toMain = new ArrayList<>();
	private LoginActivity login;

	@Before
	public void setUp() throws Exception {
		// Each byte goes both to the real console and to serverLog; the second PrintStream
		// argument turns autoflush on.
		System.setOut(new PrintStream(new OutputStream() {
			@Override
			public void write(int b) {
				out.write(b);
				serverLog.write(b);
			}
		}, true));
		driver = new AppDriver();
		MainActivity.h = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				toMain.add(msg.arg1);
			}
		};
		// setUp fails unless, within 5000 ms, the app's QQ app id becomes the value qqAnswers
		// later expects as client_id.
		login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		assertTrue(driver.runUntil(() -> driver.app.getQQapiid().equals("qq_stub_appid"), 5000)); // apploginlist
	}

	@After
	public void tearDown() {
		driver.close();
		MainActivity.h = oldMain;
		// Constants.APP_ID is static and outlives the test, so it is reset here for the next test.
		Constants.APP_ID = "";
		System.setOut(out);
	}

	/**
	 * Registers the package with Robolectric's package manager so the app finds QQ or Weixin
	 * installed; without this, the QQ tap takes the not-installed path.
	 */
	private void install(String pkg) {
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		shadowOf(driver.app.getPackageManager()).installPackage(info);
	}

	private boolean loggedIn() {
		// Only the exact string "true" counts as logged in; a missing key reads as "", which gives
		// false.
		return "true".equals(driver.app.getSharedPreferences("login", Context.MODE_PRIVATE).getString("islogin", ""));
	}

	/** Taps QQ on the login screen, runs QQLoginActivity and answers as the QQ app would. */
	private QQLoginActivity qqAnswers(int resultCode, String keyResponse) {
		login.findViewById(R.id.qq).performClick();
		// The QQ tap's first started intent opens QQLoginActivity; taking it off the queue leaves
		// the intent to the QQ app next in line.
		Intent open = shadowOf(driver.app).getNextStartedActivity();
		QQLoginActivity qq = Robolectric.buildActivity(QQLoginActivity.class, open).setup().get();
		Intent toQQ = shadowOf(driver.app).getNextStartedActivity();
		assertEquals("com.tencent.mobileqq", toQQ.getPackage());
		assertEquals("qq_stub_appid", toQQ.getStringExtra("client_id"));
		// Plays the QQ app's reply: the result code plus the key_response JSON, or no value for
		// that extra when keyResponse is null.
		shadowOf(qq).receiveResult(toQQ, resultCode, new Intent().putExtra("key_response", keyResponse));
		assertTrue(driver.runUntil(qq::isFinishing, 5000));
		// Hands QQLoginActivity's finished result to the login screen under the intent that opened
		// it, as the platform does when an activity returns.
		shadowOf(login).receiveResult(open, shadowOf(qq).getResultCode(), shadowOf(qq).getResultIntent());
		return qq;
	}

	@Test
	public void qqAnswerLogsInToTheShopAndClosesLogin() {
		install("com.tencent.mobileqq");
		// ret 0 with an openid and a token is the success reply, so the shop login goes out with
		// logintype appqqOauth and the token masked in the log.
		QQLoginActivity qq = qqAnswers(Activity.RESULT_OK, "{\"ret\":0,\"openid\":\"QQOPENID\",\"access_token\":\"T\"}");
		assertEquals("ok", shadowOf(qq).getResultIntent().getStringExtra("login"));
		assertTrue(loggedIn());
		// Waits up to 2000 ms for MainActivity.h to receive arg1 76.
		assertTrue(driver.runUntil(() -> toMain.contains(76), 2000));
		assertTrue(serverLog.toString().contains("act=applogin&datatype=json&openid=QQOPENID&access_token=******&temp_uid=&logintype=appqqOauth"));
		assertTrue(login.isFinishing());
	}

	@Test
	public void qqCancelOrErrorToastsAndLoginStays() {
		// Before any install, the QQ tap still opens QQLoginActivity, which shows the
		// not-installed toast and finishes at once.
		login.findViewById(R.id.qq).performClick();
		QQLoginActivity qq = Robolectric.buildActivity(QQLoginActivity.class, shadowOf(driver.app).getNextStartedActivity()).setup().get();
		assertEquals("登录失败：未安装QQ", ShadowToast.getTextOfLatestToast());
		assertTrue(qq.isFinishing());

		install("com.tencent.mobileqq");
		// A cancelled result shows one toast, and a non-zero ret shows a failure toast ending with
		// the reply's msg text. Neither one logs in or closes the login screen.
		qqAnswers(Activity.RESULT_CANCELED, null);
		assertEquals("取消登录", ShadowToast.getTextOfLatestToast());
		qqAnswers(Activity.RESULT_OK, "{\"ret\":100030,\"msg\":\"授权失败\"}");
		assertEquals("登录失败：授权失败", ShadowToast.getTextOfLatestToast());
		assertFalse(login.isFinishing());
		assertFalse(loggedIn());
	}

	private WXEntryActivity wxAnswers(BaseResp resp) {
		Bundle extras = new Bundle();
		resp.toBundle(extras);
		// toBundle writes the response fields into the extras the way the Weixin app sends them,
		// so WXEntryActivity reads the reply from its launch intent.
		return Robolectric.buildActivity(WXEntryActivity.class, new Intent().putExtras(extras)).setup().get();
	}

	/**
	 * Only errCode and code are set; code stays null for the cancel, denied and error answers.
	 */
	private SendAuth.Resp auth(int errCode, String code) {
		SendAuth.Resp resp = new SendAuth.Resp();
		resp.errCode = errCode;
		resp.code = code;
		return resp;
	}

	@Test
	public void weixinLoginFromTheLoginScreenGetsATokenAndLogsInToTheShop() {
		install("com.tencent.mm");
		login.findViewById(R.id.weixin).performClick();
		Intent toWX = shadowOf(driver.app).getNextStartedActivity();
		assertEquals("com.tencent.mm", toWX.getPackage());
		// The tap sends a SendAuth request: command type 1, the configured app id, scope
		// snsapi_userinfo and a fixed state string.
		assertEquals(1, toWX.getIntExtra("_wxapi_command_type", 0));
		assertEquals("wx_stub_appid", toWX.getStringExtra("_wxapi_appid"));
		assertEquals("snsapi_userinfo", toWX.getStringExtra("_wxapi_sendauth_req_scope"));
		assertEquals("wechat_sdk_demo_test", toWX.getStringExtra("_wxapi_sendauth_req_state"));

		// The code is issued by driver.server, unlike the NOT_ISSUED code the next test sends.
		WXEntryActivity wx = wxAnswers(auth(BaseResp.ErrCode.ERR_OK, driver.server.wxCode("alice")));
		assertTrue(driver.runUntil(wx::isFinishing, 5000));
		assertTrue(loggedIn());
		// Both requests must appear in the log: first the code-for-token request with secret and
		// code masked, then the shop login with logintype appwxOauth.
		assertTrue(serverLog.toString().contains("/sns/oauth2/access_token?appid=wx_stub_appid&secret=******&code=******&grant_type=authorization_code"));
		assertTrue(serverLog.toString().contains("&temp_uid=&logintype=appwxOauth"));
		assertTrue(driver.runUntil(() -> toMain.contains(76) && login.isFinishing(), 2000));
	}

	@Test
	public void weixinCodeTheTokenServiceRefusesLeavesTheUserLoggedOut() {
		// The server refuses this code, so the shop login goes out with openid=null and the app
		// toasts its user_login_error string. WXEntryActivity stays open and MainActivity.h never
		// gets 76.
		WXEntryActivity wx = wxAnswers(auth(BaseResp.ErrCode.ERR_OK, "NOT_ISSUED"));
		assertTrue(driver.runUntil(() -> serverLog.toString().contains("openid=null"), 5000));
		String error = driver.app.getString(R.string.user_login_error);
		assertTrue(driver.runUntil(() -> error.equals(ShadowToast.getTextOfLatestToast()), 2000));
		assertFalse(loggedIn());
		assertFalse(wx.isFinishing());
		assertFalse(toMain.contains(76));
	}

	@Test
	public void weixinAnswersCancelDeniedAndShareFinish() {
		// User cancel, auth denied and a communication error each close WXEntryActivity at once. A
		// share reply closes it with the share toast, and none of these answers logs in.
		assertTrue(wxAnswers(auth(BaseResp.ErrCode.ERR_USER_CANCEL, null)).isFinishing());
		assertTrue(wxAnswers(auth(BaseResp.ErrCode.ERR_AUTH_DENIED, null)).isFinishing());
		assertTrue(wxAnswers(auth(BaseResp.ErrCode.ERR_COMM, null)).isFinishing());
		assertTrue(wxAnswers(new SendMessageToWX.Resp()).isFinishing());
		assertEquals("分享成功", ShadowToast.getTextOfLatestToast());
		assertFalse(loggedIn());
	}
}
