/*
 * Hosts a web page in a WebView and bridges it to native screens and dialogs. onCreate reads the
 * "loadurl" extra, syncs cookies through MyApp, enables JavaScript, registers the Waimairenjsobj
 * bridge as "gho2o", then loads the page. Bridge calls arrive on a WebView background thread, so
 * those that change views post a Message whose arg1 picks the action to the Handler, which runs on
 * the main thread. On each resume after the first, ReLoadGet refreshes the page.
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

import utils.ExitHelper;
import utils.SystemStatusManager;

/**
 * 生活服务类首页
 *
 */
@SuppressLint({ "SetJavaScriptEnabled", "HandlerLeak" })
public class LifeServiceActivity extends Activity {

	private Context context;
	private String webLink;
	private WebView webView;
	private WebSettings webset;
	private ImageView close;
	private TextView title;

	private MyApp app;
	// Stays false through the first onResume, which follows onCreate's own load, so only later
	// returns to this screen trigger a refresh.
	private boolean checkresum;
	// Must exist before the page runs bridge calls, since every posting bridge method dereferences
	// it.
	private Handler handler;
	private String id;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_service);

		context = this;
		app = (MyApp) context.getApplicationContext();

		utils.ActivityManager.addActivity(this);

		// 设置状态栏颜色
		setTranslucentStatus();
		title = (TextView) findViewById(R.id.title);

		close = (ImageView) findViewById(R.id.closebtn);
		close.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				finish();
			}
		});

		// 给webView设置监听类
		webView = (WebView) findViewById(R.id.webView);
		// Runs before the bridge is registered and the page loaded, so no early JavaScript call
		// finds a null handler.
		setHandler();
		
		// Cookie同步
		webLink = getIntent().getStringExtra("loadurl");
		// A missing extra becomes an empty string, so synCookies and loadUrl never receive null.
		if (webLink == null) {
			webLink = "";
		}
		app.synCookies(context, webLink);
		webset = webView.getSettings();
		// 让页面支持JS交互
		webset.setJavaScriptEnabled(true);
		// The page reaches the bridge as window.gho2o, and only its @JavascriptInterface methods
		// are callable.
		webView.addJavascriptInterface(new Waimairenjsobj(), "gho2o");

		if (webView != null) {
			// 设置WebView的客户端
			webView.setWebViewClient(new WebViewClient() {
				public void onPageFinished(WebView view, String url) {
				}

				public void onReceivedError(WebView view, int errorCode,
						String description, String failingUrl) {
					super.onReceivedError(view, errorCode, description,
							failingUrl);
					// On a load error, the failed page is replaced with a bundled error page from
					// the app's assets.
					view.loadUrl("file:///android_asset/ghError.html");
				}
			});
		}
		loadUrl(webLink);
	}

	public void setTranslucentStatus() {
		// On KitKat and later, the translucent flag lets content draw under the status bar, which
		// SystemStatusManager then tints.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			Window win = getWindow();
			WindowManager.LayoutParams winParams = win.getAttributes();
			winParams.flags |= WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
			win.setAttributes(winParams);
		}

		SystemStatusManager tintManager = new SystemStatusManager(this);
		tintManager.setStatusBarTintEnabled(true);
		tintManager.setStatusBarTintResource(0);// 通知栏所需颜色
	}

	/**
	 * 设置消息实例
	 */
	private void setHandler() {
		handler = new Handler() {
			public void handleMessage(Message msg) {
				super.handleMessage(msg);

				// arg1 selects the action: 2 runs a named page function, 4 sets the title, 700
				// returns location, and 9579 goes back. Other codes match no case and do nothing.
				switch (msg.arg1) {
				case 2:
					// For example, an obj of "refresh" loads "javascript:refresh()", with no
					// arguments.
					String code = msg.obj.toString();
					webView.loadUrl("javascript:" + code + "()");
					break;
				case 4:
					title.setText(msg.obj.toString());
					break;
				// Backslashes are doubled before quotes are escaped, so the added escapes are not
				// doubled again. For example, O'Hare becomes O\'Hare inside the single-quoted JS
				// string. Latitude and longitude are inserted as they are.
				case 700:
					webView.loadUrl("javascript:ghgetLoalcation('"
							+ app.getLat() + "','" + app.getLng() + "','"
							+ app.getMapName().replace("\\", "\\\\").replace("'", "\\'") + "')");
					break;
				case 9579:
					// Steps back through the WebView history first, and closes the screen only
					// when there is none.
					if (webView.canGoBack()) {
						webView.goBack();
					} else {
						finish();
					}
					break;
				}
			}
		};
	}

	public void loadUrl(String url) {
		if (webView != null) {
			webView.loadUrl(url);
			// Reloads after loading, so the page is fetched again once the first load is done.
			webView.reload();// 确保在加载完成以后重新刷新一下数据
		}
	}

	@JavascriptInterface
	public void Log(String msgcontent) {
		android.util.Log.e("操作日至", msgcontent);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// ExitHelper.exit is a static flag. When it is set, every screen that checks it finishes
		// on start or restart.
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

	/**
	 * 刷新页面
	 * */
	public void onResume() {
		super.onResume();
		if (checkresum) {
			// Each time the user returns, ReLoadGet redoes the page for the original link, not for
			// whatever page is now showing.
			ReLoadGet.Webdo(context, webView, webLink);
		}
		checkresum = true;
	}

// 以下方法是与前台交互的
	private final class Waimairenjsobj {
		@JavascriptInterface
		public void getAppLocationInfo() {
			android.util.Log.e("chromium", "xxx---------" + "getAppLocationInfo");
			// Answered by case 700, which calls the page's ghgetLoalcation with latitude,
			// longitude and map name.
			Message message = new Message();
			message.arg1 = 700;
			handler.sendMessage(message);
		}

		@JavascriptInterface
		public void Setcitname(String cityname) {
			// 选择城市
			Message message = new Message();
			message.arg1 = 600;
			message.obj = cityname;
			handler.sendMessage(message);
		}

		@JavascriptInterface
		public void setapptitle(String titilename) {
			Message message = new Message();
			message.arg1 = 4;
			message.obj = titilename;
			handler.sendMessage(message);
		}

		@JavascriptInterface
		public void telphone(String phone) {
			// DIAL opens the dialer with the number filled in, but does not place the call. The
			// phone string is appended without encoding.
			Intent intent = new Intent("android.intent.action.DIAL",
					Uri.parse("tel:" + phone));
			startActivity(intent);
		}

		@JavascriptInterface
		public void apptmsg(String msg) {
			Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
		}

		@JavascriptInterface
		public void appshowmsgcont(String msgcontent, final String rebackfun) {
			android.util.Log.e("appshowmsgcont", msgcontent + "|" + rebackfun);
			// Confirm posts code 2 with rebackfun, so the page function of that name runs. Cancel
			// only closes the dialog.
			new AlertDialog.Builder(context).setTitle("提示")
					.setMessage(msgcontent)
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							Message message = new Message();
							message.arg1 = 2;
							message.obj = rebackfun;
							handler.sendMessage(message);
						}
					})
					.setNegativeButton("取消", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
						}
					}).show();

		}

		@JavascriptInterface
		public void goshop(String shopid, String shoptype, String shopname,
				String goshop) {
			// All four page values go to SortActivity as extras under matching keys.
			Intent intent = new Intent(context, SortActivity.class);
			intent.putExtra("loadurl", goshop);
			intent.putExtra("shopid", shopid);
			intent.putExtra("shopname", shopname);
			intent.putExtra("shoptype", shoptype);
			startActivity(intent);
		}

		@JavascriptInterface
		public void remind(String msg, String msg2, String funcname, String data) {
		}

		@JavascriptInterface
		public void historyback() {
			// Handled by case 9579, which goes back in the WebView or finishes the activity.
			Message message = new Message();
			message.arg1 = 9579;
			handler.sendMessage(message);
		}

		@JavascriptInterface
		public void loading(String msg) {

		}

		@JavascriptInterface
		public void loading() {
		}

		@JavascriptInterface
		public void hideloading(String msg) {
		}

		@JavascriptInterface
		public void goLogin(String gourl) {
			Intent intent = new Intent(context, LoginActivity.class);
			intent.putExtra("gourl", gourl);
			startActivity(intent);
		}

		@JavascriptInterface
		public void loadurl(String msg) {
			// Any string containing "http" anywhere passes this check. Nothing happens when
			// app.isDoubleCheck() is true.
			if (msg.indexOf("http") != -1 || msg.indexOf("https") != -1) {
				if (!app.isDoubleCheck()) {
					android.util.Log.e("跳转url---------", msg);
					// Patterns are tested in order and the first match wins. A link matching none
					// opens SortActivity. For example, "...c=ktv&act=index" opens KtvActivity.
					if (msg.contains("c=market&act=h5ajaxcartmarket")) {// 购物车
						Intent intent = new Intent(context, CarActivity.class);
						intent.putExtra("loadurl", msg);
						startActivity(intent);
					} else if (msg.contains("c=site&act=publiccatelist")
							|| msg.contains("c=site&act=choicecity")) {// 分类
						Intent intent = new Intent(context, SortActivity.class);
						intent.putExtra("loadurl", msg);
						startActivity(intent);
					} else if (msg.contains("c=service&act=index")
							|| msg.contains("c=channel&act=homesev")) {// 生活
						Intent intent = new Intent(context,
								ServiceActivity.class);
						intent.putExtra("loadurl", msg);
						startActivity(intent);
					} else if (msg.contains("c=user_center&act=index")) {
						// Logged-out users get LoginActivity without the link, so the user center
						// URL is not carried through login.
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
					} else if (msg.contains("c=ktv&act=index")) {// ktv
						Intent intent = new Intent(context, KtvActivity.class);
						intent.putExtra("loadurl", msg);
						startActivity(intent);
					}
					else if (msg.contains("c=site&act=index")) {// 首页
						Intent intent = new Intent(context, MainActivity.class);
						intent.putExtra("loadurl", msg);
						startActivity(intent);
					} else if (msg.contains("c=groupon&act=showgood")) {// 花店
						Intent intent = new Intent(context,
								FlowerShopActivity.class);
						intent.putExtra("loadurl", msg);
						startActivity(intent);
					} else {
						Intent intent = new Intent(context, SortActivity.class);
						intent.putExtra("loadurl", msg);
						startActivity(intent);
					} 
				}
			}
		}

		@JavascriptInterface
		public void delonecart(String gid) {
			Message msg = new Message();
			msg.obj = gid;
			msg.arg1 = 20;
			handler.sendMessage(msg);
		}
	}
}
