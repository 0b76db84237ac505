/*
 * Robolectric tests of the start screen's routing. Each test sets up preferences, slide rows or
 * the server's start config, then launches StartActivity through AppDriver and answers the
 * permission request. It then reads which screen starts next, or null when none starts within the
 * timeout. First launches store the server's start config in the "start" preferences and its
 * slides in the slid table. Later launches show an ad with a countdown before MainActivity, and
 * the user can skip it.
 */
package com.example.ntmgy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.TextView;

import dbclass.DBOpenHelper;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import view.MyViewPager;

@RunWith(RobolectricTestRunner.class)
public class SplashTest {

	private AppDriver driver;

	@Before
	public void setUp() throws Exception {
		driver = new AppDriver();
	}

	@After
	public void tearDown() {
		driver.close();
	}

	/**
	 * The "start" preferences hold the image links and switches copied from the server's start
	 * config.
	 */
	private SharedPreferences start() {
		return driver.app.getSharedPreferences("start", Context.MODE_PRIVATE);
	}

	/**
	 * An Appset "first" value of "1" makes the app treat this as a later launch, so it goes to the
	 * ad countdown instead of the first-launch routing.
	 */
	private void laterLaunch() {
		driver.app.getSharedPreferences("Appset", Context.MODE_PRIVATE).edit().putString("first", "1").commit();
	}

	@Test
	public void firstLaunchWithoutSlidesStoresTheConfigAndOpensMain() {
		driver.launch();
		driver.answerPermissions(true);
		// With open_animation at "0", a first launch goes straight to MainActivity.
		Intent next = driver.nextScreen(5000);
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

		// Every stored image link is the server's base URL plus "/img/" and a file name.
		String prefix = driver.server.baseUrl() + "/img/";
		assertEquals(prefix + "start.png", start().getString("img", ""));
		assertEquals(prefix + "advert.png", start().getString("android_advert", ""));
		assertEquals("1", start().getString("open_appadvert", ""));
		assertEquals("0", start().getString("open_animation", ""));
		Cursor rows = new DBOpenHelper(driver.app).getReadableDatabase().rawQuery("select img from slid", null);
		List<String> slides = new ArrayList<>();
		while (rows.moveToNext()) {
			slides.add(rows.getString(0));
		}
		// The table must hold exactly these three slide links, one row each, in this order.
		assertEquals(List.of(prefix + "slide1.png", prefix + "slide2.png", prefix + "slide3.png"), slides);
	}

	@Test
	public void firstLaunchWithSlidesShowsEachSlideThenTheAd() {
		// Setting open_animation to "1" sends the first launch to the slides screen instead of
		// MainActivity.
		driver.server.startConfig.put("open_animation", "1");
		driver.launch();
		driver.answerPermissions(true);
		Intent slidesIntent = driver.nextScreen(5000);
		assertEquals(SlidFramentActicityd.class.getName(), slidesIntent.getComponent().getClassName());

		SlidFramentActicityd slides = Robolectric.buildActivity(SlidFramentActicityd.class, slidesIntent).setup().get();
		MyViewPager pager = slides.findViewById(R.id.view_pager2);
		assertEquals(3, pager.getAdapter().getCount());
		List<Integer> pages = new ArrayList<>();
		// The callback records the pager's current item only when it differs from the last one
		// recorded. So pages holds the order the slides were shown before the next screen starts.
		Intent next = driver.nextScreen(12000, () -> {
			if (pages.isEmpty() || pages.get(pages.size() - 1) != pager.getCurrentItem()) {
				pages.add(pager.getCurrentItem());
			}
		});
		assertEquals(List.of(0, 1, 2), pages);
		assertEquals(StartActivity.class.getName(), next.getComponent().getClassName());
		// After the last slide, StartActivity is opened again with the extra bj set to "1".
		assertEquals("1", next.getStringExtra("bj"));
	}

