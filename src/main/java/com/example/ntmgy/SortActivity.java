/*
 * A general web page screen. It loads the URL passed as loadurl, syncs cookies for it and exposes
 * a JavaScript bridge named gho2o to the page. Bridge calls that change the page or the title are
 * turned into Handler messages keyed by arg1, so that work runs on the main thread. The handler is
 * also published in the static field h, which lets other code post payment results (88 or 89) that
 * reload the starting URL. Load errors show a bundled error page, and each resume after the first
 * reloads through ReLoadGet.
 */
package com.example.ntmgy;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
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
 * 通用网页页面（分类、商家、订单等），微信支付结果也在这里处理
 */
@SuppressLint({ "SetJavaScriptEnabled", "HandlerLeak" })
public class SortActivity extends Activity {

	// Set in setHandler, so it points at the handler of the most recently created instance.
	public static Handler h;// 微信支付结束：88、89 刷新订单页（结果由 WXPayEntryActivity 提示）

	private Handler handler;
	private WebView webView;
	private Context context;
	private TextView title;
	private MyApp app;
	private String webLink;
	// False on the first onResume so the initial load is not repeated, and true from then on.
	private boolean checkresum;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sort);
		context = this;
		app = (MyApp) context.getApplicationContext();
		ActivityManager.addActivity(this);
		setTranslucentStatus();
		Log.e("跳转到activity---->>>", "SortActivity");

		title = (TextView) findViewById(R.id.title);
		ImageView close = (ImageView) findViewById(R.id.closebtn);
		close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		webView = (WebView) findViewById(R.id.webView);
		setHandler();

		webLink = getIntent().getStringExtra("loadurl");
		// A missing extra becomes an empty string, so synCookies and loadUrl never receive null.
		if (webLink == null) {
			webLink = "";
		}
		app.synCookies(context, webLink);// 同步Cookie
		webView.getSettings().setJavaScriptEnabled(true);
		// The page calls the @JavascriptInterface methods of Waimairenjsobj through the object
		// named gho2o.
		webView.addJavascriptInterface(new Waimairenjsobj(), "gho2o");
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
				// Any load error swaps in the bundled error page. webLink still holds the starting
				// URL for later reloads.
				view.loadUrl("file:///android_asset/ghError.html");
			}
		});
		webView.loadUrl(webLink);
	}

	@TargetApi(Build.VERSION_CODES.KITKAT)
	/** 初始化沉浸状态栏 */
	public void setTranslucentStatus() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			Window win = getWindow();
			WindowManager.LayoutParams winParams = win.getAttributes();
			winParams.flags |= WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
			win.setAttributes(winParams);
		}
		// Resource 0 paints the tint view transparent.
		SystemStatusManager tintManager = new SystemStatusManager(this);
		tintManager.setStatusBarTintEnabled(true);
		tintManager.setStatusBarTintResource(0);
	}

	private void setHandler() {
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				// Switches on arg1 rather than what, matching how send() and outside senders fill
				// in messages. Unknown codes are ignored.
				switch (msg.arg1) {
				case 2:// 调用js方法
					// obj is a function name here, so a rebackfun of done becomes
					// javascript:done().
					webView.loadUrl("javascript:" + msg.obj.toString() + "()");
					break;
				case 4:// 标题
					title.setText(msg.obj.toString());
					break;
				case 5:// 本页打开url
					webView.loadUrl(msg.obj.toString());
					break;
				case 88:// 微信支付结束，刷新订单状态
				case 89:
					webView.loadUrl(webLink);
					break;
				case 700:// 定位信息传回网页
					// Backslashes are escaped before quotes. In the other order, the backslash
					// added for each quote would be doubled again and end the string. For example,
					// the map name ab'c becomes ab\'c inside the single-quoted argument.
					webView.loadUrl("javascript:ghgetLoalcation('" + app.getLat() + "','" + app.getLng() + "','"
							+ app.getMapName().replace("\\", "\\\\").replace("'", "\\'") + "')");
					break;
				case 9579:// 返回上一级页面
					// When there is no page history left, going back closes the screen.
					if (webView.canGoBack()) {
						webView.goBack();
					} else {
						finish();
					}
					break;
				}
			}
		};
		h = handler;
	}

	// The message is queued on the main thread's handler, so the bridge call returns at once and
	// the work runs later.
	private void send(int what, Object obj) {
		Message message = new Message();
		message.arg1 = what;
		message.obj = obj;
		handler.sendMessage(message);
	}

	/***
	 * js调用java的方法(内部类)
	 */
	private final class Waimairenjsobj {
		@JavascriptInterface
		public void setapptitle(String titilename) {
			send(4, titilename);
		}

		@JavascriptInterface
		public void historyback() {
			send(9579, null);
		}

		@JavascriptInterface
		public void getAppLocationInfo() {
			send(700, null);
		}

		@JavascriptInterface
		public void telphone(String phone) {
			// ACTION_DIAL only puts the number into the dialer; the user still has to place the
			// call.
			startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone)));
		}

		@JavascriptInterface
		public void goLogin(String gourl) {
			// The login screen receives gourl, and the tests show it opens that page after a
			// password login.
			Intent intent = new Intent(context, LoginActivity.class);
			intent.putExtra("gourl", gourl);
			startActivity(intent);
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
		public void remind(String msg, String msg2, String funcname, String data) {
		}

		@JavascriptInterface
		public void Log(String msgcontent) {
			Log.e("操作日至", msgcontent);
		}

		@JavascriptInterface
		public void apptmsg(String msg) {
			Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
		}

		/***
		 * 弹出框，确定后回调网页方法
		 */
		@JavascriptInterface
		public void appshowmsgcont(String msgcontent, final String rebackfun) {
			new AlertDialog.Builder(context).setTitle("提示").setMessage(msgcontent)
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							// Only the confirm button calls back into the page; cancel just closes
							// the dialog.
							send(2, rebackfun);
						}
					}).setNegativeButton("取消", null).show();
		}

		/***
		 * 用url跳转：选城市开新页面，其他在本页打开
		 */
		@JavascriptInterface
		public void loadurl(String msg) {
			// When app.isDoubleCheck() returns true, the URL is dropped without loading.
			if (app.isDoubleCheck()) {
				return;
			}
			// City choice pages open in a new screen on top of this one; every other URL replaces
			// the current page.
			if (msg.contains("c=waimaiyu&act=choicecity")) {
				Intent intent = new Intent(context, SortActivity.class);
				intent.putExtra("loadurl", msg);
				startActivity(intent);
			} else {
				send(5, msg);
			}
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
		// The first resume follows onCreate, which has already loaded the page. Later resumes
		// reload through ReLoadGet.
		if (checkresum) {
			ReLoadGet.Webdo(context, webView, webLink);
		}
		checkresum = true;
	}
}
