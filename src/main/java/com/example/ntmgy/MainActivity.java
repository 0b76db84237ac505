/*
 * Hosts the app's home page in a WebView and bridges it to native screens. On creation it wires
 * the header views, starts a background fetch for the default city and logo, checks for an update,
 * syncs cookies and loads the site's index page. Page scripts call the bridge object registered as
 * "gho2o", whose methods run off the UI thread and so post messages to the static handler, which
 * switches on arg1 to update views or call back into JavaScript. Link requests from the page are
 * routed by URL substring to dedicated activities. A shared exit flag and activity registry let a
 * confirmed back press close every registered screen.
 */
package com.example.ntmgy;

import alterdialog.SweetAlertDialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.service.Util;
import com.igexin.sdk.PushManager;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.tencent.bugly.crashreport.CrashReport;

import myapp.MyApp;

import org.json.JSONException;
import org.json.JSONObject;

import utils.ActivityManager;
import utils.ExitHelper;
import utils.HttpUtils;
import utils.SystemStatusManager;
import utils.updateManager;

/**
 * Activity owning the home WebView; the handler and the bridge class both act on its views and
 * fields.
 */
@SuppressLint({ "SetJavaScriptEnabled", "HandlerLeak" }) 
public class MainActivity extends Activity {
	private WebView webView;
	private WebSettings webset;
	// Static so background threads and the bridge can post to it; it is assigned in setHandler,
	// which must run before anything sends a message.
	public static Handler h;
	private MyApp app;
	private Context context;
	private String id;
	private String webLink;
	private ImageView logo;
	private LinearLayout ll_search;
	private TextView city;
	private ImageView city_dowarrow;
	private ImageView ling;
	private updateManager mUpdateManager;
	// Stays 0 when the package lookup in onCreate fails, and that value is then passed to the
	// update check.
	public static int localVersion=0;
	// Set false when the city chooser is opened; onResume then reloads the page once and sets it
	// back to true.
	private boolean checkresum;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		context = this;
		
		//activity加入公共activity管理器
		app = (MyApp) context.getApplicationContext();
		ActivityManager.addActivity(this);
		
		//设置状态栏透明
		setTranslucentStatus();
		
