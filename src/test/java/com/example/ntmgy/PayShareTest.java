/*
 * Robolectric tests of WeChat pay results and of sharing a page to WeChat and QQ. The pay test
 * wraps the static SortActivity.h so each message's arg1 is recorded and still reaches the order
 * screen's handler; tearDown clears that static. The share test installs WeChat and QQ so the
 * package manager lists them, then checks the request each popup button sends.
 */
package com.example.ntmgy;

import static com.example.ntmgy.WebScreensTest.loaded;
import static com.example.ntmgy.WebScreensTest.page;
import static com.example.ntmgy.WebScreensTest.web;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.PopupWindow;

import com.example.ntmgy.wxapi.WXPayEntryActivity;
import com.tencent.mm.sdk.modelpay.PayResp;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PayShareTest {

	private AppDriver driver;

	@Before
	public void setUp() throws Exception {
		driver = new AppDriver();
	}

	@After
	public void tearDown() {
		SortActivity.h = null;
		driver.close();
	}

	private <T extends android.app.Activity> T open(Class<T> screen, String query) {
		Intent intent = new Intent(driver.app, screen).putExtra("loadurl", driver.server.baseUrl() + "/index.php?" + query);
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	@Test
	public void weChatPayResultShowsDialogAndToastAndTheOrderScreenReloadsWithoutClaimingAnOutcome() {
		SortActivity order = open(SortActivity.class, "c=site&act=gotopay");
		String orderLink = loaded(order);
		Handler orderHandler = SortActivity.h;
		List<String> sent = new ArrayList<>();
		// The wrapper goes in before the pay screen is built, so WXPayEntryActivity posts to it.
		// Returning true stops Handler from also running its own handleMessage.
		SortActivity.h = new Handler(Looper.getMainLooper(), msg -> {
			sent.add(String.valueOf(msg.arg1));
			orderHandler.handleMessage(msg);
			return true;
		});
		// errCode, what WXPayEntryActivity toasts and sends (88 paid, 89 not); SortActivity adds no toast of its own
		String[][] cases = { { "0", "支付成功", "88" }, { "-1", "未知错误", "89" }, { "-2", "支付已取消", "89" } };
		for (String[] c : cases) {
			// Moves the page off its order link, so the reload can be seen.
			web(order).loadUrl("javascript:gotopay()"); // the page moved on while WeChat was paying
			ShadowToast.reset();
			PayResp resp = new PayResp();
			resp.errCode = Integer.parseInt(c[0]);
			Bundle answer = new Bundle();
			// Writes the response into extras, as the WeChat SDK hands it over.
			resp.toBundle(answer);
			WXPayEntryActivity pay = Robolectric.buildActivity(WXPayEntryActivity.class,
					new Intent(driver.app, WXPayEntryActivity.class).putExtras(answer)).create().get();
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertTrue(dialog.isShowing());
			assertEquals("提示 微信支付结果" + c[0], shadowOf(dialog).getTitle() + " " + shadowOf(dialog).getMessage());
			assertTrue(pay.isFinishing());
			driver.runUntil(() -> false, 100); // SortActivity.h gets 88 or 89
			// Exactly one toast, WXPayEntryActivity's.
			assertEquals(1, ShadowToast.shownToastCount());
			assertEquals(c[1], ShadowToast.getTextOfLatestToast());
			assertEquals(orderLink, loaded(order)); // the order page reloads
			assertEquals(List.of(c[2]), sent);
			sent.clear();
		}
	}

	private void install(String packageName) {
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = packageName;
		shadowOf(driver.app.getPackageManager()).installPackage(info);
	}

	@Test
	public void shareButtonLoadsTheConfigAndEachPopupButtonSharesThePage() throws Exception {
		install("com.tencent.mm");
		install("com.tencent.mobileqq");
		FlowerShopActivity screen = open(FlowerShopActivity.class, "c=groupon&act=showgood&id=5");
		screen.findViewById(R.id.img_share1).performClick();
		assertEquals("javascript:sharebutton()", loaded(screen));
		String url = driver.server.baseUrl() + "/index.php?c=groupon&act=showgood&id=5";
		String img = driver.server.baseUrl() + "/img/goods5.png";
		// The page's citycircle call passes link, title, image and description. The popup comes
		// after the config loads, hence the wait.
		page(screen, "citycircle", url, "鲜花团购", img, "十一朵玫瑰");
		PopupWindow[] popup = new PopupWindow[1];
		assertTrue(driver.runUntil(() -> (popup[0] = shadowOf(driver.app).getLatestPopupWindow()) != null
				&& popup[0].isShowing(), 5000));
		// Drops queued intents, so the next one read is the share request.
		shadowOf(driver.app).clearNextStartedActivities();

		int[] weChatButtons = { R.id.llwx, R.id.llwxp };
		for (int scene = 0; scene < 2; scene++) { // 0 friend, 1 moments
			// Each WeChat button must send one intent to com.tencent.mm, carrying app id, title,
			// description, page URL and a scene equal to the loop index.
			popup[0].getContentView().findViewById(weChatButtons[scene]).performClick();
			Intent sent = shadowOf(driver.app).getNextStartedActivity();
			assertEquals("com.tencent.mm", sent.getPackage());
			Bundle req = sent.getExtras();
			assertEquals(List.of("wx_stub_appid", "鲜花团购", "十一朵玫瑰", url, scene),
					List.of(req.getString("_wxapi_appid"), req.getString("_wxobject_title"),
							req.getString("_wxobject_description"), req.getString("_wxwebpageobject_webpageUrl"),
							req.getInt("_wxapi_sendmessagetowx_req_scene")));
		}
		String[] qq = { "qq", "qzone" };
		int[] qqButtons = { R.id.llqq, R.id.llqqo };
		for (int i = 0; i < 2; i++) {
			popup[0].getContentView().findViewById(qqButtons[i]).performClick();
			// QQ shares start through the screen for a result. QZone carries the image as a list,
			// plain QQ as one string.
			Bundle req = shadowOf(screen).getNextStartedActivityForResult().intent.getExtras();
			Object image = i == 0 ? req.getString("imageUrl") : req.getStringArrayList("imageUrl").get(0);
			assertEquals(List.of("qq_stub_appid", qq[i], "鲜花团购", "十一朵玫瑰", url, img),
					List.of(req.getString("client_id"), req.getString("share_to"), req.getString("title"),
							req.getString("summary"), req.getString("targetUrl"), image));
		}
	}
}
