/*
 * Robolectric tests of the web-page screens, each of which takes its page link from the "loadurl"
 * extra. The tests play the page by calling the screen's gho2o JavaScript bridge through
 * reflection. They then check what the WebView loaded, which activity started, the login state,
 * the cookies and the native buttons. Several tests loop over the same screen classes so one rule
 * is checked on each, and failure messages name the screen. tearDown clears the static handlers
 * UserCenterActivity.h and SortActivity.h, then closes the driver.
 */
package com.example.ntmgy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.baidu.location.service.Util;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class WebScreensTest {

	private AppDriver driver;

	@Before
	public void setUp() throws Exception {
		driver = new AppDriver();
	}

	@After
	public void tearDown() {
		// These statics outlive each test's activities, so they are nulled before the next test
		// builds new screens.
		UserCenterActivity.h = null;
		SortActivity.h = null;
		driver.close();
	}

	private String link(String query) {
		// Builds index.php links on the driver's server, so link("c=market&act=index") ends in
		// "/index.php?c=market&act=index".
		return driver.server.baseUrl() + "/index.php?" + query;
	}

	private <T extends Activity> ActivityController<T> open(Class<T> screen, String link) {
		// setup() runs create, start and resume, so the tests can read the loaded link as soon as
		// open returns.
		return Robolectric.buildActivity(screen, new Intent(driver.app, screen).putExtra("loadurl", link)).setup();
	}

	static WebView web(Activity screen) {
		return screen.findViewById(R.id.webView);
	}

	static String loaded(Activity screen) {
		return shadowOf(web(screen)).getLastLoadedUrl();
	}

	/** Plays the page: calls the screen's gho2o bridge, then runs the main looper. */
	static void page(Activity screen, String method, Object... args) throws Exception {
		// getJavascriptInterface returns the object the screen registered under the name gho2o.
		Object bridge = shadowOf(web(screen)).getJavascriptInterface("gho2o");
		// Every declared method with this name and argument count is invoked. When none matches,
		// nothing is invoked and no error is raised.
		for (Method m : bridge.getClass().getDeclaredMethods()) {
			if (m.getName().equals(method) && m.getParameterCount() == args.length) {
				// setAccessible lets the call reach methods that are not public.
				m.setAccessible(true);
				m.invoke(bridge, args);
			}
		}
		// Runs whatever the bridge call posted to the main looper before the caller checks the
		// screen.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A tap more than 500 ms after the last one (MyApp.isDoubleCheck drops quicker taps). */
	private static void tap(View view) throws InterruptedException {
		// Sleeping 510 ms clears the 500 ms window by 10 ms.
		Thread.sleep(510);
		view.performClick();
	}

	@Test
	public void everyWebScreenOpensItsLinkWithCookiesAndAnswersTitleResumeAndBack() throws Exception {
		// The cookie preference holds name=value pairs separated by ";". Each screen must hand
		// both pairs to CookieManager for its link.
		Util.savePreference("cookie", "cook_a=1;cook_b=2");
		List<Class<? extends Activity>> screens = List.of(CarActivity.class, KtvActivity.class, CollectActivity.class,
				PingJiaActivity.class, FlowerActivity.class, LifeServiceActivity.class, ServiceShopActivity.class,
				SearchActivity.class, WaiMaiActivity.class, ServiceActivity.class, FlowerShopActivity.class,
				YetOrderActivity.class, TongChengActivity.class, UserCenterActivity.class, OtherWebActivity.class,
				SortActivity.class);
		for (Class<? extends Activity> screenClass : screens) {
			String name = screenClass.getSimpleName();
			// Cookies are cleared before each screen, so a pair set by an earlier screen cannot
			// satisfy the check.
			CookieManager.getInstance().removeAllCookies(null);
			String link = link("c=market&act=index&from=" + name);
			ActivityController<? extends Activity> controller = open(screenClass, link);
			Activity screen = controller.get();
			assertEquals(name, link, loaded(screen));
			String cookies = CookieManager.getInstance().getCookie(link);
			assertTrue(name + ": " + cookies, cookies.contains("cook_a=1") && cookies.contains("cook_b=2"));

			controller.pause().resume(); // back from another screen: ReLoadGet's rule for a market page
			assertEquals(name, "javascript:reloadcart()", loaded(screen));

			// setapptitle must show its text in the screen's title view when the screen has one.
			page(screen, "setapptitle", "标题 " + name);
			TextView title = screen.findViewById(R.id.title);
			if (title != null) { // Ktv, Search and TongCheng have a search bar instead of a title
				assertEquals(name, "标题 " + name, title.getText().toString());
			}

			// With two history entries, the first historyback goes back once and keeps the screen
			// open. With no earlier entry left, the second call finishes the screen.
			shadowOf(web(screen)).pushEntryToHistory(link);
			shadowOf(web(screen)).pushEntryToHistory(link("c=market&act=cat"));
			page(screen, "historyback");
			assertEquals(name, 1, shadowOf(web(screen)).getGoBackInvocations());
			assertFalse(name, screen.isFinishing());
			page(screen, "historyback");
			assertTrue(name, screen.isFinishing());
		}
	}

	@Test
	public void bridgeLeavesTheCallToTheUserAndOpensAShopInAWebScreen() throws Exception {
		List<Class<? extends Activity>> screens = List.of(CarActivity.class, KtvActivity.class, CollectActivity.class,
				PingJiaActivity.class, FlowerActivity.class, LifeServiceActivity.class, ServiceShopActivity.class,
				SearchActivity.class, WaiMaiActivity.class, ServiceActivity.class, FlowerShopActivity.class,
				YetOrderActivity.class, TongChengActivity.class, UserCenterActivity.class, OtherWebActivity.class,
				SortActivity.class);
		// These four screens are not checked for goshop.
		List<Class<?>> withoutGoshop = List.of(KtvActivity.class, SearchActivity.class,
				TongChengActivity.class, SortActivity.class);
		for (Class<? extends Activity> screenClass : screens) {
			String name = screenClass.getSimpleName();
			Activity screen = open(screenClass, link("c=market&act=index")).get();
			// Dropped so that the next started intent is the one the bridge call starts, not one
			// the screen started while opening.
			shadowOf(driver.app).clearNextStartedActivities();
			page(screen, "telphone", "10086");
			Intent dial = shadowOf(driver.app).getNextStartedActivity();
			assertEquals(name, Intent.ACTION_DIAL, dial.getAction()); // the dialler shows the number; the user calls
			// The number passed to telphone becomes a tel: URI on the dial intent.
			assertEquals(name, "tel:10086", dial.getDataString());
			if (!withoutGoshop.contains(screenClass)) {
				// goshop's fourth argument becomes the loadurl of a new SortActivity, here a link
				// with shop id 7.
				page(screen, "goshop", "7", "1", "花店", link("c=waimai&act=homesev&id=7"));
				Intent shop = shadowOf(driver.app).getNextStartedActivity();
				assertEquals(name, SortActivity.class.getName(), shop.getComponent().getClassName());
				assertEquals(name, link("c=waimai&act=homesev&id=7"), shop.getStringExtra("loadurl"));
			}
		}
	}

	@Test
	public void aPageOfAnotherSiteGetsNoShopCookies() {
		Util.savePreference("cookie", "logintoken=t1");
		// A link on another host must get none of the shop cookies from the preference, so
		// CookieManager has no cookie for it.
		open(ServiceShopActivity.class, "http://other.example/page");
		assertEquals(null, CookieManager.getInstance().getCookie("http://other.example/page"));
	}

	@Test
	public void eachUserCenterAnswersItsOwnPage() throws Exception {
		UserCenterActivity first = open(UserCenterActivity.class, link("c=user_center&act=index")).get();
		// A second screen of the same class is open when the first one's bridge is called. Its
		// title must stay unchanged, so each bridge answers only the screen that registered it.
		UserCenterActivity second = open(UserCenterActivity.class, link("c=user_center&act=index&page=2")).get();
		page(first, "setapptitle", "我的");
		assertEquals("我的", ((TextView) first.findViewById(R.id.title)).getText().toString());
		assertFalse("我的".equals(((TextView) second.findViewById(R.id.title)).getText().toString()));
	}

	@Test
	public void sortPageAnswersItsSiblingsCallsAndGoLoginOpensLoginWithTheGourl() throws Exception {
		Activity sort = open(SortActivity.class, link("c=site&act=gotopay")).get();
		List<String> calls = new ArrayList<>();
		// Collects the names the bridge declares; the check needs these five names among them.
		for (Method m : shadowOf(web(sort)).getJavascriptInterface("gho2o").getClass().getDeclaredMethods()) {
			calls.add(m.getName());
		}
		assertTrue(calls.toString(), calls.containsAll(List.of("goLogin", "loading", "hideloading", "remind", "Log")));
		// goLogin's argument reaches LoginActivity as the gourl extra.
		page(sort, "goLogin", link("c=user_center&act=orderdet"));
		Intent login = shadowOf(driver.app).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		assertEquals(link("c=user_center&act=orderdet"), login.getStringExtra("gourl"));
	}

	@Test
	public void otherWebOpensALinkInItsOwnPage() throws Exception {
		Activity screen = open(OtherWebActivity.class, link("c=news&act=index")).get();
		// loadurl replaces the page in the same WebView instead of starting another screen.
		page(screen, "loadurl", link("c=news&act=show"));
		assertEquals(link("c=news&act=show"), loaded(screen));
	}

	@Test
	public void resumeRefreshesThePageByReLoadGetsRules() {
		// link -> what the page gets when the user comes back; "reload" = WebView.reload(), null = nothing
		String[][] rules = {
				{ "c=market&act=cat", "javascript:reloadcart()" },
				{ "c=market&act=h5ajaxcartmarket", "javascript:reloadshop(0)" },
				{ "c=market&act=showgood", "javascript:appreloadcart()" },
				{ "c=user_center&act=orderdet", "javascript:freshpage()" }, // the first matching rule wins
				{ "c=user_waimai&act=orderdet", "reload" },
				{ "c=site&act=index", null },
		};
		// Each rule's link opens a ServiceActivity, then the screen is paused and resumed once.
		// The last loaded URL must then be the rule's JavaScript call, or the link itself for
		// reload and for no action. reload() must have run exactly once only for reload; for
		// example, c=site&act=index leaves the link as the last URL with zero reloads.
		for (String[] rule : rules) {
			String link = link(rule[0]);
			ActivityController<ServiceActivity> controller = open(ServiceActivity.class, link);
			WebView web = web(controller.get());
			assertEquals(0, shadowOf(web).getReloadInvocations()); // the first resume leaves the page alone
			controller.pause().resume();
			boolean reload = "reload".equals(rule[1]);
			assertEquals(rule[0], reload || rule[1] == null ? link : rule[1], shadowOf(web).getLastLoadedUrl());
			assertEquals(rule[0], reload ? 1 : 0, shadowOf(web).getReloadInvocations());
		}
	}

	@Test
	public void cartAndCollectEditButtons() throws Exception {
		String cart = link("c=market&act=h5ajaxcartmarket");
		CarActivity car = open(CarActivity.class, cart).get();
		TextView carEdit = car.findViewById(R.id.delete);
		// the page finished loading: the app asks the server about this session's cart; an empty one hides the button
		shadowOf(web(car)).getWebViewClient().onPageFinished(web(car), cart);
		assertTrue(driver.runUntil(() -> carEdit.getVisibility() == View.GONE, 5000));
		driver.server.carts.put("", 2); // the visitor put two goods in the cart
		shadowOf(web(car)).getWebViewClient().onPageFinished(web(car), cart);
		assertTrue(driver.runUntil(() -> carEdit.getVisibility() == View.VISIBLE, 5000));
		// Each tap flips the cart button between its two labels. Entering edit mode also loads
		// marketcartEdit, while leaving it is checked only by the label.
		tap(carEdit);
		assertEquals("完成", carEdit.getText().toString());
		assertEquals("javascript:marketcartEdit()", loaded(car));
		tap(carEdit);
		assertEquals("编辑", carEdit.getText().toString());

		CollectActivity collect = open(CollectActivity.class, link("c=user_collect&act=collect")).get();
		TextView edit = collect.findViewById(R.id.delete);
		View done = collect.findViewById(R.id.complete);
		View close = collect.findViewById(R.id.closebtn);
		// In the collect screen, the first tap enters edit mode and the second tap, still in edit
		// mode, loads deleteCollect. The complete button then leaves edit mode, resets the label
		// and brings the close button back.
		tap(edit);
		assertEquals("删除", edit.getText().toString());
		assertEquals("javascript:showEditCollectBtn()", loaded(collect));
		assertTrue(done.getVisibility() == View.VISIBLE && close.getVisibility() == View.GONE);
		tap(edit);
		assertEquals("javascript:deleteCollect()", loaded(collect));
		done.performClick();
		assertEquals("javascript:hideEditCollectBtn()", loaded(collect));
		assertEquals("编辑", edit.getText().toString());
		assertTrue(done.getVisibility() == View.GONE && close.getVisibility() == View.VISIBLE);
	}

	@Test
	public void serviceShopTabsSwitchTheListAndTheHighlight() {
		ServiceShopActivity screen = open(ServiceShopActivity.class, link("c=service&act=homesev")).get();
		TextView shop = screen.findViewById(R.id.shop);
		TextView goods = screen.findViewById(R.id.goods);
		int main = driver.app.getResources().getColor(R.color.main_color);
		int white = driver.app.getResources().getColor(R.color.white);
		// Each tab loads its own JavaScript call and takes main_color, while the other tab turns
		// white.
		shop.performClick();
		assertEquals("javascript:clickshop()", loaded(screen));
		assertEquals(List.of(main, white), List.of(shop.getCurrentTextColor(), goods.getCurrentTextColor()));
		goods.performClick();
		assertEquals("javascript:clickgoods()", loaded(screen));
		assertEquals(List.of(white, main), List.of(shop.getCurrentTextColor(), goods.getCurrentTextColor()));
	}

	@Test
	public void flowerShopHeartShowsAndTogglesTheFavourite() throws Exception {
		FlowerShopActivity screen = open(FlowerShopActivity.class, link("c=waimai&act=homesev")).get();
		assertEquals(View.GONE, screen.findViewById(R.id.img_share1).getVisibility()); // share only on a goods page
		ImageView heart = screen.findViewById(R.id.bt_search);
		page(screen, "checkcollect", "1"); // the shop is a favourite
		assertEquals(R.drawable.solid_heart, shadowOf(heart.getDrawable()).getCreatedFromResId());
		// What the heart does depends on the last check call: after a favourite shop it loads
		// delFav, and after goods that are not a favourite it loads myFavGd.
		heart.performClick();
		assertEquals("javascript:delFav()", loaded(screen));
		page(screen, "checkgoodcollect", "0"); // the goods are not
		assertEquals(R.drawable.hollow_heart, shadowOf(heart.getDrawable()).getCreatedFromResId());
		heart.performClick();
		assertEquals("javascript:myFavGd()", loaded(screen));
	}

	@Test
	public void yetOrderCommentPopupSendsTheTextToThePage() throws Exception {
		YetOrderActivity screen = open(YetOrderActivity.class, link("c=user_center&act=order")).get();
		// doinput's first argument labels the popup, and its fourth is the id passed back with the
		// typed text.
		page(screen, "doinput", "说说这单", "", "", "order7");
		PopupWindow popup = shadowOf(driver.app).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		View view = popup.getContentView();
		assertEquals("说说这单", ((TextView) view.findViewById(R.id.extview1)).getText().toString());
		((EditText) view.findViewById(R.id.editText1)).setText("很好's");
		view.findViewById(R.id.saveedite1).performClick();
		// The single quote in the typed text is escaped with a backslash inside the quoted
		// JavaScript argument, and saving closes the popup.
		assertEquals("javascript:returninput('order7','很好\\'s')", loaded(screen));
		assertFalse(popup.isShowing());
	}

	@Test
	public void pingJiaAndYetOrderLogOut() throws Exception {
		Util.savePreference("cookie", "logintoken=t1");
		for (Class<? extends Activity> screenClass : List.of(PingJiaActivity.class, YetOrderActivity.class)) {
			// Set again on each round because the previous round's userout cleared it.
			driver.app.getSharedPreferences("login", 0).edit().putString("islogin", "true").commit();
			// A user center is opened first so the test can check that userout also finishes it.
			UserCenterActivity userCenter = open(UserCenterActivity.class, link("c=user_center&act=index")).get();
			Activity screen = open(screenClass, link("c=user_center&act=order")).get();
			// Cleared so that the next started intent is the one userout starts.
			shadowOf(driver.app).clearNextStartedActivities();
			assertTrue(CookieManager.getInstance().getCookie(link("")).contains("logintoken=t1"));
			page(screen, "userout");
			String name = screenClass.getSimpleName();
			// userout must log out, remove every cookie, finish both screens and start
			// LoginActivity.
			assertFalse(name, driver.app.isLogin());
			assertFalse(name, CookieManager.getInstance().hasCookies()); // the session cookie is gone
			assertTrue(name, userCenter.isFinishing() && screen.isFinishing());
			assertEquals(name, LoginActivity.class.getName(),
					shadowOf(driver.app).getNextStartedActivity().getComponent().getClassName());
		}
	}
}