		// Button handlers and the handler cases below read these views, so they are looked up
		// before any of those can fire.
		webView = (WebView) findViewById(R.id.web);
		ll_search = (LinearLayout) findViewById(R.id.ll_search);
		logo = (ImageView) findViewById(R.id.logo);
		checkresum = true;
		city = (TextView) findViewById(R.id.city);
		city.setText(app.getCity());
		ling = (ImageView) findViewById(R.id.ling);
		city_dowarrow=(ImageView)findViewById(R.id.city_dowarrow);
		ling.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				webView.loadUrl("javascript:goNewsCenter()");
				app.setNotic(true);
			}
		});
		ll_search.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, SearchActivity.class);
				intent.putExtra("loadurl", app.getBaseUrl()
						+ "/index.php?c=search&act=index&source=app");
				startActivity(intent);
			}
		});
		// Draws the logo from whatever logoUrl holds now; case 1 redraws it after getDefaultCity
		// replaces the URL.
		app.getInstance().displayImage(MyApp.logoUrl, logo);
		Log.e("logo_url--->>>", MyApp.logoUrl);
		// Must come before getDefaultCity, whose worker thread sends its result through h.
		this.setHandler();
		getDefaultCity();
		PushManager.getInstance().initialize(context.getApplicationContext());
		
		/**
		 * 获取版本更新
		 */
		try {
			PackageInfo packageInfo = getApplicationContext()
					.getPackageManager().getPackageInfo(getPackageName(), 0);
			localVersion = packageInfo.versionCode;

		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		Log.e("localVersion-----", localVersion + "");
		// 版本更新检测
		mUpdateManager = new updateManager(context,app,localVersion);
		mUpdateManager.checkUpdateInfo();
		// 加载数据
		webLink = app.getBaseUrl() + "/index.php?c=site&act=index&source=app";
		// 对cookie同步化  
		app.synCookies(context, webLink);
		webset = webView.getSettings();
		webset.setJavaScriptEnabled(true);
		webset.setGeolocationEnabled(false);// 是否使用地理位置定位
		// Exposes Waimairenjsobj to page scripts as window.gho2o; its methods are the only way the
		// page reaches native code.
		webView.addJavascriptInterface(new Waimairenjsobj(), "gho2o");
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				CrashReport.setJavascriptMonitor(view, true);
				super.onProgressChanged(view, newProgress);
			}

		});
		if (webView != null) {
			webView.setWebViewClient(new WebViewClient() {
				@Override
				public void onPageFinished(WebView view, String url) {
					Log.e("网页加载成功:::::", url);
					// Each finished page asks itself for location by calling back into
					// getAppLocationInfo, which leads to message 700 and ghgetLoalcation; URLs
					// containing hasRefresh=1 skip that round trip.
					if (!url.contains("hasRefresh=1")) {
						view.loadUrl("javascript:window.gho2o.getAppLocationInfo()");
					}
				}
				/**
				 * 页面加载错误回调
				 */
				@Override
				public void onReceivedError(WebView view, int errorCode,String description, String failingUrl) {
					super.onReceivedError(view, errorCode, description, failingUrl);
					// Replaces the failed page with a bundled asset; that page's onPageFinished
					// then runs the location call above too.
					view.loadUrl("file:///android_asset/ghError.html");
				}
			});
		}
		
		loadUrl(webLink);
	}
	
	// On KitKat and later the window gets the translucent-status flag, so content can draw under
	// the status bar; the tint helper is set up on every version.
	public void setTranslucentStatus() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			Window win = getWindow();
			WindowManager.LayoutParams winParams = win.getAttributes();
			final int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
			winParams.flags |= bits;
			win.setAttributes(winParams);
		}
		SystemStatusManager tintManager = new SystemStatusManager(this);
		tintManager.setStatusBarTintEnabled(true);
		tintManager.setStatusBarTintResource(Color.TRANSPARENT);// 设置通知栏为透明
	}
	
	// Dispatches on msg.arg1, not msg.what; codes with no case are ignored, and cases 1, 2, 4, 600
	// and 700 assume the message carries the fields they read.
	private void setHandler() {
		h = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.arg1) {
				// Sent by getDefaultCity with the default city name in obj.
				case 1:
					city.setText(msg.obj.toString());
					city_dowarrow.setVisibility(View.VISIBLE);
					app.getInstance().displayImage(MyApp.logoUrl, logo);
					break;
				case 2:
					// obj names a JavaScript function that is called with no arguments, e.g.
					// "refresh" runs javascript:refresh().
					String funck = msg.obj.toString();
					webView.loadUrl("javascript:" + funck + "()");
					break;
				case 3:
					app.getInstance().displayImage(MyApp.logoUrl, logo);
					break;
				case 4:
					loadUrl(msg.obj.toString());
					break;
				case 10:
					Log.e("activity切换", "xxxxxxxxxxxxxxxx");
					break;
				case 76:
					registerGetuiId();
					break;
				case 77:
					String tipmsg = String.valueOf(msg.obj);
					// Tapping the notification reopens this activity; id 1 is reused, so each new
					// message replaces the previous notification.
					Intent intent = new Intent(context, MainActivity.class);
					PendingIntent pendingIntent = PendingIntent.getActivity(
							MainActivity.this, 0, intent, 0);
					
					Notification.Builder builder = new Notification.Builder(MainActivity.this.context);
					Notification noti = builder.setContentTitle(MyApp.applaycationName).
							setContentText(tipmsg).
							setSmallIcon(R.drawable.ic_launcher).
							setContentIntent(pendingIntent).
							setWhen(System.currentTimeMillis()).build();
					
					NotificationManager manger = (NotificationManager)
							MainActivity.this.getSystemService(NOTIFICATION_SERVICE);
					manger.notify(1, noti);
					break;
				// Sent by Setcitname; each time it replaces the city label's click listener, which
				// opens the city chooser unless isDoubleCheck is true.
				case 600:
					city.setText(msg.obj.toString());
					city_dowarrow.setVisibility(View.VISIBLE);
					city.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									if (!app.isDoubleCheck()) {
										String tempwebLink = app.getBaseUrl()
												+ "/index.php?c=site&act=choicecity&source=app";
										Intent intent = new Intent(context,
												SortActivity.class);
										intent.putExtra("loadurl", tempwebLink);
										startActivity(intent);
										checkresum = false;
									}
								}
							});
					break;
				case 700:
					// The map name goes inside a single-quoted JavaScript literal, so backslashes
					// are doubled first and quotes escaped second; reversing the order would
					// double the backslashes added for quotes. A name O'Hare becomes O\'Hare.
					webView.loadUrl("javascript:ghgetLoalcation('"
							+ app.getLat() + "','" + app.getLng() + "','"
							+ app.getMapName().replace("\\", "\\\\").replace("'", "\\'") + "')");
					break;
				}
			}
		};
	}
	
	// A worker thread fetches the config JSON, stores its "logo" as the shared logo URL and posts
	// message 1 with "defaultcity". On a JSON error nothing is posted and the label keeps
	// app.getCity().
	private void getDefaultCity() {
		final String url = app.getBaseUrl()+ "/app.php?c=appclient&act=getdataCfg&datatype=json";
		Log.e("getdefaultCity-------", url);
		new Thread(new Runnable() {
			@Override
			public void run() {
				String response = HttpUtils.doGet(url);
				try {
					JSONObject jsobj = new JSONObject(response).getJSONObject("msg");
					MyApp.logoUrl = jsobj.getString("logo");
					Message message = new Message();
					message.arg1 = 1;
					message.obj = jsobj.getString("defaultcity");
					h.sendMessage(message);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}).start();
	}
	
	//加载url
	public void loadUrl(String url) {
		// Null guard lets handler case 4 call this safely even if the view was never found.
		if (webView != null)
			webView.loadUrl(url);
	}
	
	//返回键控制
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// A back key-down always opens the confirm dialog and returns true, so the activity is
		// never finished directly here.
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			showAlertDiaLog(0, "取消", "确定退出", true, true, new SweetAlertDialog.OnSweetClickListener() {
						@Override
						public void onClick(SweetAlertDialog sweetAlertDialog) {

						}
					}, new SweetAlertDialog.OnSweetClickListener() {
						@Override
						public void onClick(SweetAlertDialog sweetAlertDialog) {
							// Setting the flag before clearing activities lets any screen that
							// reaches onStart or onRestart later finish itself.
							ExitHelper.exit = true;
							ActivityManager.removeAllActivity();
							System.exit(0);
						}
					});
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}
	
	// Passes each argument straight to the matching SweetAlertDialog setter, then shows the
	// dialog.
	public void showAlertDiaLog(int type, String CancelText, String TitleText,
			boolean CancelButton, boolean ContentText,
			SweetAlertDialog.OnSweetClickListener CancelClickListener,
			SweetAlertDialog.OnSweetClickListener ConfirmClickListener) {
		SweetAlertDialog alertDialog = new SweetAlertDialog(context);
		alertDialog.changeAlertType(type);
		alertDialog.setCancelText(CancelText);
		alertDialog.showCancelButton(CancelButton);
		alertDialog.setTitleText(TitleText);
		alertDialog.showContentText(ContentText);
		alertDialog.setCancelClickListener(CancelClickListener);
		alertDialog.setConfirmClickListener(ConfirmClickListener);
		alertDialog.show();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Finishes when the exit flag is set, so this screen does not stay open after an exit
		// request.
		if (ExitHelper.exit) {
			finish();
		}
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		// Swaps the bell icon when the notice flag is set; the bell's click handler sets that
		// flag.
		if (app.isNotic()) {
			ling.setImageResource(R.drawable.xiaoxi2);
		}
		if (ExitHelper.exit) {
			finish();
		}
	}
	
	/**
	 * 注册个推ID
	 */
	private void registerGetuiId() {
		// Sends the stored uid and the push client id to the server on a worker thread; the
		// response is only logged. Run when the handler receives code 76.
		String uid = Util.getPreference("uid");
		final String url = app.getBaseUrl()
				+ "/index.php?c=login&act=reggtui&uid="
				+ uid
				+ "&userid="
				+ app.getGtId()
				+ "&datatype=json";
		Log.e("getuiurl---->>>", url);
		new Thread(new Runnable() {

			@Override
			public void run() {
				String getuistr = HttpUtils.doGet(url);
				Log.e("getuistr---->>>", getuistr);
			}
		}).start();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		Log.e("xxxxxxxxxxxx", "dddddddd");
		// True only after the city chooser was opened, so returning from it reloads the page to
		// show the new city.
		if (!checkresum) {
			webView.reload();
			checkresum = true;
		}
	}

	/**
	 * js与ui交互
	 */
	private final class Waimairenjsobj {
		/**
		 * Called from the page, usually via onPageFinished; it posts code 700 so the location is
		 * pushed back on the UI thread.
		 */
		@JavascriptInterface
		public void getAppLocationInfo() {
			Log.e("chromium", "xxx---------getAppLocationInfo");
			Message message = new Message();
			message.arg1 = 700;
			h.sendMessage(message);
		}

		/**
		 * Posts the name with code 600 so the label and its click handler change on the UI thread.
		 */
		@JavascriptInterface
		public void Setcitname(String cityname) {
			Message message = new Message();
			message.arg1 = 600;
			message.obj = cityname;
			h.sendMessage(message);
		}

		@JavascriptInterface
		public void setapptitle(String titilename) {
		}

		/**
		 * Opens the dialer with the number filled in; the user still has to place the call.
		 */
		@JavascriptInterface
		public void telphone(String phone) {
			Log.e("telphone", phone);
			Intent in = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone));
			startActivity(in);
		}

		@JavascriptInterface
		public void apptmsg(String msg) {
			Log.e("xxxxxx", msg);
			Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
		}

		/**
		 * The dialog's OK posts code 2 with rebackfun, so the handler runs that JavaScript
		 * function; Cancel only closes it.
		 */
		@JavascriptInterface
		public void appshowmsgcont(String msgcontent, final String rebackfun) {
			Log.e("appshowmsgcont", msgcontent + "|" + rebackfun);
			new AlertDialog.Builder(context).setTitle("提示").setMessage(msgcontent)
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int whichButton) {
									Message msg = new Message();
									msg.arg1 = 2;
									msg.obj = rebackfun;
									h.sendMessage(msg);
								}
							}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
								}
							}).show();
		}
		
		/**
		 * logcat 打印
		 * @param msgcontent
		 */
		@JavascriptInterface
		public void Log(String msgcontent) {
			Log.e("操作日至", msgcontent);
		}

		@JavascriptInterface
		public void remind(String msg, String msg2, String funcname, String data) {
		}

		@JavascriptInterface
		public void loading(String msg) {
		}

		@JavascriptInterface
		public void hideloading(String msg) {
		}

		/**
		 * Opens the login screen with gourl passed as an extra.
		 */
		@JavascriptInterface
		public void goLogin(String gourl) {
			Intent intent = new Intent(context,
					LoginActivity.class);
			intent.putExtra("gourl", gourl);
			startActivity(intent);
		}

		/**
		 * Only strings containing "http" are handled, and nothing happens while isDoubleCheck is
		 * true. The branches are tested in order and the first substring match wins.
		 */
		@JavascriptInterface
		public void loadurl(String msg) {
			if (msg.indexOf("http") != -1 || msg.indexOf("https") != -1) {
				if (app.isDoubleCheck()) {
					return;
				} else {
					Log.e("跳转----", msg);
					// The cart test must come before the market branch, whose bare "c=market" test
					// would also match cart URLs.
					if (msg.contains("c=market&act=h5ajaxcartmarket")) {//购物车
						Intent intent = new Intent(context, CarActivity.class);
						intent.putExtra("loadurl", msg);
						startActivity(intent);
					} else if (msg.contains("c=service&act=index")
							|| msg.contains("c=service&source=app")) {
						Intent intent = new Intent(context,
								ServiceActivity.class);
						intent.putExtra("loadurl", msg);
						startActivity(intent);
					} else if (msg.contains("c=service&act=homesev")) {
						Intent intent = new Intent(context,
								ServiceShopActivity.class);
						intent.putExtra("loadurl", msg);
						startActivity(intent);
					} else if (msg.contains("c=site&act=publiccatelist")
							|| msg.contains("c=groupon&act=index")
							|| msg.contains("c=goshop&act=index")
							|| msg.contains("c=groupon&source=app")
							|| msg.contains("c=channel&act=homesev")
							|| msg.contains("c=ktv&act=homesev")) {
						Intent intent = new Intent(context, SortActivity.class);
						intent.putExtra("loadurl", msg);
						startActivity(intent);
					} else if (msg.contains("c=site&act=choicecity")) {
						// Opens the chooser with a fixed URL rather than msg, and clears
						// checkresum so the page reloads on return.
						final String tempwebLink = app.getBaseUrl()
								+ "/index.php?c=site&act=choicecity&source=app";
						Intent intent = new Intent(context, SortActivity.class);
						intent.putExtra("loadurl", tempwebLink);
						startActivity(intent);
						checkresum = false;
					} else if (msg.contains("c=user_center&act=index")) {
						// Without a login the user center URL is dropped and the login screen
						// opens with no extra.
						if (app.isLogin()) {
							Intent intent = new Intent(context,
									UserCenterActivity.class);
							intent.putExtra("loadurl", msg);
							startActivity(intent);
						} else {
							Intent intent = new Intent(context,
									LoginActivity.class);
							startActivity(intent);
						}
					} else if (msg.contains("c=ktv&act=index")) {
						Intent intent = new Intent(context, KtvActivity.class);
						intent.putExtra("loadurl", msg);
						startActivity(intent);
					} else if (msg.contains("c=channel&act=index")
							|| msg.contains("c=groupon&act=cat")
							|| msg.contains("c=news&act=index")
							|| msg.contains("c=hotel&act=homesev")
							|| msg.contains("c=marketact=index")
							|| msg.contains("c=waimaiyu&act=homesev")) {
						Intent intent = new Intent(context, SortActivity.class);
						intent.putExtra("loadurl", msg);
						startActivity(intent);
					} else if (msg.contains("c=waimai&act=cat")
							|| msg.contains("c=waimaiyu&act=index")
							|| msg.contains("c=hotel&act=index")
							|| msg.contains("c=service&act=cat")
							|| msg.contains("c=hotel&source=app")
							|| msg.contains("c=waimaiyu&source=app")) {
						Log.e("跳转鲜花url", msg);
						Intent intent = new Intent(context, FlowerActivity.class);
						intent.putExtra("loadurl", msg);
						startActivity(intent);
					} else if (msg.contains("c=waimai&act=homesev")) {
						Intent intent = new Intent(context,
								FlowerShopActivity.class);
						intent.putExtra("loadurl", msg);
						startActivity(intent);
					} else if (msg.contains("c=waimai&act=index")) {
						Log.e("跳转鲜花url", msg);
						Intent intent = new Intent(context, WaiMaiActivity.class);
						intent.putExtra("loadurl", msg);
						startActivity(intent);
					} else if (msg.contains("c=market&act=index")
							|| msg.contains("c=market&act=cat")
							|| msg.contains("c=market")
							|| msg.contains("c=market&act=homesev")) {
						// Catches any URL with "c=market" that the cart test did not take.
						Intent intent = new Intent(context,
								TongChengActivity.class);
						intent.putExtra("loadurl", msg);
						startActivity(intent);
					} else if (msg.contains("c=citycircle")) {
						Intent intent = new Intent(context, SortActivity.class);
						intent.putExtra("loadurl", msg);
						startActivity(intent);
					} else {
						// A home index URL is ignored since this activity already shows it; any
						// other unmatched URL opens SortActivity.
						if (msg.contains("c=site&act=index")) {
						} else {
							Intent intent = new Intent(context, SortActivity.class);
							intent.putExtra("loadurl", msg);
							startActivity(intent);
						}
					}
				}
			}
		}

	}

}
