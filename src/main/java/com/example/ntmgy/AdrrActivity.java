/*
 * Shows a 2D map so the user can pick a nearby place from POI search results, then stores the
 * place in the app object and returns its title to the caller. onCreate centres the camera on the
 * app's stored place, or on the "userInfo" preferences as a fallback. Each finished camera move
 * drops a marker at the new centre and searches around it. The four tabs repeat that search with a
 * category keyword. Typing or tapping the search icon runs a keyword search around the stored
 * place and swaps the map for the result list. Tapping a result saves its coordinates and name and
 * finishes the screen.
 */
package com.example.ntmgy;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import bean.MapData;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.LocationSource;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.CameraPosition;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.MarkerOptions;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.poisearch.PoiResult;
import com.amap.api.services.poisearch.PoiSearch;
import com.amap.map2d.demo.util.AMapUtil;

import java.util.ArrayList;

import myapp.MyApp;

import utils.SystemStatusManager;

public class AdrrActivity extends Activity implements LocationSource,
		AMapLocationListener, AMap.OnCameraChangeListener, PoiSearch.OnPoiSearchListener,
		View.OnClickListener {

	private AMap aMap;
	private MapView mapView;
	/**
	 * Set by activate and cleared by deactivate; onLocationChanged does nothing while it is null.
	 */
	private LocationSource.OnLocationChangedListener mListener;
	/**
	 * Built only in activate when null, and destroyed and nulled in deactivate, so each later
	 * activate starts a fresh client.
	 */
	private AMapLocationClient mlocationClient;
	private AMapLocationClientOption mLocationOption;

	//PoiSearch相关
    private ListView resultList;
    /**
     * Replaced on every search, so it always holds the most recent query.
     */
    private PoiSearch.Query query;// Poi查询条件类
	/**
	 * A new instance is made per search and the earlier one is not cancelled, so every search that
	 * completes reports to onPoiSearched.
	 */
	private PoiSearch poiSearch;// POI搜索
    private static final int STROKE_COLOR = Color.argb(180, 3, 145, 255);
    private static final int FILL_COLOR = Color.argb(10, 0, 0, 180);

	//地图中心点
	LatLonPoint pPoint;
	
	private MyApp app;
	ImageView search;
	/**
	 * Starts as the app's city and is overwritten by each successful location fix; every query is
	 * limited to this city.
	 */
	private String city;
	
	private Context context;
	LinearLayout panelLayout;
	private EditText searchEdit;
	/**
	 * Static and reassigned by each onCreate, so it targets the newest instance. A message with
	 * arg1 10 finishes the screen, and other values are ignored.
	 */
	static public Handler h;
	private boolean checkresum;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_addr2);
		Log.e("Activity:", getClass().getName().toString());
		// Makes the status bar translucent on KitKat and later; the tint manager below then
		// colours the area behind it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			Window win = getWindow();
			WindowManager.LayoutParams winParams = win.getAttributes();
			final int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
			winParams.flags |= bits;
			win.setAttributes(winParams);
		}
		SystemStatusManager tintManager = new SystemStatusManager(this);
		tintManager.setStatusBarTintEnabled(true);
		tintManager.setStatusBarTintResource(0);
		mapView = (MapView) findViewById(R.id.map);
		// The MapView must receive onCreate before init calls getMap, and init must run before
		// aMap.moveCamera below.
		mapView.onCreate(savedInstanceState);
		context = this;
		app = (MyApp) context.getApplicationContext();
		city =app.getCity();

		init();
		String checklat = app.getLat();
		String checklng = app.getLng();
		// Only a missing longitude triggers the fallback, and both values then come from
		// preferences with "0" as the default. A null or non-numeric string makes Double.valueOf
		// throw and onCreate fail.
		if (checklng == null || checklng.equals("")) {
			SharedPreferences preferences = this.getSharedPreferences("userInfo",
					MODE_PRIVATE);
			checklat = preferences.getString("lat", "0");
			checklng = preferences.getString("lng", "0");
		}
		// The camera target uses zoom 18, tilt 30 and bearing 30.
		LatLng latLng2 = new LatLng(Double.valueOf(checklat), Double.valueOf(checklng)); 
		aMap.moveCamera(
				CameraUpdateFactory.newCameraPosition(new CameraPosition(latLng2,
						18, 30, 30)));
		search = (ImageView) findViewById(R.id.search_iv);
		panelLayout = (LinearLayout) findViewById(R.id.ll);
		searchEdit = (EditText) findViewById(R.id.search_et);
		// Hides the keyboard and drops focus so the search field does not open the keyboard when
		// the screen appears.
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(searchEdit.getWindowToken(), 0); 
		searchEdit.clearFocus();
		search.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Searches around the stored place rather than pPoint, then hides the map and tabs
				// so only the list shows.
				doSearchQuery2(
						searchEdit.getText().toString(), appPoint());
				mapView.setVisibility(View.GONE);
				panelLayout.setVisibility(View.GONE);
				resultList.setVisibility(View.VISIBLE);

			}
		});
		//关闭界面 调用finish()方法
		ImageView close =(ImageView) findViewById(R.id.closebtn);
		TextWatcher mTextWatcher = new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				System.out.println("-1-onTextChanged-->" + searchEdit.getText().toString() + "<--");
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				System.out.println("-2-beforeTextChanged-->" + searchEdit.getText().toString() + "<--");
			}
			@Override
			public void afterTextChanged(Editable s) {
				System.out.println("-3-afterTextChanged-->" + searchEdit.getText().toString() + "<--");
				// Blank or whitespace-only text does nothing. Any other edit starts a new search,
				// so typing three characters one by one fires three searches.
				if (searchEdit.getText().toString().trim().equals("")){
				}else{
					try {
					doSearchQuery2(
							searchEdit.getText().toString(), appPoint());
					mapView.setVisibility(View.GONE);
					panelLayout.setVisibility(View.GONE);
					resultList.setVisibility(View.VISIBLE);
					}catch (Exception e){
						e.printStackTrace();
					}
				}
			}
		};

		searchEdit.addTextChangedListener(mTextWatcher);
		
		close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		h = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.arg1) {
				case 10: //关闭当前界面
					finish();
					break;

				default:
					break;
				}
			}
		};
	
	}

	/**
	 * The app's place for a keyword search. Without a stored longitude it falls back to the
	 * "userInfo" place, as onCreate does for the camera.
	 */
	private LatLonPoint appPoint() {
		String checklat = app.getLat();
		String checklng = app.getLng();
		if (checklng == null || checklng.equals("")) {
			SharedPreferences preferences = this.getSharedPreferences("userInfo",
					MODE_PRIVATE);
			checklat = preferences.getString("lat", "0");
			checklng = preferences.getString("lng", "0");
		}
		return new LatLonPoint(Double.valueOf(checklat), Double.valueOf(checklng));
	}

	/**
	 * Gets aMap only once and registers the camera listener that drives onCameraChangeFinish. It
	 * also wires the four tabs to this activity's onClick.
	 */
	private void init() {
    	resultList=(ListView)findViewById(R.id.lv);
		if (aMap == null) {
			aMap = mapView.getMap();
		}
		aMap.setOnCameraChangeListener(this);
		tabText1=(TextView)findViewById(R.id.tv1);
		tabText2=(TextView)findViewById(R.id.tv2);
		tabText3=(TextView)findViewById(R.id.tv3);
		tabText4=(TextView)findViewById(R.id.tv4);

		tabLine1=findViewById(R.id.line1);
		tabLine2=findViewById(R.id.line2);
		tabLine3=findViewById(R.id.line3);
		tabLine4=findViewById(R.id.line4);

		tabText1.setOnClickListener(this);
		tabText2.setOnClickListener(this);
		tabText3.setOnClickListener(this);
		tabText4.setOnClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		mapView.onResume();
		
	}

	@Override
	protected void onPause() {
		super.onPause();
		mapView.onPause();
		// deactivate stops and destroys the location client on every pause, and onResume does not
		// restart it.
		deactivate();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mapView.onSaveInstanceState(outState);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mapView.onDestroy();
		// The client is usually already null here, because onPause ran deactivate.
		if(null != mlocationClient){
			mlocationClient.onDestroy();
		}
	}

	/**
	 * 定位回调函数
	 */
	@Override
	public void onLocationChanged(AMapLocation amapLocation) {
		// An error code of 0 means success. The fix is forwarded so the map draws the location
		// dot, and city is updated. Stopping the client means one good fix produces one zoom and
		// one search around that point.
		if (mListener != null && amapLocation != null) {
			if (amapLocation != null
					&& amapLocation.getErrorCode() == 0) {
				mListener.onLocationChanged(amapLocation);// 显示系统小蓝点 


				Log.i(">>>>>>>>>>>>>>>>>>>", amapLocation.getAddress());
				city = amapLocation.getCity();

				aMap.moveCamera(CameraUpdateFactory.zoomTo(15));
				mlocationClient.stopLocation();
				doSearchQuery("", new LatLonPoint(amapLocation.getLatitude(), amapLocation.getLongitude()));
			} else {
				String errText = amapLocation.getErrorCode()+ ": " + amapLocation.getErrorInfo();
				Log.e("AmapErr",errText);
			}
		}
	}

	/**
	 * 激活定位
	 */
	@Override
	public void activate(LocationSource.OnLocationChangedListener listener) {
		mListener = listener;
		if (mlocationClient == null) {
			mlocationClient = new AMapLocationClient(this);
			mLocationOption = new AMapLocationClientOption();
			//设置定位监听
			mlocationClient.setLocationListener(this);
			//设置为高精度定位模式
			mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
			
			//设置定位参数
			mlocationClient.setLocationOption(mLocationOption);
			mlocationClient.startLocation();
		}
	}

	/**
	 * 停止定位
	 */
	@Override
	public void deactivate() {
		mListener = null;
		if (mlocationClient != null) {
			mlocationClient.stopLocation();
			mlocationClient.onDestroy();
		}
		mlocationClient = null;
	}

	@Override
	public void onCameraChange(CameraPosition arg0) {
		
	}

	@Override
	public void onCameraChangeFinish(CameraPosition postion) {
		// Clearing removes the previous marker, and pPoint must be set before
		// addMarkerInScreenCenter reads it.
		aMap.clear();
		pPoint = new LatLonPoint(postion.target.latitude,  
				postion.target.longitude);
		addMarkerInScreenCenter();
		doSearchQuery("", new LatLonPoint(postion.target.latitude,  
				postion.target.longitude));
		
	}

	private void addMarkerInScreenCenter() 
	{ 
		aMap.clear();
		LatLng latLng = aMap.getCameraPosition().target;  
		aMap.getProjection().toScreenLocation(latLng);
		// The marker is placed at pPoint, which onCameraChangeFinish has just set to the camera
		// target.
		aMap.addMarker(new MarkerOptions()
		.position(AMapUtil.convertToLatLng(pPoint))
		.icon(BitmapDescriptorFactory
		.fromResource(R.drawable.gps_point)));
	}  
	
	/**
	 * Asks for the first page only, at most 30 items, within a 100000-metre circle around the
	 * point with results sorted by distance. When the point is null, the query is built and stored
	 * but no search runs.
	 */
	protected void doSearchQuery(String searchKey, LatLonPoint searchLatlonPoint) {
		query = new PoiSearch.Query(searchKey, "", city);
		query.setPageSize(30);// 设置每页最多返回多少条poiitem
		query.setPageNum(0);// 设置查第一页

		if (searchLatlonPoint != null) {
			poiSearch = new PoiSearch(this, query);
			poiSearch.setOnPoiSearchListener(this);
			poiSearch.setBound(new PoiSearch.SearchBound(searchLatlonPoint, 100000, true));

			poiSearch.searchPOIAsyn();// 异步搜索
		}
	}

	/**
	 * Builds the same query and bound as doSearchQuery, differing only in the city log line.
	 */
	protected void doSearchQuery2(String searchKey, LatLonPoint searchLatlonPoint) {
		Log.i(">>>>>>>>>>>>",""+city);// city is null before the first fix, and Android's Log throws on a null message
		query = new PoiSearch.Query(searchKey, "", city);
		query.setPageSize(30);// 设置每页最多返回多少条poiitem
		query.setPageNum(0);// 设置查第一页

		if (searchLatlonPoint != null) {
			poiSearch = new PoiSearch(this, query);
			poiSearch.setOnPoiSearchListener(this);
			poiSearch.setBound(new PoiSearch.SearchBound(searchLatlonPoint, 100000, true));

			poiSearch.searchPOIAsyn();// 异步搜索
		}
	}

	@Override
	public void onPoiItemSearched(PoiItem arg0, int arg1) {
		
	}

	@Override
	public void onPoiSearched(final PoiResult poiResult, int arg1) {
        // The result code arg1 is not read, so the list is filled from whatever poiResult holds.
        ArrayList<PoiItem> pois = poiResult.getPois();
        MapData map = new MapData(this, pois);

		resultList.setAdapter(map);
		map.notifyDataSetChanged();
		resultList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// arg2 is taken as the index into poiResult's list. The coordinates are stored as
				// decimal strings, and these are the values onCreate and appPoint read next time.
				app.setLat(""+ poiResult.getPois().get(arg2).getLatLonPoint().getLatitude());
				app.setLng(""+ poiResult.getPois().get(arg2).getLatLonPoint().getLongitude());
				app.setMapName(poiResult.getPois().get(arg2).getTitle());
				// The title is attached to the intent this activity was launched with, and that
				// intent is returned below.
				getIntent().putExtra("resultinfo", poiResult.getPois().get(arg2).getTitle());
				Log.e(">>>>>>>>>>>>>>", poiResult.getPois().get(arg2).getTitle());
				// The chosen title is returned under "resultinfo" on the intent this screen was
				// started with.
				setResult(RESULT_OK, getIntent());
				finish();
			}
		});

	}
	
	/*--------------------------------------------------------------*/

	private TextView tabText1;
	private TextView tabText2;
	private TextView tabText3;
	private TextView tabText4;
	private LinearLayout rowLayout1;
	private LinearLayout rowLayout2;
	private LinearLayout rowLayout3;
	private LinearLayout rowLayout4;
	/**
	 * Underline views for the four tabs; only the selected tab's underline is shown.
	 */
	View tabLine1;
	View tabLine2;
	View tabLine3;
	View tabLine4;

	/**
	 * Puts all four tabs back to grey text and hides every underline, so onClick can then
	 * highlight exactly one.
	 */
	public void resetColor(){
		tabText1.setTextColor(Color.rgb(56,56,56));
		tabText2.setTextColor(Color.rgb(56,56,56));
		tabText3.setTextColor(Color.rgb(56,56,56));
		tabText4.setTextColor(Color.rgb(56,56,56));

		tabLine1.setBackgroundColor(Color.rgb(56,56,56));
		tabLine2.setBackgroundColor(Color.rgb(56,56,56));
		tabLine3.setBackgroundColor(Color.rgb(56,56,56));
		tabLine4.setBackgroundColor(Color.rgb(56,56,56));


		tabLine2.setVisibility(View.GONE);
		tabLine1.setVisibility(View.GONE);
		tabLine3.setVisibility(View.GONE);
		tabLine4.setVisibility(View.GONE);


	}

	@Override
	public void onClick(View v) {

		switch (v.getId()){
			case R.id.tv1:
				resetColor();
				tabLine1.setVisibility(View.VISIBLE);
				tabText1.setTextColor(0xffff6e6e);
				tabLine1.setBackgroundColor(0xffff6e6e);
				doSearchQuery("",  pPoint);
				break;
			case R.id.tv2:
				resetColor();
				tabText2.setTextColor(0xffff6e6e);
				tabLine2.setVisibility(View.VISIBLE);
				tabLine2.setBackgroundColor(0xffff6e6e);
				doSearchQuery("写字楼",  pPoint);

				break;
			case R.id.tv3:
				resetColor();
				tabText3.setTextColor(0xffff6e6e);
				tabLine3.setVisibility(View.VISIBLE);
				tabLine3.setBackgroundColor(0xffff6e6e);

				doSearchQuery("小区",  pPoint);

				break;
			case R.id.tv4:
				resetColor();
				tabText4.setTextColor(0xffff6e6e);
				tabLine4.setVisibility(View.VISIBLE);
				tabLine4.setBackgroundColor(0xffff6e6e);

				doSearchQuery("学校",  pPoint);

				break;
		}

	}



}
