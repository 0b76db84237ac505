/*
 * Shows the member-center page in a WebView and lets the page drive native screens through the
 * gho2o JavaScript bridge. Bridge methods either start other activities directly or post
 * arg1-coded messages to a main-thread handler, which alone changes the WebView and the title
 * view. That handler is also placed in the static field h for senders outside this screen, and
 * onDestroy clears h only if no newer instance has replaced it. onCreate creates the handler
 * before it adds the bridge and loads the start URL. Later resumes pass the page to ReLoadGet.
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
import android.widget.TextView;
import android.widget.Toast;

import myapp.MyApp;
import myapp.ReLoadGet;

import utils.ActivityManager;
import utils.ExitHelper;
import utils.SystemStatusManager;

/**
 * 会员中心
 * 
 */

@SuppressLint({ "SetJavaScriptEnabled", "HandlerLeak" })
public class UserCenterActivity extends Activity {

	private Context context;

	private WebView webView;

	private MyApp app;

	private String webLink;

	private WebSettings webset;

	private String id;

	private TextView title;
	// False until the first onResume ends, so only later resumes reload the page.
	private boolean checkresum;
	// Holds the handler of the most recently created instance, or null once that instance is
	// destroyed.
	public static Handler h;
	private Handler handler; // this screen's own: a second user center replaces h
	private ImageView close;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_user);

		context = this;

		app = (MyApp) context.getApplicationContext();
		ActivityManager.addActivity(this);
		setTranslucentStatus();

		this.title = (TextView) findViewById(R.id.title);
		// The close button simply finishes this screen.
		close = (ImageView) findViewById(R.id.closebtn);

		close.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();

			}
		});

		this.webView = (WebView) findViewById(R.id.webView);
		// Must run before the bridge is added and the page loads, since bridge methods post to
		// handler right away.
		setHandler();
		webLink = getIntent().getStringExtra("loadurl");
		if (webLink == null) {
			webLink = "";
		}
		app.synCookies(context, webLink);
		webset = this.webView.getSettings();
		webset.setJavaScriptEnabled(true);
		// Script sees the bridge as window.gho2o. The cache mode is left at the WebView default.
		webView.addJavascriptInterface(new Waimairenjsobj(), "gho2o");
		if (this.webView != null) {
			webView.setWebViewClient(new WebViewClient() {
				public void onPageFinished(WebView view, String url) {

				}

				@Override
				public void onReceivedError(WebView view, int errorCode,
						String description, String failingUrl) {
					super.onReceivedError(view, errorCode, description,
							failingUrl);
					// 加载本地错误提示页面
					view.loadUrl("file:///android_asset/ghError.html");
				}
			});
		}
		loadUrl(webLink);

	}

	public void setTranslucentStatus() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			Window win = getWindow();
			WindowManager.LayoutParams winParams = win.getAttributes();
			winParams.flags |= WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
			win.setAttributes(winParams);
		}
		SystemStatusManager tintManager = new SystemStatusManager(this);
		tintManager.setStatusBarTintEnabled(true);
		tintManager.setStatusBarTintResource(0);

	}

	/**
	 * 设置各种action对应的event
	 */
	private void setHandler() {
		// Assigning both fields in one expression makes h and handler the same object, and
		// onDestroy's identity check relies on that.
		h = handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.arg1) {
				case 700:
					// The map name has backslashes doubled before quotes are escaped, so it's
					// becomes it\'s inside the single-quoted JavaScript argument; lat and lng are
					// inserted as they are.
					webView.loadUrl("javascript:ghgetLoalcation('"
							+ app.getLat() + "'," + "'" + app.getLng() + "','"
							+ app.getMapName().replace("\\", "\\\\").replace("'", "\\'") + "')");
					break;
				case 2:
					// Code 2 closes the screen. Nothing in this class posts it, so it can only
					// come in through h.
					finish();
					break;

				case 4:
					// Code 4 puts the page's title into the native title bar.
					title.setText(msg.obj.toString());
					break;
				case 3:
					// Code 3 calls the confirm dialog's callback by name with no arguments.
					String funck = msg.obj.toString();
					webView.loadUrl("javascript:" + funck + "()");
					break;
				case 5:
					String url = msg.obj.toString();
					// Code 5 is where loadurl sends any URL it does not route to another screen:
					// it loads in this WebView.
					loadUrl(url);
					break;
				case 9579:
					// Steps back through WebView history and finishes only when there is no
					// history left.
					if (webView.canGoBack()) {
						webView.goBack();
					} else {
						finish();
					}

					break;

				default:
					break;
				}
			}
		};
	}

	public void loadUrl(String url) {
		if (this.webView != null) {
			this.webView.loadUrl(url);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// While the shared ExitHelper.exit flag is set, this screen closes as soon as it starts or
		// restarts.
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

		if (this.checkresum) {
			// Reloads from the starting webLink, not from the page currently shown.
			ReLoadGet.Webdo(this.context, this.webView, this.webLink);
		}

		this.checkresum = true;

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// If another user center was created since this one, h belongs to it and is left alone.
		if (h == handler) {
			h = null;
		}
	}

	// WebView calls these methods on a background thread, so anything that changes views goes
	// through handler.
	private final class Waimairenjsobj {

		@JavascriptInterface
		public void getAppLocationInfo() {
			Log.e("chromium", "xxx---------getAppLocationInfo");
			Message message = new Message();
			message.arg1 = 700;
			handler.sendMessage(message);
		}

		/**
		 * 设置城市名
		 */
		@JavascriptInterface
		public void Setcitname(String cityname) {
			Message message = new Message();
			message.arg1 = 600;
			message.obj = cityname;
			handler.sendMessage(message);

		}

		/**
		 * 设置标题
		 */
		@JavascriptInterface
		public void setapptitle(String titilename) {
			// The title is posted instead of set here, because the TextView may only be changed on
			// the main thread.
			Message message = new Message();
			message.arg1 = 4;
			message.obj = titilename;
			handler.sendMessage(message);
		}

		/**
		 * 拨打电话
		 */
		@JavascriptInterface
		public void telphone(String phone) {
			// ACTION_DIAL opens the dialer with the number filled in; it does not place the call.
			Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"
					+ phone));
			startActivity(intent);
		}

		/**
		 * 显示文字
		 */
		@JavascriptInterface
		public void apptmsg(String msg) {
			Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
		}

		/**
		 * 显示确认对话框
		 */
		@JavascriptInterface
		public void appshowmsgcont(String msgcontent, final String rebackfun) {
			Log.e("appshowmsgcont", msgcontent + "|" + rebackfun);
			// OK posts the callback name as code 3, and Cancel does nothing.
			new AlertDialog.Builder(context)
					.setTitle("提示")
					.setMessage(msgcontent)
					.setPositiveButton("确定",
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int whichButton) {
									Message message = new Message();
									message.arg1 = 3;
									message.obj = rebackfun;
									handler.sendMessage(message);
								}
							})
					.setNegativeButton("取消",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int whichButton) {

								}
							}).show();
		}

		/**
		 * 跳转店铺
		 */
		@JavascriptInterface
		public void goshop(String shopid, String shoptype, String shopname,
				String goshop) {
			// goshop is used as the URL, and the shop id, name and type go to SortActivity as
			// extras.
			Intent intent = new Intent(context, SortActivity.class);
			intent.putExtra("loadurl", goshop);
			intent.putExtra("shopid", shopid);
			intent.putExtra("shopname", shopname);
			intent.putExtra("shoptype", shoptype);
			startActivity(intent);
		}

		/**
		 * 日志
		 */
		@JavascriptInterface
		public void Log(String msgcontent) {
			Log.e("操作日至", msgcontent);
		}

		@JavascriptInterface
		public void remind(String msg, String msg2, String funcname,
				String data) {

		}

		@JavascriptInterface
		public void historyback() {
			Message message = new Message();
			message.arg1 = 9579;

			handler.sendMessage(message);

		}

		/**
		 * 等待框
		 */
		@JavascriptInterface
		public void loading(String msgcontent) {

		}

		@JavascriptInterface
		public void loading() {

		}

		/**
		 * 取消等待框
		 */
		@JavascriptInterface
		public void hideloading(String option) {

		}

		/**
		 * 跳转到登录页面
		 * 
		 * @param gourl
		 */
		@JavascriptInterface
		public void goLogin(String gourl) {
			// gourl is passed to LoginActivity unchanged.
			Intent intent = new Intent(context, LoginActivity.class);
			intent.putExtra("gourl", gourl);
			startActivity(intent);

		}

		@JavascriptInterface
		public void loadurl(String url) {
			// Only URLs containing "http" are routed, and only while app.isDoubleCheck() is false.
			// Tests run in order and the first substring match wins: c=user_center&act=acountset
			// also contains c=user_center&act=acount, and both go to SortActivity.
			if ((url.indexOf("http") != -1 || url.indexOf("https") != -1)
					&& !app.isDoubleCheck()) {
				Log.e("跳转url---------", url);
				if (url.contains("c=user_collect&act=collect")) {
					Intent intent = new Intent(context, CollectActivity.class);
					intent.putExtra("loadurl", url);
					startActivity(intent);
				} else if (url.contains("c=market&act=h5ajaxcartmarket")
						|| url.contains("c=user_center&act=gift")) {
					Intent intent = new Intent(context, CarActivity.class);
					intent.putExtra("loadurl", url);
					startActivity(intent);
				} else if (url.contains("c=site&act=publiccatelist")
						|| url.contains("c=user_center&act=staorder")
						|| url.contains("c=user_center&act=h5groupomjuan")
						|| url.contains("c=user_center&act=acountset")
						|| url.contains("c=user_center&act=acount")
						|| url.contains("c=gift&act=index")
						|| url.contains("c=user_juan&act=juan")
						|| url.contains("c=user_center&act=address")
						|| url.contains("c=user_center&act=order")
						|| url.contains("c=site&act=choicecity")) {
					Intent intent = new Intent(context, SortActivity.class);
					intent.putExtra("loadurl", url);
					startActivity(intent);
				} else if (url.contains("c=service&act=index")) {
					Intent intent = new Intent(context, ServiceActivity.class);
					intent.putExtra("loadurl", url);
					startActivity(intent);
				} else if (url.contains("c=user_center&act=index")) {
					// Opens another user center without checking login; its setHandler then takes
					// over h.
					Intent intent = new Intent(context,
							UserCenterActivity.class);
					intent.putExtra("loadurl", url);
					startActivity(intent);
				} else if (url.contains("c=ktv&act=index")) {
					Intent intent = new Intent(context, KtvActivity.class);
					intent.putExtra("loadurl", url);
					startActivity(intent);
				} else if (url.contains("c=site&act=index")) {
					Intent intent = new Intent(context, MainActivity.class);
					// The home page opens MainActivity and passes the URL.
					intent.putExtra("loadurl", url);
					startActivity(intent);
				} else if (url.contains("c=citycircle")) {
					// Any URL with c=citycircle that no earlier test matched opens SortActivity.
					Intent intent = new Intent(context, SortActivity.class);
					intent.putExtra("loadurl", url);
					startActivity(intent);
				} else {
					// Remaining http URLs stay in this screen and load through code 5 on the main
					// thread.
					Message message = new Message();
					message.arg1 = 5;
					message.obj = url;
					handler.sendMessage(message);
				}
			}

		}

	}

}
