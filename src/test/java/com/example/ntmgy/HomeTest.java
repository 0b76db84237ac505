/*
 * Robolectric tests of the home screen and its gho2o web bridge. They cover cookies, the city and
 * logo, bridge callbacks, the URL routing of loadurl, the update check, the exit dialog and
 * push-id registration at login. page() calls bridge methods by reflection with String arguments,
 * and lastPage() runs the looper before reading the WebView's last URL, where javascript:
 * callbacks land. opened() reduces the next started intent to one comparable string. tearDown
 * resets the static ExitHelper.exit and MyApp.logoUrl, which tests change.
 */
package com.example.ntmgy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.location.service.Util;
import com.igexin.sdk.PushManager;

import java.lang.reflect.Method;
import java.security.Permission;
import java.util.Arrays;
import java.util.Map;

import myapp.MyApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import utils.ExitHelper;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

	private AppDriver driver;
	private String base;

	@Before
	public void setUp() throws Exception {
		driver = new AppDriver();
		base = driver.server.baseUrl();
	}

	@After
	public void tearDown() {
		driver.close();
		ExitHelper.exit = false;
		MyApp.logoUrl = "";
	}

	private static WebView web(Activity screen) {
		return screen.findViewById(R.id.web);
	}

	/** Plays the page: calls the screen's gho2o bridge method as its JavaScript would. */
	private static void page(WebView web, String method, String... args) throws Exception {
		Object bridge = shadowOf(web).getJavascriptInterface("gho2o");
		Class<?>[] types = new Class<?>[args.length];
		Arrays.fill(types, String.class);
		// getMethod finds only public methods, and every parameter type here is String, so the
		// call must match the method's parameter count.
		Method m = bridge.getClass().getMethod(method, types);
		// Needed when the bridge's class itself is not public; without it, invoking even a public
		// method throws IllegalAccessException.
		m.setAccessible(true);
		m.invoke(bridge, (Object[]) args);
	}

	private String lastPage(Activity screen) {
		driver.runUntil(() -> false, 100);
		return shadowOf(web(screen)).getLastLoadedUrl();
	}

	private String opened() {
		Intent next = shadowOf(driver.app).getNextStartedActivity();
		// For a class in the app's package the short name starts with a dot, which is removed,
		// giving for example "SortActivity <url>". A missing extra prints as null, as in
		// "LoginActivity null".
		return next == null ? null : next.getComponent().getShortClassName().replace(".", "") + " " + next.getStringExtra("loadurl");
	}

	@Test
	public void homeLoadsWithCookiesShowsCityAndLogoAndAnswersThePage() throws Exception {
		// The saved cookie must be set on CookieManager for the home URL.
		Util.savePreference("cookie", "logintoken=abc");
		MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
		String homeUrl = base + "/index.php?c=site&act=index&source=app";
		assertEquals(homeUrl, shadowOf(web(home)).getLastLoadedUrl());
		assertEquals("logintoken=abc", CookieManager.getInstance().getCookie(homeUrl));
		TextView city = home.findViewById(R.id.city);
		ImageView logo = home.findViewById(R.id.logo);
		// City and logo come from the stub server over the network, so the test waits up to 5 s
		// for both.
		assertTrue(driver.runUntil(() -> city.getText().toString().equals("云溪市") && logo.getDrawable() != null, 5000));
		assertEquals(base + "/img/logo.png", MyApp.logoUrl);

		home.findViewById(R.id.ll_search).performClick();
		assertEquals("SearchActivity " + base + "/index.php?c=search&act=index&source=app", opened());
		home.findViewById(R.id.ling).performClick();
		assertEquals("javascript:goNewsCenter()", lastPage(home));

		page(web(home), "Setcitname", "北山市");
		// The label updates through the looper, hence the short run before reading it.
		driver.runUntil(() -> false, 100);
		assertEquals("北山市", city.getText().toString());
		city.performClick();
		assertEquals("SortActivity " + base + "/index.php?c=site&act=choicecity&source=app", opened());

		// The page asks for a confirm dialog naming its callback; OK must call
		// javascript:afterDelete().
		page(web(home), "appshowmsgcont", "确定删除吗？", "afterDelete");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("确定删除吗？", shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals("javascript:afterDelete()", lastPage(home));

		driver.app.setLat("28.2");
		driver.app.setLng("112.9");
		driver.app.setMapName("岳麓区");
		page(web(home), "getAppLocationInfo");
		assertEquals("javascript:ghgetLoalcation('28.2','112.9','岳麓区')", lastPage(home));

		page(web(home), "telphone", "10086");
		Intent dial = shadowOf(driver.app).getNextStartedActivity();
		// ACTION_DIAL only fills in the number; the user still places the call.
		assertEquals(Intent.ACTION_DIAL + " tel:10086", dial.getAction() + " " + dial.getDataString()); // the user calls
	}

	@Test
	public void loadurlOpensTheScreenItsRulesNameAndIgnoresAQuickSecondCall() throws Exception {
		MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
		String choose = base + "/index.php?c=site&act=choicecity&source=app";
		String[][] rules = {
				{ "c=market&act=h5ajaxcartmarket", "CarActivity" },
				{ "c=service&act=index", "ServiceActivity" },
				{ "c=service&act=homesev", "ServiceShopActivity" },
				{ "c=groupon&act=index", "SortActivity" },
				{ "c=site&act=choicecity&id=3", "SortActivity " + choose },
				{ "c=user_center&act=index", "LoginActivity null" },
				{ "c=ktv&act=index", "KtvActivity" },
				{ "c=news&act=index", "SortActivity" },
				{ "c=hotel&act=index", "FlowerActivity" },
				{ "c=waimai&act=homesev", "FlowerShopActivity" },
				{ "c=waimai&act=index", "WaiMaiActivity" },
				{ "c=market&act=cat", "TongChengActivity" },
				{ "c=citycircle&act=index", "SortActivity" },
				{ "c=site&act=index", null },
				{ "c=goods&act=show", "SortActivity" } };
		for (String[] rule : rules) {
			// Each call waits 510 ms, since a second loadurl soon after the first is ignored, as
			// the call at 589 shows.
			Thread.sleep(510);
			String url = base + "/index.php?" + rule[0];
			page(web(home), "loadurl", url);
			// An entry with a space is the whole expected result, such as a fixed URL or a null
			// extra. Any other entry means that screen opened with the tapped URL, and null means
			// nothing opens, as with the home URL on the home screen.
			String expected = rule[1] == null || rule[1].contains(" ") ? rule[1] : rule[1] + " " + url;
			assertEquals(rule[0], expected, opened());
		}
		// Once islogin is "true" in the login preferences, the user-centre URL opens
		// UserCenterActivity instead of LoginActivity.
		driver.app.getSharedPreferences("login", Context.MODE_PRIVATE).edit().putString("islogin", "true").commit();
		Thread.sleep(510);
		String user = base + "/index.php?c=user_center&act=index";
		page(web(home), "loadurl", user);
		assertEquals("UserCenterActivity " + user, opened());
		page(web(home), "loadurl", base + "/index.php?c=ktv&act=index");
		assertNull(opened());
		Thread.sleep(510);
		// A relative URL opens nothing, even after the wait.
		page(web(home), "loadurl", "index.php?c=ktv&act=index");
		assertNull(opened());

		// a sibling has its own rules: the search screen sends the home URL back to MainActivity
		SearchActivity search = Robolectric.buildActivity(SearchActivity.class,
				new Intent().putExtra("loadurl", base + "/index.php?c=search&act=index&source=app")).setup().get();
		Thread.sleep(510);
		page(search.findViewById(R.id.webView), "loadurl", base + "/index.php?c=site&act=index");
		assertEquals("MainActivity " + base + "/index.php?c=site&act=index", opened());
	}

	@Test
	public void newerVersionOffersTheDownloadAndTheSameVersionNothing() throws Exception {
		// Version 2 draws the download dialog, whose OK opens an ACTION_VIEW intent for the
		// server's download URL. Version 1 must give no dialog within 2 s.
		driver.server.newestVersion = 2;
		Robolectric.buildActivity(MainActivity.class).setup();
		assertTrue(driver.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 5000));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Intent download = driver.nextScreen(1000);
		assertEquals(Intent.ACTION_VIEW, download.getAction());
		assertEquals(driver.server.downloadUrl, download.getDataString());

		ShadowAlertDialog.reset();
		driver.server.newestVersion = 1;
		Robolectric.buildActivity(MainActivity.class).setup();
		assertFalse(driver.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 2000));
	}

	@Test
	public void backShowsTheExitDialogWhoseOkClosesEveryScreen() {
		MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		AlertDialog dialog = back(home);
		assertEquals("确定退出", shadowOf(dialog).getTitle().toString());
		assertEquals("取消", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
		assertEquals(View.VISIBLE, dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
		assertEquals(View.VISIBLE, dialog.getButton(AlertDialog.BUTTON_POSITIVE).getVisibility());
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Cancel must close the dialog and leave every screen open, with ExitHelper.exit still
		// false.
		assertFalse(dialog.isShowing() || ExitHelper.exit || home.isFinishing() || login.isFinishing());

		// OK ends in System.exit(0): a security manager (allowed on JDK 17) turns that call into an exception
		dialog = back(home);
		SecurityManager none = System.getSecurityManager();
		// The empty checkPermission lets every other check pass; only exit becomes an exception
		// carrying its status.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
		String exit = null;
		try {
			dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
		} catch (SecurityException e) {
			exit = e.getMessage();
		} finally {
			// Puts the previous manager back whether or not the exception came.
			System.setSecurityManager(none);
		}
		assertEquals("exit 0", exit);
		assertTrue(ExitHelper.exit && home.isFinishing() && login.isFinishing());
	}

	private static AlertDialog back(MainActivity home) {
		// Clears the record first, so the dialog returned is the one this key press opened;
		// onKeyDown must report the back key as handled.
		ShadowAlertDialog.reset();
		assertTrue(home.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		return dialog;
	}

	@Test
	public void loginRegistersThePushIdWithTheShop() {
		// After logging in with this phone and password, the app must send its push client id,
		// which the stub server records under the uid the app saved.
		driver.server.passwords.put("13800000001", "secret1");
		Robolectric.buildActivity(MainActivity.class).setup();
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.login_name)).setText("13800000001");
		((EditText) login.findViewById(R.id.new_login_pwd)).setText("secret1");
		login.findViewById(R.id.loginbtn).performClick();
		assertTrue(driver.runUntil(() -> !driver.server.pushIds.isEmpty(), 5000));
		String clientId = PushManager.getInstance().getClientid(driver.app);
		assertNotNull(clientId);
		assertEquals(Map.of(Util.getPreference("uid"), clientId), driver.server.pushIds);
	}
}
