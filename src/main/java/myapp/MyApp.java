/*
 * Application subclass that prepares shared services when the process starts and holds app-wide
 * state for other screens. In order, onCreate sets the static context, creates the AMap location
 * client, starts crash reporting, registers activity lifecycle callbacks, enables WebView
 * debugging on debuggable builds, reads a device id, configures the Universal Image Loader
 * singleton, starts location and initialises NoHttp. Location runs on start and on each activity
 * resume. It stops after the first good fix or when no activity is started. A fix fills city,
 * district, lat and lng and signals WaiMaiActivity.h. synCookies copies a stored cookie string
 * into the WebView cookie store for the shop's own pages.
 */
package myapp;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.baidu.location.service.Util;
import com.example.ntmgy.MainActivity;
import com.example.ntmgy.WaiMaiActivity;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.UsingFreqLimitedMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.nostra13.universalimageloader.utils.StorageUtils;
import com.tencent.bugly.crashreport.CrashReport;
import com.yolanda.nohttp.NoHttp;

import java.io.File;
import java.util.Calendar;

import utils.DeviceUuidFactory;

public class MyApp extends Application {
	
	private boolean firstLocation=true;
	
	private String gtId="";
	private String phoneId="";
	/**
	 * Stays null until onCreate runs, so static readers must not use it before the Application
	 * exists.
	 */
	public static Context context=null;
	private ImageLoader imageLoader;

	public static String applaycationName="示例商城";//名字
	
	public boolean isNotic() {
		return notic;
	}
	public void setNotic(boolean notic) {
		this.notic = notic;
	}
	public String getCity() {
		return city;
	}
	public void setCity(String city) {
		this.city = city;
	}
	private boolean notic;//是否有消息
	private String city;//城市信息
	
	
	
	
		/**
		 * Any stored value other than exactly "false" counts as logged in, e.g. "true" or "1"; a
		 * missing key falls back to "false" and gives false.
		 */
		public boolean isLogin() {//是否登录
			SharedPreferences logn=getSharedPreferences("login",Context.MODE_PRIVATE);
			String islogin=logn.getString("islogin", "false");
			if(!islogin.equals("false")){
				return true;
			}
			return false;
		}
		public void setLogin(boolean login) {
			this.login = login;
		}

		private boolean login=false;
		
		public String getWXapiid() {
			return WXapiid;
		}
		public void setWXapiid(String wXapiid) {
			WXapiid = wXapiid;
		}
		public String getWXapp_secret() {
			return WXapp_secret;
		}
		public void setWXapp_secret(String wXapp_secret) {
			WXapp_secret = wXapp_secret;
		}
		public String getQQapiid() {
			return QQapiid;
		}
		public void setQQapiid(String qQapiid) {
			QQapiid = qQapiid;
		}
		public String getQQapp_secret() {
			return QQapp_secret;
		}
		public void setQQapp_secret(String qQapp_secret) {
			QQapp_secret = qQapp_secret;
		}
		public String getGtId() {
			return gtId;
		}
		public void setGtId(String gtId) {
			this.gtId = gtId;
		}
		public String getPhoneId() {
			return phoneId;
		}
		public void setPhoneId(String phoneId) {
			this.phoneId = phoneId;
		}

		private String WXapiid="";
		private String WXapp_secret="";
		private String QQapiid="";
		private String QQapp_secret="";
	
	/**
	 * Window for isDoubleCheck: a second tap within this many milliseconds of the last accepted
	 * one is reported as a double tap.
	 */
	public static final int MIN_CLICK_DELAY_TIME = 500;//毫秒
    private long lastClickTime = 0;
	
	public static boolean locationlocal=true;
	
	public static String logoUrl="";//获取logo

	@Override
    public void onCreate() {
        super.onCreate();
        context=getApplicationContext();

        // Must run before startLocation below and before any activity resumes, because
        // startLocation uses locationClient without a null check.
        initLocation();
        CrashReport.initCrashReport(getApplicationContext(), "YOUR_BUGLY_APP_ID", false);

        registerActivityLifecycleCallbacks(activityLifecycleCallbacks);//注册
        //调试: only a debuggable build lets a debugger inspect its WebViews
        WebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);

