/*
 * Hosts a web page in a WebView and bridges it to native screens. onCreate reads the "loadurl"
 * extra, wires the title bar buttons, registers Waimairenjsobj under the name "gho2o" and loads
 * the page. Calls from the page arrive on the bridge methods. These either start other activities
 * directly or post a Message whose arg1 code selects work the Handler does on the main thread,
 * such as setting the title or calling back into the page with javascript: URLs. The type1 field
 * is shared between the bridge and the close button, so closing first steps back through the
 * page's address-list views before the activity finishes.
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

import java.util.Calendar;

import myapp.MyApp;
import myapp.ReLoadGet;

import utils.ActivityManager;
import utils.ExitHelper;
import utils.SystemStatusManager;

@SuppressLint({"SetJavaScriptEnabled", "HandlerLeak"})
public class FlowerActivity extends Activity {
	// 两次点击的最小间隔（毫秒）
	public static final int MIN_CLICK_DELAY_TIME = 1000;

	private Context context;
	private WebView webView;
	private String webLink;
	private WebSettings webset;
	private MyApp app;
	private String id;
	private ImageView close, bt_search;
	private TextView title;
	// Tracks which address-list view the page reports as open: "x" for none, "1" after
	// showcartaddresslist, "2" after goaddcartaddresslist; the close button reads it and steps it
	// back.
	private String type1 = "x";
	// Created in setHandler from onCreate, so it runs on the main thread; several bridge methods
	// post to it instead of touching views themselves.
	private Handler handler;
	private static final int REQUESTCODE_01 = 2;
	// 判断从别的页面返回
	private boolean checkresum;
	String locaitonCookies = "";

	// Time of the last accepted choiceaddress call in milliseconds; starting at 0 lets the first
	// call pass the delay check.
	private long lastClickTime = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_flower);
		context = this;
		app = (MyApp) context.getApplicationContext();
		// 将当前Activity放入集合中
		ActivityManager.addActivity(FlowerActivity.this);

		setTranslucentStatus();

		title = (TextView) this.findViewById(R.id.title);

		close = (ImageView) this.findViewById(R.id.closebtn);

		bt_search = (ImageView) this.findViewById(R.id.bt_search);

		Log.e ( "FlowerActivity------>>>>" , "xxxx" );

		bt_search.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Asks the page to run its own searchclick function; the button does nothing
				// native.
				webView.loadUrl("javascript:searchclick()");
				Log.e ( "搜索点击-------" , "ttttt" );
			}
		});
		close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Each press undoes one level: from "2" the page leaves the add-address view and
				// type1 drops to "1", from "1" it leaves the list and drops to "x", and only with
				// any other value does the activity finish.
				if (type1.equals("1")) {
					type1 = "x";
					webView.loadUrl("javascript:showcartaddresslistback()");
				} else if (type1.equals("2")) {
					type1 = "1";
					webView.loadUrl("javascript:goaddcartaddresslistback()");
				} else {
					finish();
				}
			}
		});

		webView = (WebView) findViewById(R.id.webView);

		setHandler();

		webLink = getIntent().getStringExtra("loadurl");

		// A missing extra becomes an empty string, so synCookies and loadUrl below receive a
		// non-null value.
		if (webLink == null) {
			webLink = "";
		}

		app.synCookies(context, webLink);
		// 获取WebView的设置
		webset = webView.getSettings();
		//只要是支持js的内核 就需要添加
		webset.setJavaScriptEnabled(true);

		// Page scripts can reach only the methods of Waimairenjsobj marked @JavascriptInterface,
		// through the global object gho2o.
		webView.addJavascriptInterface(new Waimairenjsobj(), "gho2o");

		if (webView != null) {
			// onPageFinished is left empty; only load errors get custom handling.
			webView.setWebViewClient(new WebViewClient() {

				public void onPageFinished(WebView view, String url) {

				}

				@Override
				public void onReceivedError(WebView view, int errorCode,
											String description, String failingUrl) {
					super.onReceivedError(view, errorCode, description,
							failingUrl);
					// 断网或者网络连接超时
					view.loadUrl("file:///android_asset/ghError.html");
				}
			});
		}
		loadUrl(webLink);
	}

	// 添加属性让状态栏的颜色跟随界面改变
	private void setTranslucentStatus() {
		// The translucent flag exists only from KitKat on; on older versions only the tint manager
		// below is set up.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			Window win = getWindow();
			WindowManager.LayoutParams winParams = win.getAttributes();
			winParams.flags |= WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
			win.setAttributes(winParams);
		}
		SystemStatusManager tintManager = new SystemStatusManager(this);
		tintManager.setStatusBarTintEnabled(true);
		tintManager.setStatusBarTintResource(0);// 状态栏无背景
	}

	@SuppressLint ( "HandlerLeak" )
	private void setHandler() {
		handler = new Handler() {
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				// The switch reads arg1, not what, so senders must set arg1; codes without a case
				// do nothing.
				switch (msg.arg1) {
					// Backslashes are escaped before single quotes so the backslash added for a
					// quote is not doubled: a map name O'Hare reaches the single-quoted JS
					// argument as O\'Hare.
					case 700:
						// 把定位信息回传给页面
						webView.loadUrl("javascript:ghgetLoalcation('" + app.getLat() + "','" + app.getLng() + "','"+app.getMapName().replace("\\", "\\\\").replace("'", "\\'")+"')");
						break;
					// obj holds a page function name from appshowmsgcont; it is called with no
					// arguments, so "done" runs javascript:done().
					case 2:
						String funck = msg.obj.toString();
						webView.loadUrl("javascript:" + funck + "()");
						break;
					// Sent by historyback: steps back in the WebView's own history and closes the
					// activity only when no history is left.
					case 9579:
						if (webView.canGoBack()) {
							webView.goBack();
						} else {
							finish();
						}
						break;
					case 4:
						title.setText(msg.obj.toString());
						break;
				}
			}
		};
	}

	// Does nothing while webView is null.
	public void loadUrl(String url) {
		if (webView != null) {
			webView.loadUrl(url);
		}
	}

	@JavascriptInterface
	public  void Log(String msgcontent) {
		android.util.Log.e("操作日至" , msgcontent);
	}

	@Override
	protected void onStart() {
		super.onStart();

		// ExitHelper.exit is a static flag; once it is set, this screen finishes as soon as it
		// starts or restarts.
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

	// Injected as gho2o; its methods are called on the WebView's script thread, which is why view
	// changes go through handler.
	private final class Waimairenjsobj {

		// 拨打电话
		@JavascriptInterface
		public void telphone(String phone) {
			// The number is appended to "tel:" unchanged; ACTION_DIAL opens the dialer with it
			// filled in and does not place the call.
			Intent it = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"+phone));
			startActivity(it);
		}

		// 返回浏览器本地键
		@JavascriptInterface
		public void historyback() {
			Message message = new Message();
			message.arg1 = 9579;
			handler.sendMessage(message);
		}

		@JavascriptInterface
		public void apptmsg(String msg) {
			Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
		}

		@JavascriptInterface
		public void goshop(String shopid, String shoptype, String shopname,
						   String goshop) {

			// shopid, shoptype and shopname travel as extras next to the page link passed in
			// goshop.
			Intent next;
			next = new Intent(context, SortActivity.class);
			next.putExtra("loadurl",goshop);
			next.putExtra("shopid",shopid);
			next.putExtra("shopname",shopname);
			next.putExtra("shoptype",shoptype);
			startActivity(next);
		}

		// 打开地址选择页面，两次点击间隔过短时忽略
		@JavascriptInterface
		public void choiceaddress() {
			// Calls closer than the delay are ignored: with lastClickTime 5000, a call at 5600
			// (gap 600) or 6000 (gap 1000, not greater) is dropped, and one at 6001 opens the
			// address screen.
			long currentTime = Calendar.getInstance().getTimeInMillis();
			if (currentTime - lastClickTime > MIN_CLICK_DELAY_TIME) {
				lastClickTime = currentTime;
				Log.e ( "choiceaddress---------" , "回调开始" );
				Intent next = new Intent(context, AdrrActivity.class);
				next.putExtra("myinfo", "这是第一个页面的信息");
				// REQUESTCODE_01 tags the result coming back from the address screen.
				startActivityForResult(next, REQUESTCODE_01);
				return;
			}
		}

		// 根据链接跳转到对应页面
		@JavascriptInterface
		public void loadurl(String msg) {
			// Only strings containing "http" are routed and anything else is ignored; while
			// app.isDoubleCheck() is true nothing opens either.
			if (msg.indexOf("http") != -1 || msg.indexOf("https") != -1) {
				if (app.isDoubleCheck()) {

				} else {
					Log.e ( "跳转url---------" , msg );
					// Branches are tested top to bottom with plain substring matches, so order
					// settles overlaps: a link with c=waimai&act=homesev opens FlowerShopActivity,
					// while c=channel&act=homesev or any other act=homesev reaches
					// ServiceActivity. A link matching no pattern opens SortActivity.
					if (msg.contains("c=market&act=h5ajaxcartmarket")) {

						Intent next = new Intent(context, CarActivity.class);
						next.putExtra("loadurl", msg);
						startActivity(next);

					} else if (msg.contains("c=site&act=publiccatelist")
							|| msg.contains("c=groupon&act=showgood")
							|| msg.contains("c=groupon&act=index")
							|| msg.contains("c=goshop&act=index")
							|| msg.contains("c=site&act=gotopay")
							|| msg.contains("c=user_service&act=orderdet")
							|| msg.contains("c=service&act=appointment")
							|| msg.contains("c=site&act=choicecity")) {

						Intent next = new Intent(context, SortActivity.class);
						next.putExtra("loadurl", msg);
						startActivity(next);

					} else if (msg.contains("c=waimai&act=homesev") || msg.contains("c=waimaiyu&act=homesev")) {

						Intent next = new Intent(context, FlowerShopActivity.class);
						next.putExtra("loadurl", msg);
						startActivity(next);

					}else if (msg.contains("c=service&act=index") || msg.contains("c=channel&act=homesev") || msg.contains("act=homesev")) {

						Intent next = new Intent(context, ServiceActivity.class);
						next.putExtra("loadurl", msg);
						startActivity(next);

					} else if (msg.contains("c=user_center&act=index")) {

						// The user-center link opens UserCenterActivity only for a logged-in user;
						// otherwise LoginActivity opens without the link.
						if (app.isLogin()) {
							Intent next = new Intent(context, UserCenterActivity.class);
							next.putExtra("loadurl", msg);
							startActivity(next);
						} else {
							Intent next = new Intent(context, LoginActivity.class);
							startActivity(next);
						}
					} else if (msg.contains("c=ktv&act=index")) {
						Intent next = new Intent(context, KtvActivity.class);
						next.putExtra("loadurl", msg);
						startActivity(next);
					} else if (msg.contains("c=site&act=index")) {
						Intent next = new Intent(context, MainActivity.class);
						next.putExtra("loadurl", msg);
						startActivity(next);
					} else if (msg.contains("c=waimaiyu&act=cat")) {
						// A waimaiyu category link opens a new FlowerActivity on top of this one
						// rather than loading here.
						Intent next = new Intent(context, FlowerActivity.class);
						next.putExtra("loadurl", msg);
						startActivity(next);
					} else if (msg.contains("c=waimai&act=index")) {
						Intent next = new Intent(context, WaiMaiActivity.class);
						next.putExtra("loadurl", msg);
						startActivity(next);
					} else if (msg.contains("c=search&act=index")) {
						Intent next = new Intent(context, SearchActivity.class);
						next.putExtra("loadurl", msg);
						startActivity(next);
					}else if (msg.contains("c=service&act=service_shop")) {
						Intent next = new Intent(context, ServiceShopActivity.class);
						next.putExtra("loadurl", msg);
						startActivity(next);
					} else {
						Intent next = new Intent(context, SortActivity.class);
						next.putExtra("loadurl", msg);
						startActivity(next);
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

		@JavascriptInterface
		public void remind(String msg, String msg2, String funcname, String data) {

		}

		@JavascriptInterface
		public void loading(String msg) {

		}

		// 链接跳转到登陆
		@JavascriptInterface
		public void goLogin(String gourl) {
			Intent next = new Intent(context, LoginActivity.class);
			next.putExtra("gourl", gourl);
			startActivity(next);
		}

		@JavascriptInterface
		public void loading() {
		}

		@JavascriptInterface
		public void hideloading(String msg) {
		}

		// 设置标题
		@JavascriptInterface
		public void setapptitle(String titilename) {
			Message message = new Message();
			message.arg1 = 4;
			message.obj = titilename;
			handler.sendMessage(message);
		}

		@JavascriptInterface
		public void showcartaddresslist() {
			// Records that the page opened its address list, so the close button navigates back
			// inside the page first.
			type1 = "1";
		}

		@JavascriptInterface
		public void goaddcartaddresslist() {
			type1 = "2";
		}

		@JavascriptInterface
		public void appshowmsgcont(String msgcontent, final String rebackfun) {
			Log.e("appshowmsgcont", msgcontent + "|" + rebackfun);
			// Shows a confirm dialog; OK posts code 2 with rebackfun so the named page function
			// runs on the main thread, and Cancel only closes the dialog.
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
		public void Setcitname(final String cityname) {

			Message message = new Message();
			message.arg1 = 600;
			message.obj = cityname;
			handler.sendMessage(message);
		}

		// 请求定位信息
		@JavascriptInterface
		public void getAppLocationInfo(){
			android.util.Log.e("chromium","xxx---------getAppLocationInfo");
			// Code 700 makes the handler pass the app's current latitude, longitude and map name
			// to the page's ghgetLoalcation function.
			Message message = new Message();
			message.arg1 = 700;
			handler.sendMessage(message);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// checkresum is false only for the resume right after onCreate, when the page is already
		// loading; every later resume hands webView and webLink to ReLoadGet.Webdo.
		if (checkresum) {
			ReLoadGet.Webdo(context, webView, webLink);

		}
		checkresum = true;
	}
}
