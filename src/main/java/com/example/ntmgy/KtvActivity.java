/*
 * Hosts a WebView for the URL passed in the loadurl extra, with JavaScript on, caching off and
 * cookies synced through the application object. Page scripts reach native code through a bridge
 * object registered as gho2o. Bridge calls that touch the WebView post messages to a main-thread
 * handler. Load errors swap in a bundled error page, and every resume after the first asks
 * ReLoadGet to refresh the view.
 */
package com.example.ntmgy;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import myapp.MyApp;
import myapp.ReLoadGet;

import utils.ActivityManager;
import utils.ExitHelper;
import utils.SystemStatusManager;

@SuppressLint({ "SetJavaScriptEnabled", "HandlerLeak" })
public class KtvActivity extends Activity {
	private Context context;
	private WebView webView;
	private Handler handler;
	private MyApp app;
	private String id;
	// URL from the loadurl extra, or empty when absent; kept so onResume can pass it to ReLoadGet.
	private String webLink;
	private ImageView closebtn;
	private LinearLayout ll_search;
	private WebSettings webset;
	// False until the first onResume has run, so the refresh in onResume is skipped on the resume
	// that follows onCreate.
	private boolean checkresum;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ktv);
		context = this;
		app = (MyApp) context.getApplicationContext();
		ActivityManager.addActivity(this);
		// 设置沉浸式状态栏
		setTranslucentStatus();
		// 初始化控件
		webView = (WebView) findViewById(R.id.webView);
		ll_search = (LinearLayout) findViewById(R.id.ll_search);
		closebtn = (ImageView) findViewById(R.id.closebtn);
		closebtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		ll_search.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The search bar is native, but the search itself is done by the page's own
				// searchclick function.
				webView.loadUrl("javascript:searchclick()");
			}
		});
		setHandler();

		webLink = getIntent().getStringExtra("loadurl");
		if (webLink == null) {
			webLink = "";
		}
		// 把cookie带过去
		app.synCookies(context, webLink);
		// JavaScript must be on for both the javascript: calls made by the handler and the gho2o
		// bridge; LOAD_NO_CACHE sends every load to the network.
		webset = webView.getSettings();
		webset.setJavaScriptEnabled(true);
		webset.setCacheMode(WebSettings.LOAD_NO_CACHE);
		// Registered before the loadUrl call below, because an interface added with
		// addJavascriptInterface is visible only to pages loaded afterwards.
		webView.addJavascriptInterface(new Waimairenjsobj(), "gho2o");
		if (webView != null) {
			webView.setWebViewClient(new WebViewClient() {
				@Override
				public void onPageFinished(WebView view, final String url) {

				}

				// Any load error replaces the page with the bundled ghError.html asset.
				@Override
				public void onReceivedError(WebView view, int errorCode,
						String description, String failingUrl) {
					super.onReceivedError(view, errorCode, description,
							failingUrl);
					view.loadUrl("file:///android_asset/ghError.html");

				}

			});
		}
		loadUrl(webLink);

	}

	// 设置沉浸式状态栏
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
		tintManager.setStatusBarTintResource(0);// 状态栏无背景
	}

	private void setHandler() {
		// Bridge methods run on a WebView background thread, not the main thread, so work that
		// touches the WebView is posted here keyed by arg1. This handler was created on the main
		// thread during onCreate and runs that work there.
		handler = new Handler() {
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.arg1) {
				// Back request from the page: step back in WebView history when possible,
				// otherwise close the screen.
				case 9579:
					if (webView.canGoBack()) {
						webView.goBack();
					} else {
						finish();
					}
					break;
				// Calls a page function named in msg.obj with no arguments; for example, "done"
				// becomes javascript:done().
				case 2:
					String funck = msg.obj.toString();
					webView.loadUrl("javascript:" + funck + "()");
					break;
				case 4:
					loadUrl(msg.obj.toString());
					break;
				// Passes the app's latitude, longitude and map name to ghgetLoalcation as
				// single-quoted arguments. Backslashes are doubled before quotes are escaped, so
				// O'Hare becomes 'O\'Hare' and the added backslash is not doubled again.
				case 700:
					webView.loadUrl("javascript:ghgetLoalcation('"
							+ app.getLat() + "','" + app.getLng() + "','"
							+ app.getMapName().replace("\\", "\\\\").replace("'", "\\'") + "')");
					break;

				}
			}
		};
	}

	public void loadUrl(String url) {
		if (webView != null) {
			webView.loadUrl(url);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

		if (ExitHelper.exit) {
			finish();
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (ExitHelper.exit) {
			finish();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Skipped on the first resume, which follows the load in onCreate; later resumes, such as
		// returning from another screen, refresh the view.
		if (checkresum) {
			ReLoadGet.Webdo(context, webView, webLink);
		}
		checkresum = true;
	}

	// Exposed to page scripts as gho2o; each @JavascriptInterface method is callable from
	// JavaScript and runs off the main thread.
	private final class Waimairenjsobj {
		@JavascriptInterface
		public void Setcitname(String cityname) {
			Message message = new Message();
			message.arg1 = 600;
			message.obj = cityname;
			handler.sendMessage(message);
		}

		@JavascriptInterface
		public void telphone(String phone) {
			Log.e("telphone", phone);
			Intent callIntent = new Intent(Intent.ACTION_DIAL,
					Uri.parse("tel:" + phone));
			startActivity(callIntent);
		}

		@JavascriptInterface
		public void apptmsg(String msg) {
			Log.e("xxxxxx", msg);
			Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
		}

		@JavascriptInterface
		public void appshowmsgcont(String msgcontent, final String rebackfun) {
			Log.e("appshowmsgcont", msgcontent + "|" + rebackfun);
			new AlertDialog.Builder(context)
					.setTitle("提示")
					.setMessage(msgcontent)
					.setPositiveButton("确定",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									Message message = new Message();
									message.arg1 = 2;
									message.obj = rebackfun;
									handler.sendMessage(message);
								}
							})
					.setNegativeButton("取消",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
								}
							}).show();
		}

		@JavascriptInterface
		public void Log(String msgcontent) {
			Log.e("操作日至", msgcontent);
		}

		@JavascriptInterface
		public void remind(String message1, final String message2,
				final String okfuncjs, final String exitfuncjs) {
		}

		@JavascriptInterface
		public void loading(String msg) {
		}

		@JavascriptInterface
		public void hideloading(String msg) {
		}

		@JavascriptInterface
		public void setapptitle(String titilename) {
		}

		@JavascriptInterface
		public void historyback() {
			Message message = new Message();
			message.arg1 = 9579;
			handler.sendMessage(message);
		}

		@JavascriptInterface
		public void goLogin(String gourl) {
			Intent intent = new Intent(context, LoginActivity.class);
			intent.putExtra("gourl", gourl);
			startActivity(intent);
		}

		/**
		 * Acts only when the URL contains "http" and app.isDoubleCheck() is false. The URL is
		 * routed by substring, tested top to bottom with the first match winning, to a native
		 * screen that receives it as loadurl. For example, a URL containing c=ktv&act=index opens
		 * another KtvActivity, and one matching none of the tests opens SortActivity.
		 */
		@JavascriptInterface
		public void loadurl(final String url) {
			if (url.indexOf("http") != -1 || url.indexOf("https") != -1) {
				if (!app.isDoubleCheck()) {
					Log.e("跳转----", url);
					if (url.contains("c=market&act=h5ajaxcartmarket")) {
						Intent intent = new Intent(context,
								CarActivity.class);
						intent.putExtra("loadurl", url);
						startActivity(intent);
					} else if (url.contains("c=service&act=index")) {
						Intent intent = new Intent(context,
								ServiceActivity.class);
						intent.putExtra("loadurl", url);
						startActivity(intent);
					} else if (url.contains("c=site&act=publiccatelist")
							|| url.contains("act=homesev")) {
						Intent intent = new Intent(context,
								SortActivity.class);
						intent.putExtra("loadurl", url);
						startActivity(intent);

					} else if (url.contains("c=user_center&act=index")) {
						// The user centre needs a login; without one the login screen opens and
						// the URL is not passed on.
						if (app.isLogin()) {
							Intent intent = new Intent(context,
									UserCenterActivity.class);
							intent.putExtra("loadurl", url);
							startActivity(intent);
						} else {
							Intent intent = new Intent(context,
									LoginActivity.class);
							startActivity(intent);
						}
					} else if (url.contains("c=ktv&act=index")) {
						Intent intent = new Intent(context,
								KtvActivity.class);
						intent.putExtra("loadurl", url);
						startActivity(intent);
					} else if (url.contains("c=search&act=index")) {
						Intent intent = new Intent(context,
								SearchActivity.class);
						intent.putExtra("loadurl", url);
						startActivity(intent);
					} else if (url.contains("c=site&act=index")) {
						Intent intent = new Intent(context,
								MainActivity.class);
						intent.putExtra("loadurl", url);
						startActivity(intent);
					} else {
						Intent intent = new Intent(context,
								SortActivity.class);
						intent.putExtra("loadurl", url);
						startActivity(intent);
					}
				}
			}
		}

		@JavascriptInterface
		public void getAppLocationInfo(){
			Log.e("chromium", "xxx---------getAppLocationInfo");
			Message message = new Message();
			message.arg1 = 700;
			handler.sendMessage(message);
		}

	}
}