        setDevid();
        // Runs before getInstance, so this detailed configuration is the one the shared
        // ImageLoader keeps.
        setImageLoaderConfiguration(context);
        setImageLoader(getInstance());

        startLocation();
		NoHttp.initialize(this);
    }


	/**
     * 获得UUID
     * 
     */
	public void setDevid() {
		// Without READ_PHONE_STATE granted, phoneId keeps its initial empty string.
		if (ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
			DeviceUuidFactory duf = new DeviceUuidFactory(getApplicationContext());
			String sID = duf.getDeviceUuid().toString();
			Log.d("ddd", sID);
			setPhoneId(sID);
		}
		
	}

	
	/**
	 * Returns true for a tap too close to the last accepted one; only accepted taps move
	 * lastClickTime. Example: with lastClickTime at 1000, a tap at 1300 differs by 300 and returns
	 * true with lastClickTime unchanged, and a tap at 1600 differs by 600 (more than 500) and
	 * returns false, storing 1600. A difference of exactly 500 still counts as a double tap.
	 */
	public boolean isDoubleCheck() {
		boolean flag;

		Calendar calendar = Calendar.getInstance();
		long currentIme = calendar.getTimeInMillis();

		if ((currentIme - lastClickTime) > MIN_CLICK_DELAY_TIME) {
			lastClickTime = currentIme;
			flag = false;
		} else {
			flag = true;
		}
		return flag;
	}
	private String mapName;
	private String lng;
	private String lat;
	public String getMapName() {
		return mapName;
	}
	public void setMapName(String mapName) {
		this.mapName = mapName;
	}
	public String getLng() {
		return lng;
	}
	public void setLng(String lng) {
		this.lng = lng;
	}
	public String getLat() {
		return lat;
	}
	public void setLat(String lat) {
		this.lat = lat;
	}

	private String baseUrl = "http://www.shop.example";
	public String getBaseUrl() {
		return baseUrl;
	}
	public void setBaseUrl(String baseUrl) {
		this.baseUrl = baseUrl;
	}

	
	
	
	
	
	/**
	 * Sets each ';'-separated piece of the stored "cookie" preference as its own cookie on url. An
	 * empty preference falls back to "cook_safecode=;", which sets an empty cook_safecode cookie.
	 */
	public void synCookies(Context context, String url) {
		  
		CookieSyncManager.createInstance(context);
		final CookieManager cookieManager = CookieManager.getInstance();  
		cookieManager.setAcceptCookie(true);
		String locaitonCookies="";
		String checkstrl =Util.getPreference("cookie");
		if(checkstrl.equals("")){
			locaitonCookies = "cook_safecode=;"+locaitonCookies;
		}else{
			locaitonCookies = checkstrl+locaitonCookies;
		}
		// String.split drops trailing empty strings. "a=1;b=2;" gives "a=1" and "b=2", each set
		// back with a ';' appended, and the fallback gives the single piece "cook_safecode=".
		String[] locations=locaitonCookies.split(";");
		// Only the shop's own pages get its cookies; a page of another site gets none.
		if(url.startsWith(getBaseUrl()+"/")){
			for(int i=0;i<locations.length;i++){
				cookieManager.setCookie(url, locations[i]+";");
			}
		}
		// Flushes the cookies just set so the WebView sees them on its next request.
		CookieSyncManager.getInstance().sync();
		
    }
	
	
	
	
	
	/**
	 * Tracks how many activities are started, so location updates can be stopped when the app has
	 * no started screen.
	 */
	private ActivityLifecycleCallbacks activityLifecycleCallbacks=new ActivityLifecycleCallbacks() {
		private String TAG="AppLifecycle";
		private int started=0;// activities started and not yet stopped
		@Override
		public void onActivityStopped(Activity activity) {
			Log.d(TAG, "onActivityStopped.");
			
			// The last started activity stopping ends location updates, so a screen that stops
			// after the next one resumed leaves them on. Any activity resuming restarts them.
			started--;
			if(started==0){
				stopLocation();
			}
			
		}
		
		@Override
		public void onActivityStarted(Activity activity) {
			Log.d(TAG, "onActivityStarted.");
			started++;
			
		}
		
		@Override
		public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
			
		}
		
		@Override
		public void onActivityResumed(Activity activity) {
			Log.d(TAG, "onActivityResumed.");
			// Each resume starts location again, even after a fix has already stopped it, so every
			// screen shown triggers a fresh single fix.
			startLocation();
		}
		
		
		@Override
		public void onActivityPaused(Activity activity) {
			Log.d(TAG, "onActivityPaused.");
		}
		
		
		@Override
		public void onActivityDestroyed(Activity activity) {
			Log.d(TAG, "onActivityDestroyed.");
		}
		

		@Override
		public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
			
			// Only logs; creation of other activities is ignored.
			if (activity.getClass() == MainActivity.class) {
				Log.d(TAG, "MainActivityCreated.");
			}

			
		}
	};
	
	public void setImageLoader(ImageLoader il){
		this.imageLoader=il;
	};
	
	/**
	 * Caches images under the app's own "imageloader/Cache" directory. It limits the memory cache
	 * to 2 MB and each memory or disc bitmap to 480x800. LIFO order loads the most recently
	 * requested images first. The downloader times out after 5 s to connect and 30 s to read.
	 */
	public void setImageLoaderConfiguration(Context context){
		File cacheDir=StorageUtils.getOwnCacheDirectory(context, "imageloader/Cache");
		ImageLoaderConfiguration config=new ImageLoaderConfiguration.Builder(context)
		    .memoryCacheExtraOptions(480, 800) // 内存缓存文件的最大长宽   
		    .discCacheExtraOptions(480, 800, Bitmap.CompressFormat.JPEG, 75, null)  
			.threadPoolSize(3) //线程池内加载的数量  
			.threadPriority(Thread.NORM_PRIORITY - 2)
			.denyCacheImageMultipleSizesInMemory()  
			.memoryCache(new UsingFreqLimitedMemoryCache(2 * 1024 * 1024))
			.memoryCacheSize(2 * 1024 * 1024)    
			.discCacheSize(50 * 1024 * 1024)  
			.discCacheFileNameGenerator(new Md5FileNameGenerator()) //将保存的时候的URI名称用MD5 加密  
			.tasksProcessingOrder(QueueProcessingType.LIFO)  //任务执行顺序
			.discCacheFileCount(100) //缓存的文件数量  
			.discCache(new UnlimitedDiscCache(cacheDir)) //自定义缓存路径  
			.defaultDisplayImageOptions(DisplayImageOptions.createSimple())
			.imageDownloader(new BaseImageDownloader(context,5*1000,30 * 1000)) // connectTimeout (5 s), readTimeout (30 s)超时时间 
			.writeDebugLogs() // 打印debug log  
			.build(); //开始构建
		ImageLoader.getInstance().init(config);
	}
	
	/**单例模式*/  
	public ImageLoader getInstance(){ 
		ImageLoaderConfiguration config=new ImageLoaderConfiguration.Builder(this)
		.threadPriority(3)
		.denyCacheImageMultipleSizesInMemory()
		.discCacheFileNameGenerator(new Md5FileNameGenerator())
		.tasksProcessingOrder(QueueProcessingType.LIFO)
		.build();
		// Sets up the process-wide ImageLoader singleton unless setImageLoaderConfiguration already
		// has (a second init is ignored). The returned object is that shared instance.
		ImageLoader.getInstance().init(config);
		return ImageLoader.getInstance();
		
	}
	
	/**
	 * RGB_565 stores 2 bytes per pixel and no alpha. resetViewBeforeLoading clears a reused view's
	 * old image before the new one arrives.
	 */
	public DisplayImageOptions getDefaultOptions()  
	{  
	    DisplayImageOptions.Builder b = new DisplayImageOptions.Builder();  
	    b.resetViewBeforeLoading(true);  
	    b.cacheOnDisc(true);  
	    b.cacheInMemory(true);  
	    b.imageScaleType(ImageScaleType.EXACTLY_STRETCHED);    
	    b.bitmapConfig(Bitmap.Config.RGB_565);  
	    return b.build();  
	}

	//***********************定位***********************************

	private void initLocation(){
		//初始化client
		locationClient = new AMapLocationClient(this.getApplicationContext());
		// Kept in locationOption, which startLocation sets again on each start.
		locationOption = getDefaultOption();
		locationClient.setLocationOption(locationOption);
		//设置定位监听
		locationClient.setLocationListener(locationListener);
	}
	 AMapLocationListener locationListener=new AMapLocationListener() {

	        @Override
	        public void onLocationChanged(AMapLocation loc) {
	            // Updates stop after the first result without an error code, so each startLocation
	            // gives a single fix even though setOnceLocation is false.
	            if(loc!=null && loc.getErrorCode()==0){
					Log.e(">>>>>>>>>>>>>>>>>>>", loc.getCity());
					Log.e(">>>>>>>>>>>>>>>>>>>", loc.getDistrict());
					Log.e(">>>>>>>>>>>>>>>>>>", "" + loc.getLatitude());
					Log.e(">>>>>>>>>>>>>>>>>>", "" + loc.getLongitude());

					setMapName(loc.getDistrict());
					setLat("" + loc.getLatitude());
					setLng("" + loc.getLongitude());
					setCity(loc.getCity());
					// arg1 700 is the signal sent to WaiMaiActivity.h. When that handler is null
					// nothing is sent, but the fix stays readable through getCity, getLat, getLng
					// and getMapName.
					Message msg_login = new Message();
					msg_login.arg1 = 700;
					if (null != WaiMaiActivity.h) {
						WaiMaiActivity.h.sendMessage(msg_login);

					}

					stopLocation();
				}else{
					 // A failed result does not stop the client, so with the 30 s interval each
					 // further failure shows this toast again.
					 Toast.makeText(getApplicationContext(), "定位失败！", Toast.LENGTH_SHORT).show();
				}


	        }
	    };
	private AMapLocationClientOption locationOption = new AMapLocationClientOption();
	private AMapLocationClient locationClient = null;
    /**
     * setLocationProtocol is a static setting, so it applies to the location client class as a
     * whole and not just to this option object.
     */
    private  AMapLocationClientOption getDefaultOption(){
        AMapLocationClientOption mOption = new AMapLocationClientOption();
        mOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);//设置定位模式为高精度模式
        mOption.setGpsFirst(false);//设置是否gps优先
        mOption.setHttpTimeOut(30000);//设置网络请求超时时间
        mOption.setInterval(30000);//设置定位间隔
        mOption.setNeedAddress(true);//设置是否返回逆地理地址信息
        mOption.setOnceLocation(false);//设置是否单次定位
        mOption.setOnceLocationLatest(false);//设置是否等待wifi刷新
        AMapLocationClientOption.setLocationProtocol(AMapLocationClientOption.AMapLocationProtocol.HTTP);//设置网络请求的协议
        mOption.setSensorEnable(false);//设置是否使用传感器
        mOption.setWifiScan(true); //设置是否开启wifi扫描
        return mOption;
    }

	
	/**
	 * The null check lets lifecycle callbacks call this safely even if initLocation has not run
	 * yet.
	 */
	public void stopLocation(){
		// 停止定位
		if(null!=locationClient){
			Log.e(">>>>>>>>>>>>>>>>>>>","stopLocation");

			locationClient.stopLocation();
		}

	}


	public void startLocation(){
       Log.e(">>>>>>>>>>>>>>>>>>>","startLocation");
       // Both fine and coarse location must be granted; otherwise the call only logs and location
       // stays off.
       if (PackageManager.PERMISSION_GRANTED == ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) && PackageManager.PERMISSION_GRANTED == ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
           firstLocation=true;
           locationClient.setLocationOption(locationOption);

           locationClient.startLocation();
       }


	}


}