	@Test
	public void aSlideRebuiltOrRestoredKeepsTheSlidesRunning() {
		// One slide row is written straight to the table, so the slides screen has exactly one
		// page without any launch.
		new DBOpenHelper(driver.app).getWritableDatabase().execSQL("insert into slid (img) values(?)", new Object[]{driver.server.baseUrl() + "/img/slide1.png"});
		ActivityController<SlidFramentActicityd> slides = Robolectric.buildActivity(SlidFramentActicityd.class).setup();
		FragmentManager fm = slides.get().getSupportFragmentManager();
		Fragment page = fm.getFragments().get(0);
		fm.beginTransaction().detach(page).commitNow();
		fm.beginTransaction().attach(page).commitNow(); // the page's view is built again
		slides.recreate(); // as on rotation: the restored page has no image set
		// The adapter must still report one page after the page view was rebuilt and the activity
		// recreated.
		assertEquals(1, ((MyViewPager) slides.get().findViewById(R.id.view_pager2)).getAdapter().getCount());
	}

	@Test
	public void laterLaunchCountsDownTheAdThenOpensMain() {
		laterLaunch();
		StartActivity screen = driver.launch();
		driver.answerPermissions(true);
		TextView badge = screen.findViewById(R.id.tv_backNum);
		List<String> shown = new ArrayList<>();
		// A badge text is recorded only when it changes and only while the skip area is visible;
		// the expected run is 3, 2, 1, 0, then MainActivity.
		Intent next = driver.nextScreen(12000, () -> {
			if (screen.findViewById(R.id.ll_backtime).getVisibility() == View.VISIBLE
					&& (shown.isEmpty() || !shown.get(shown.size() - 1).equals(badge.getText().toString()))) {
				shown.add(badge.getText().toString());
			}
		});
		assertEquals(List.of("3", "2", "1", "0"), shown);
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
	}

	@Test
	public void skipDuringTheAdOpensMainOnce() {
		laterLaunch();
		StartActivity screen = driver.launch();
		driver.answerPermissions(true);
		View skip = screen.findViewById(R.id.ll_backtime);
		assertTrue(driver.runUntil(() -> skip.getVisibility() == View.VISIBLE, 5000));
		skip.performClick();
		// The skip tap starts MainActivity at once. The null from nextScreen then shows that the
		// countdown starts no second screen within 8000 ms.
		assertEquals(MainActivity.class.getName(), shadowOf(driver.app).getNextStartedActivity().getComponent().getClassName());
		assertNull(driver.nextScreen(8000));
	}

	@Test
	public void refusedPermissionsShowTheToastAndOpenNothing() {
		driver.launch();
		driver.answerPermissions(false);
		assertEquals("获取权限失败，请在设置授权管理中开启相关权限！", ShadowToast.getTextOfLatestToast());
		// After the refusal, nothing is started within 5000 ms.
		assertNull(driver.nextScreen(5000));
	}

	@Test
	public void afterOneDenialTheNextLaunchAsksAgainAndAllowingOpensMain() {
		driver.launch();
		driver.answerPermissions(false);
		// Android now says a rationale is due, so AndPermission asks StartActivity's rationale listener
		shadowOf(driver.app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_STATE, true);
		driver.launch();
		driver.answerPermissions(true);
		assertEquals(MainActivity.class.getName(), driver.nextScreen(8000).getComponent().getClassName()); // after the ad
	}

	@Test
	public void unreachableServerRoutesByTheCachedAd() {
		laterLaunch();
		start().edit().putString("android_advert", driver.server.baseUrl() + "/img/advert.png").commit();
		// Closing the driver before the launch leaves the server unreachable, while the cached ad
		// link set above stays in the preferences.
		driver.close();
		StartActivity screen = driver.launch();
		driver.answerPermissions(true);
		// no cached open_appadvert counts as on: the countdown runs before the home screen
		assertTrue(driver.runUntil(() -> screen.findViewById(R.id.ll_backtime).getVisibility() == View.VISIBLE, 8000));
		assertEquals(MainActivity.class.getName(), driver.nextScreen(8000).getComponent().getClassName());
	}
}
