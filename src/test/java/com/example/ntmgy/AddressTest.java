/*
 * Robolectric tests of how the app learns and changes the delivery place: a fix from the location
 * SDK, the map picker screen and the typed-address screen. Each test checks what ends up in MyApp
 * and what is sent back to the open shop's web page. A fresh AppDriver per test starts the stub
 * shop server and points the app at it. Private fields of MyApp and AdrrActivity are reached by
 * reflection, to swap in a counting location client or to read the last place search. page() lets
 * the looper and network threads run before reading the WebView, since the shop reacts
 * asynchronously.
 */
package com.example.ntmgy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.poisearch.PoiResult;
import com.amap.api.services.poisearch.PoiSearch;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import myapp.MyApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AddressTest {

	/**
	 * Fresh for each test; it owns the stub server, which close() stops in tearDown.
	 */
	private AppDriver driver;

	@Before
	public void setUp() throws Exception {
		driver = new AppDriver();
	}

	@After
	public void tearDown() {
		// Static fields outlive both activity and test, so they are reset here: the shop's handler
		// is cleared, and locationlocal goes back to true because one test sets it to false.
		WaiMaiActivity.h = null;
		MyApp.locationlocal = true;
		driver.close();
	}

	/** The location SDK's client, counting the starts and stops MyApp asks for. */
	private static class CountingClient extends AMapLocationClient {
		/**
		 * These overrides only count and never call super, so no real location request runs.
		 */
		int starts, stops;
		CountingClient(Context context) {
			super(context);
		}
		@Override public void startLocation() {
			starts++;
		}
		@Override public void stopLocation() {
			stops++;
		}
	}

	/**
	 * getDeclaredField sees only fields declared on owner itself, not inherited ones, and throws
	 * NoSuchFieldException for an unknown name; setAccessible opens private fields.
	 */
	private static Field field(Class<?> owner, String name) throws Exception {
		Field f = owner.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	/**
	 * setup() takes the shop through create, start and resume, with loadurl aimed at the stub
	 * server's waimai index.
	 */
	private ActivityController<WaiMaiActivity> openShop() {
		Intent open = new Intent(driver.app, WaiMaiActivity.class).putExtra("loadurl", driver.server.baseUrl() + "/index.php?c=waimai&act=index");
		return Robolectric.buildActivity(WaiMaiActivity.class, open).setup();
	}

	/**
	 * The condition never holds, so the full 200 ms always passes before reading; the result may
	 * be a javascript: call rather than a page URL.
	 */
	private String page(Activity screen) {
		driver.runUntil(() -> false, 200);
		return shadowOf((WebView) screen.findViewById(R.id.webView)).getLastLoadedUrl();
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void locationFixFillsTheAppPlaceStopsAndTellsTheOpenShop() throws Exception {
		// The client is swapped in before the shop opens. Fine location alone gives no start;
		// after coarse is granted too, one pause/resume cycle starts it once, so starting needs
		// both permissions and is tried again on resume.
		CountingClient client = new CountingClient(driver.app);
		field(MyApp.class, "locationClient").set(driver.app, client);
		shadowOf(driver.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		ActivityController<WaiMaiActivity> shop = openShop();
		assertEquals(0, client.starts);
		shadowOf(driver.app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
		shop.pause().resume();
		assertEquals(1, client.starts);

		// A fix with no error code: the listener must copy city, district and coordinates into
		// MyApp, stop the client once, and call the shop page's ghgetLoalcation with lat, lng and
		// the district.
		AMapLocation fix = new AMapLocation("gps");
		fix.setCity("云溪市");
		fix.setDistrict("南湖区");
		fix.setLatitude(30.2512);
		fix.setLongitude(120.1423);
		((AMapLocationListener) field(MyApp.class, "locationListener").get(driver.app)).onLocationChanged(fix);
		assertEquals(List.of("云溪市", "南湖区", "30.2512", "120.1423"),
				List.of(driver.app.getCity(), driver.app.getMapName(), driver.app.getLat(), driver.app.getLng()));
		assertEquals(1, client.stops);
		assertEquals("javascript:ghgetLoalcation('30.2512','120.1423','南湖区')", page(shop.get()));
	}

	@Test
	public void aFixWithAnErrorStoresNothingAndKeepsLocating() throws Exception {
		CountingClient client = new CountingClient(driver.app);
		field(MyApp.class, "locationClient").set(driver.app, client);
		// A connection error must leave lat and city null and issue no stop, so locating carries
		// on; only the failure toast appears.
		AMapLocation failed = new AMapLocation("lbs");
		failed.setErrorCode(AMapLocation.ERROR_CODE_FAILURE_CONNECTION);
		((AMapLocationListener) field(MyApp.class, "locationListener").get(driver.app)).onLocationChanged(failed);
		assertEquals(Arrays.asList(null, null, 0), Arrays.asList(driver.app.getLat(), driver.app.getCity(), client.stops));
		assertEquals("定位失败！", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void locationRunsOnWhenTheOldScreenStopsAfterTheNewOneResumed() throws Exception {
		CountingClient client = new CountingClient(driver.app);
		field(MyApp.class, "locationClient").set(driver.app, client);
		shadowOf(driver.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		// Two instances of the same screen: the first pauses, the second resumes, then the first
		// stops. Because a screen is still in front, locating must go on; only when the second
		// stops too does stopLocation run, once.
		ActivityController<ChangecityActivity> first = Robolectric.buildActivity(ChangecityActivity.class).setup().pause();
		ActivityController<ChangecityActivity> second = Robolectric.buildActivity(ChangecityActivity.class).setup();
		first.stop();
		assertEquals(0, client.stops);
		second.pause().stop(); // the app went to the background
		assertEquals(1, client.stops);
	}

	/** The last place search the map sent: its keyword, and the app's city and place around which it looks. */
	private PoiSearch searched(AdrrActivity map, String keyword) throws Exception {
		// The city and centre checked here are the ones
		// mapSearchesAroundTheAppPlaceAndTheChoiceGoesBackToTheShop puts on MyApp, so this helper
		// fits only that test; coordinates compare within 1e-4.
		PoiSearch search = (PoiSearch) field(AdrrActivity.class, "poiSearch").get(map);
		assertEquals(keyword, search.getQuery().getQueryString());
		assertEquals("云溪市", search.getQuery().getCity());
		assertEquals(30.2741, search.getBound().getCenter().getLatitude(), 1e-4);
		assertEquals(120.1551, search.getBound().getCenter().getLongitude(), 1e-4);
		return search;
	}

	@Test
	public void mapSearchesAroundTheAppPlaceAndTheChoiceGoesBackToTheShop() throws Exception {
		// The app's place, which the map should open on and search around.
		driver.app.setCity("云溪市");
		driver.app.setLat("30.2741");
		driver.app.setLng("120.1551");
		WaiMaiActivity shop = openShop().get();
		// Calls the bridge's choiceaddress as the page's JavaScript would. It must start
		// AdrrActivity for a result, and the map screen is built from that very intent.
		Object bridge = shadowOf((WebView) shop.findViewById(R.id.webView)).getJavascriptInterface("gho2o");
		bridge.getClass().getMethod("choiceaddress").invoke(bridge);
		ShadowActivity.IntentForResult asked = shadowOf(shop).getNextStartedActivityForResult();
		AdrrActivity map = Robolectric.buildActivity(AdrrActivity.class, asked.intent).setup().get();

		// the camera opened on the app's place; its finished move put the marker there and searched nearby
		MapView mapView = map.findViewById(R.id.map);
		LatLng centre = mapView.getMap().getCameraPosition().target;
		assertEquals(30.2741, centre.latitude, 1e-4);
		assertEquals(120.1551, centre.longitude, 1e-4);
		assertEquals(1, mapView.getMap().getMapScreenMarkers().size());
		assertEquals(30.2741, mapView.getMap().getMapScreenMarkers().get(0).getPosition().latitude, 1e-4);
		searched(map, "");
		// Each tab searches again with its own keyword; tv1, clicked last, brings back the empty
		// keyword of the first search.
		int[] tabs = {R.id.tv2, R.id.tv3, R.id.tv4, R.id.tv1};
		String[] keywords = {"写字楼", "小区", "学校", ""};
		for (int i = 0; i < tabs.length; i++) {
			map.findViewById(tabs[i]).performClick();
			searched(map, keywords[i]);
		}

		((EditText) map.findViewById(R.id.search_et)).setText("南湖");
		// Typing alone is enough to search, with no tap on the search icon, and it swaps the map
		// for the result list.
		PoiSearch search = searched(map, "南湖");
		ListView list = map.findViewById(R.id.lv);
		assertEquals(View.GONE, mapView.getVisibility());
		assertEquals(View.VISIBLE, list.getVisibility());

		// the AMap server's answer
		ArrayList<PoiItem> places = new ArrayList<>();
		places.add(new PoiItem("1", new LatLonPoint(30.2512, 120.1423), "南湖公园", "云溪市南湖区湖滨路12号"));
		places.add(new PoiItem("2", new LatLonPoint(30.2437, 120.1319), "南湖大学", "云溪市南湖区学院路100号"));
		// The answer goes straight to the screen's onPoiSearched callback, as the SDK would
		// deliver it after a search.
		map.onPoiSearched(PoiResult.createPagedResult(search.getQuery(), search.getBound(), null, null, 30, 1, places), 1000);
		View row = list.getAdapter().getView(1, null, list);
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("南湖大学", text(row, R.id.content));
		assertEquals("云溪市南湖区学院路100号", text(row, R.id.address));

		// Choosing the second row must store its coordinates and name in MyApp and finish the map
		// with RESULT_OK and the name under resultinfo. Passing that result to the shop makes it
		// call ghgetLoalcation with the new place.
		list.performItemClick(row, 1, 1);
		assertEquals(List.of("30.2437", "120.1319", "南湖大学"),
				List.of(driver.app.getLat(), driver.app.getLng(), driver.app.getMapName()));
		assertTrue(map.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(map).getResultCode());
		Intent result = shadowOf(map).getResultIntent();
		assertEquals("南湖大学", result.getStringExtra("resultinfo"));
		shadowOf(shop).receiveResult(asked.intent, Activity.RESULT_OK, result);
		assertEquals("javascript:ghgetLoalcation('30.2437','120.1319','南湖大学')", page(shop));
	}

	@Test
	public void mapWithoutAFixOpensAndSearchesAtTheSavedPlace() throws Exception {
		// With lat and lng empty in MyApp, the map must fall back to the lat and lng in the
		// userInfo preferences. The fallback applies both to the camera and to the search centre
		// after tapping the search icon.
		driver.app.setLat("");
		driver.app.setLng("");
		driver.app.getSharedPreferences("userInfo", Context.MODE_PRIVATE).edit().putString("lat", "30.25").putString("lng", "120.14").commit();
		AdrrActivity map = Robolectric.buildActivity(AdrrActivity.class).setup().get();
		LatLng centre = ((MapView) map.findViewById(R.id.map)).getMap().getCameraPosition().target;
		assertEquals(30.25, centre.latitude, 1e-4);
		assertEquals(120.14, centre.longitude, 1e-4);
		((EditText) map.findViewById(R.id.search_et)).setText("南湖");
		map.findViewById(R.id.search_iv).performClick();
		LatLonPoint around = ((PoiSearch) field(AdrrActivity.class, "poiSearch").get(map)).getBound().getCenter();
		assertEquals(List.of(30.25, 120.14), List.of(around.getLatitude(), around.getLongitude()));
	}

	private ChangecityActivity openChangecity(WaiMaiActivity shop) {
		shop.findViewById(R.id.ll_location).performClick();
		// Tapping the shop's location bar starts an intent, and the screen is built from it so its
		// extras reach ChangecityActivity.
		return Robolectric.buildActivity(ChangecityActivity.class, shadowOf(driver.app).getNextStartedActivity()).setup().get();
	}

	@Test
	public void typedAddressListsTheShopMatchesAndTheChoiceReloadsTheShop() {
		WaiMaiActivity shop = openShop().get();
		String shopPage = page(shop);
		ChangecityActivity screen = openChangecity(shop);
		LinearLayout list = screen.findViewById(R.id.choicecitylist);
		((EditText) screen.findViewById(R.id.search_key)).setText("南湖");
		// Matches come from the stub server, so the test waits up to 5 s for the list to hold four
		// child views; the row at index 1 is then read.
		assertTrue(driver.runUntil(() -> list.getChildCount() == 4, 5000));
		View row = list.getChildAt(1);
		assertEquals("南湖大学", text(row, R.id.content));
		assertEquals("云溪市南湖区学院路100号", text(row, R.id.address));

		((WebView) shop.findViewById(R.id.webView)).loadUrl("about:blank"); // the page moved on
		row.performClick();
		// Here the stored coordinates carry five decimals, unlike the map screen's. The shop's
		// addressname view must show the chosen name.
		assertEquals(List.of("30.24370", "120.13190", "南湖大学"),
				List.of(driver.app.getLat(), driver.app.getLng(), driver.app.getMapName()));
		assertTrue(screen.isFinishing());
		assertEquals(shopPage, page(shop));
		assertEquals("南湖大学", text(shop.getWindow().getDecorView(), R.id.addressname));
	}

	@Test
	public void quickTypingListsOnlyTheLastWordsMatches() {
		ChangecityActivity screen = openChangecity(openShop().get());
		LinearLayout list = screen.findViewById(R.id.choicecitylist);
		((EditText) screen.findViewById(R.id.search_key)).setText("西山");
		((EditText) screen.findViewById(R.id.search_key)).setText("北塘"); // before the first answer came
		// Waits the full 1.5 s. By then only the second word's matches may be listed, so a late
		// answer to the first search must neither replace them nor be added to them.
		driver.runUntil(() -> false, 1500);
		List<String> shown = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++) {
			shown.add(text(list.getChildAt(i), R.id.content));
		}
		assertEquals(List.of("北塘工业园", "北塘实验小学", "云溪国际机场"), shown);
	}

	@Test
	public void noMatchListsNothingAndRelocateOrCloseLeave() {
		WaiMaiActivity shop = openShop().get();
		ChangecityActivity screen = openChangecity(shop);
		LinearLayout list = screen.findViewById(R.id.choicecitylist);
		((EditText) screen.findViewById(R.id.search_key)).setText("月球");
		// runUntil returns false when no row appears within 1.5 s.
		assertFalse(driver.runUntil(() -> list.getChildCount() > 0, 1500));

		// Set to false first, so the relocate button is seen to turn it back to true and to close
		// the screen.
		MyApp.locationlocal = false;
		screen.findViewById(R.id.reLoaciton).performClick();
		assertTrue(MyApp.locationlocal);
		assertTrue(screen.isFinishing());
		ChangecityActivity again = openChangecity(shop);
		again.findViewById(R.id.closebtn).performClick();
		assertTrue(again.isFinishing());
	}
}
