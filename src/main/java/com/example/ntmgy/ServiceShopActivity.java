/*
 * Shows a web page in a WebView with two native tabs, shop and goods, and connects the page to the
 * app through the object registered as "gho2o". Tapping a tab restyles both tabs and calls
 * clickshop() or clickgoods() in the page. Bridge calls that change views post a Message whose
 * arg1 selects a Handler case run on the main thread. Its loadurl never loads a URL in place: each
 * http URL opens another screen, with SortActivity as the fallback. The first page comes from the
 * "loadurl" extra, and the static ExitHelper.exit flag closes the screen on start or restart.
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

@SuppressLint({ "SetJavaScriptEnabled", "HandlerLeak" })
public class ServiceShopActivity extends Activity {
	private WebView webView;
	private String webLink; //加载URL地址
	private Context context;
	private WebSettings webset;
	private ImageView close;
	private TextView title;
	private Handler handler;
	private MyApp app;
	private String id;
	// Stays false until the first onResume, so the load made in onCreate is not repeated at once;
	// every later resume triggers a reload.
	private boolean checkresum;
	private TextView shop,goods;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_serviceshop);
		context = ServiceShopActivity.this;
		app = (MyApp)context.getApplicationContext();
		ActivityManager.addActivity(this);
		setTranslucentStatus();
		Log.e("跳转到activity---->>>", "ServiceShopActivity");
		title = (TextView)findViewById(R.id.title);

		close = (ImageView)findViewById(R.id.closebtn);
		shop = (TextView)findViewById(R.id.shop);
		goods = (TextView)findViewById(R.id.goods);
		shop.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The tapped tab gets the highlighted background and main colour while the other
				// loses its background and turns white, so only one tab looks selected; the page
				// switches its own content through clickshop().
				shop.setBackgroundResource(R.drawable.line_rightsolid);
				shop.setTextColor(context.getResources().getColor(R.color.main_color));
				goods.setBackgroundResource(0);
				goods.setTextColor(context.getResources().getColor(R.color.white));
				webView.loadUrl("javascript:clickshop()");
			}
		});
		goods.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Mirror of the shop tab: goods is highlighted, shop is reset, and the page is
				// told to switch through clickgoods().
				goods.setBackgroundResource(R.drawable.line_leftsolid);
				goods.setTextColor(context.getResources().getColor(R.color.main_color));
				shop.setBackgroundResource(0);
				shop.setTextColor(context.getResources().getColor(R.color.white));
				webView.loadUrl("javascript:clickgoods()");
			}
		});
		close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				ServiceShopActivity.this.finish();
			}
		});
		webView = (WebView) findViewById(R.id.webView);
		setHandler();
		webLink = getIntent().getStringExtra("loadurl");
		// A missing extra becomes an empty string, so synCookies and loadUrl never receive null.
		if(webLink == null){
			webLink = "";
		}
		app.synCookies(context, webLink);
		webset = webView.getSettings();
		webset.setJavaScriptEnabled(true); // 支持js
		// Registered before the final loadUrl because a WebView only exposes added objects to
		// pages loaded after the call.
		webView.addJavascriptInterface(new Waimairenjsobj(), "gho2o");
		if (webView != null) {
			webView.setWebViewClient(new WebViewClient() {
				@Override
				public void onPageFinished(WebView view, String url) {

				}

				@Override
				public void onReceivedError(WebView view, int errorCode, String description,
											String failingUrl) {
					super.onReceivedError(view, errorCode, description, failingUrl);
					// Any load error swaps in the bundled error page, so the failing URL is not
					// retried automatically.
					view.loadUrl("file:///android_asset/ghError.html");
				}

			});
			
		}
		loadUrl(webLink);
	}
	@TargetApi(Build.VERSION_CODES.KITKAT)
	public void setTranslucentStatus() {
		// 版本大于4.4时，我们才让它生效这些属性都是API 19才出现的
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
		// Bridge methods run off the main thread and post here. This switch has no case 5, so
		// nothing loads a page in place by message, and unknown arg1 values fall through with no
		// effect.
		handler = new Handler() {
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.arg1) {
				case 4:
					String titlestr = msg.obj.toString();
					title.setText(titlestr);
					break;

				case 2:
					String funck = msg.obj.toString();
					// Calls the page-supplied name with no arguments, for example "refresh"
					// becomes javascript:refresh().
					webView.loadUrl("javascript:" + funck + "()");
					break;
				case 700:
					// Backslashes are doubled before quotes are escaped so the added quote escapes
					// are not doubled; O'Hare is sent as O\'Hare.
					webView.loadUrl("javascript:ghgetLoalcation('"+app.getLat()+"','"+app.getLng()+"','"+app.getMapName().replace("\\", "\\\\").replace("'", "\\'")+"')");
					break;
				case 9579:
					// Goes back in WebView history when possible and closes the screen only when
					// there is no history left.
					if (webView.canGoBack()) {
						webView.goBack();
					} else {
						ServiceShopActivity.this.finish();
					}
					break;
				}
			}
		};
	}

	@JavascriptInterface
	public void Log(String msgcontent) {
		Log.e("操作日至", msgcontent);
	}
	public void loadUrl(String url) {
		if (webView != null) {
			webView.loadUrl(url);
		}
	}

	private final class Waimairenjsobj {
		@JavascriptInterface
		public void Setcitname(String cityname) { //设置城市名称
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
			Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"+ phone));
			startActivity(intent);
		}

		@JavascriptInterface
		public void apptmsg(String msg) {
			Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
		}

		@SuppressLint("ShowToast")
		@JavascriptInterface
		public void appshowmsgcont(String msgcontent, final String rebackfun) {
			Log.e("appshowmsgcont", msgcontent+"|"+rebackfun);
			new AlertDialog.Builder(context).setTitle("提示").setMessage(msgcontent)
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							Message message = new Message();
							message.arg1 = 2;
							message.obj = rebackfun;
							handler.sendMessage(message);
						}
					}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {

						}
					}).show();
		}

		@JavascriptInterface
		public void historyback() { //返回
			Message message = new Message();
			message.arg1 = 9579;
			handler.sendMessage(message);
		}

		@JavascriptInterface
		public void remind(String msg, String msg2, String funcname, String data) {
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
		public void goshop(String shopid, String shoptype, String shopname, String goshop) {
			Intent intent = new Intent(context, SortActivity.class);
			intent.putExtra("loadurl", goshop);
			intent.putExtra("shopid", shopid);
			intent.putExtra("shopname", shopname);
			intent.putExtra("shoptype", shoptype);
			startActivity(intent);
		}

		@JavascriptInterface
		public void goLogin(String gourl) {
			Intent intent = new Intent(context, LoginActivity.class);
			intent.putExtra("gourl", gourl); 
			startActivity(intent);
		}

		@JavascriptInterface
		public void loadurl(String msg) {
			// Only strings containing "http" are handled, which includes https. The first matching
			// branch wins, so c=market&act=homesev opens TongChengActivity because it is tested
			// before the broader act=homesev branch, which reopens this screen.
			if (-1 != msg.indexOf("http") || -1 != msg.indexOf("https")) {
				// When app.isDoubleCheck() returns true, the navigation is skipped entirely.
				if(app.isDoubleCheck()){
					return;
				}
				Log.e("跳转url---------", msg);
				if (msg.contains("c=market&act=h5ajaxcartmarket")) {
					Intent intent = new Intent(context,CarActivity.class);
					intent.putExtra("loadurl", msg);
					startActivity(intent);
				} else if (msg.contains("c=site&act=publiccatelist")) {
					Intent intent = new Intent(context,SortActivity.class);
					intent.putExtra("loadurl", msg);
					startActivity(intent);
				} else if (msg.contains("c=market&act=homesev")) {
					Intent intent = new Intent(context, TongChengActivity.class);
					intent.putExtra("loadurl", msg);
					startActivity(intent);
				} else if (msg.contains("c=service&act=index") || msg.contains("act=homesev")) {
					Intent intent = new Intent(context,ServiceShopActivity.class);
					intent.putExtra("loadurl", msg);
					startActivity(intent);
				} else if (msg.contains("c=user_center&act=index")) {
					// Without a login the login screen opens instead, and the URL is not passed
					// on.
					if (app.isLogin()) {
						Intent intent = new Intent(context,UserCenterActivity.class);
						intent.putExtra("loadurl", msg);
						startActivity(intent);
					} else {
						Intent intent = new Intent(context, LoginActivity.class);
						startActivity(intent);
					}
				} else if (msg.contains("c=ktv&act=index")) {
					Intent intent = new Intent(context,KtvActivity.class);
					intent.putExtra("loadurl", msg);
					startActivity(intent);
				} else if (msg.contains("c=site&act=index")) {
					Intent intent = new Intent(context,MainActivity.class);
					intent.putExtra("loadurl", msg);
					startActivity(intent);
				} else  {
					// Every unmatched http URL opens SortActivity rather than replacing the
					// current page.
					Intent intent = new Intent(context,SortActivity.class);
					intent.putExtra("loadurl", msg);
					startActivity(intent);
				}
			}
		}
		@JavascriptInterface
		public void getAppLocationInfo() {
			Log.e("chromium","xxx---------getAppLocationInfo");
			Message message = new Message();
			message.arg1 = 700;
			handler.sendMessage(message);
		}
		@JavascriptInterface
		public void delonecart(String gid) {
			Message msg = new Message();
			msg.obj = gid;
			msg.arg1 = 20;
			handler.sendMessage(msg);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The static ExitHelper.exit flag makes this screen finish as soon as it starts again.
		if (ExitHelper.exit) {
			ServiceShopActivity.this.finish();
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (ExitHelper.exit) {
			ServiceShopActivity.this.finish();
		}
	}
	public void onResume() {
		super.onResume();
		if(checkresum){
			// Later resumes pass the WebView and starting URL to ReLoadGet.Webdo.
			ReLoadGet.Webdo(context, webView, webLink);
		}
		checkresum = true;
	}
}
