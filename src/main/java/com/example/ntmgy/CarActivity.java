/*
 * Hosts a shopping-cart web page in a WebView and connects it to native screens. onCreate wires
 * the close and edit buttons, installs a JavaScript bridge object under the name gho2o, and loads
 * the URL passed in the "loadurl" extra. Bridge methods are called on a WebView background thread,
 * so those that touch views or the WebView post a Message, keyed by arg1, to uiHandler, which does
 * the work on the main thread. After each page finishes, its cookies go with a background cart
 * query, and the answer shows or hides the edit button. Resuming after the first onResume reloads
 * the page, and the shared ExitHelper.exit flag makes the screen finish on start or restart.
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
import android.webkit.CookieManager;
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

import org.json.JSONException;
import org.json.JSONObject;

import utils.ActivityManager;
import utils.ExitHelper;
import utils.HttpUtils;
import utils.SystemStatusManager;

/**
 * The lint suppressions cover enabling JavaScript and the non-static anonymous Handler built in
 * setHandler.
 */
@SuppressLint({ "SetJavaScriptEnabled", "HandlerLeak" })
public class CarActivity extends Activity {
	private Context context;
	private WebView webView;
	private WebSettings webset;
	private String webLink;
	private TextView title;
	private MyApp app;
	private ImageView close;
	private TextView delete;
	private String id;
	private Handler uiHandler;
	private String is_cart_empty="0";
	private String editeState="0";//默认编辑状态为0，编辑状态为1
	private boolean checkresum;//首次 onResume 之后为 true，再次恢复时刷新页面
	// Request code used when choiceaddress opens the address screen for a result.
	private static final int REQUESTCODE_01 = 2;
	 String locaitonCookies="";

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cart);
		context = this;
		app = (MyApp) context.getApplicationContext();
		ActivityManager.addActivity(this);
		setTranslucentStatus(); // 状态栏透明
		title = (TextView) findViewById(R.id.title);
		delete = (TextView) findViewById(R.id.delete);
		close = (ImageView) findViewById(R.id.closebtn);
		close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		delete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// When isDoubleCheck returns true the tap is ignored and neither the page nor the
				// label changes.
				if (!app.isDoubleCheck()) {
					// Both branches call the same page function, so editeState alone decides which
					// label comes next and must stay in step with the page's own edit mode.
					if(editeState.equals("0")){
						webView.loadUrl("javascript:marketcartEdit()");
						editeState="1";
						delete.setText("完成");
					}else if(editeState.equals("1")){
						webView.loadUrl("javascript:marketcartEdit()");
						editeState="0";
						delete.setText("编辑");
					}
				}
			}
		});
		webView = (WebView) findViewById(R.id.webView);
		setHandler();
		webLink = getIntent().getStringExtra("loadurl");
		// A missing extra becomes an empty string so synCookies and loadUrl get a non-null link.
		if (webLink == null) {
			webLink = "";
		}
		// Runs before the loadUrl call at the end of onCreate, so whatever cookies it sets are in
		// place for the first request.
		app.synCookies(context, webLink);
		webset = webView.getSettings();
		webset.setJavaScriptEnabled(true);
		// Page scripts reach the inner bridge class through the global name gho2o; this only works
		// because JavaScript is enabled on the line above.
		webView.addJavascriptInterface(new Waimairenjsobj(), "gho2o");
		if (webView != null) {
			webView.setWebViewClient(new WebViewClient() {
				// Fires after every load, including the local error page, and forwards the
				// finished URL's cookie string so the cart query runs with the page's session.
				public void onPageFinished(WebView view, String url) {
					CookieManager cookieManager = CookieManager.getInstance();
					String CookieStr = cookieManager.getCookie(url);
					checkCartIsNull(CookieStr);
				}
				@Override
				public void onReceivedError(WebView view, int errorCode,
						String description, String failingUrl) {
					super.onReceivedError(view, errorCode, description, failingUrl);
					// On a load error the bundled error page is shown in place of the failed URL.
					view.loadUrl("file:///android_asset/ghError.html");
				}
			});
		}
		loadUrl(webLink);
	}

	//------浸染状态栏----//
	private void setTranslucentStatus() {
		// FLAG_TRANSLUCENT_STATUS exists from KitKat (API 19), so older releases skip it and get
		// only the tint setup below.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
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

	//------UI 消息处理-----//
	private void setHandler() {
		uiHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				// Messages are routed by arg1, not what; a code with no case here, such as the 600
				// sent by Setcitname, is ignored.
				switch (msg.arg1) {
				case 2:
					// obj holds a page function name; a name like refresh becomes
					// javascript:refresh() with no arguments.
					final String funck = msg.obj.toString();
					webView.loadUrl("javascript:" + funck + "()");
					break;
				case 3:
					// obj is the is_cart_empty string from checkCartIsNull: "1" shows the button
					// with its label reset to 编辑, "0" hides it, any other value leaves it
					// unchanged.
					if(msg.obj.toString().equals("1")){
						delete.setText("编辑");
						delete.setVisibility(View.VISIBLE);
					}else if(msg.obj.toString().equals("0")){
						delete.setVisibility(View.GONE);
					}
					break;
				case 4:
					title.setText(msg.obj.toString());
					Log.e("购物车title", msg.obj.toString());
					break;
				case 5:
					loadUrl(msg.obj.toString());
					break;
				// Sends the stored latitude, longitude and map name to the page; backslashes are
				// doubled before quotes are escaped, so a name like O'Hare becomes O\'Hare inside
				// the single-quoted argument and the added backslash is not doubled again.
				case 700:
					webView.loadUrl("javascript:ghgetLoalcation('"
							+ app.getLat() + "','" + app.getLng() + "','"
							+ app.getMapName().replace("\\", "\\\\").replace("'", "\\'")+ "')");
					break;
				case 9579:
					// 返回上一步
					if (webView.canGoBack() == true) {
						webView.goBack();
					} else {
						finish(); // 结束当前页面
					}
					break;
				}
			}
		};
	}

	// Bridge object exposed to page scripts; methods that change views or the WebView hand off to
	// uiHandler because they are invoked off the main thread.
	private final class Waimairenjsobj {
		
		// 跳转登录机制
		@JavascriptInterface
		public void goLogin(String gourl) {
			Intent intent = new Intent(context, LoginActivity.class);
			intent.putExtra("gourl", gourl);
			startActivity(intent);
		}

		 //------拨打电话------//
		 @JavascriptInterface
		 public void telphone(String phone){
			 // ACTION_DIAL opens the dialer with the number filled in but does not place the call.
			 Intent intent = new Intent(Intent.ACTION_DIAL,Uri.parse("tel:"+phone));
			 startActivity(intent);
		 }
		 
		 //----返回上一页----//
		 @JavascriptInterface
		 public void historyback() {
			 Message message = new Message();
			 message.arg1 = 9579;
			 uiHandler.sendMessage(message);
		 }
		 
		//----修改标题----//
		@JavascriptInterface
		public void setapptitle(String titilename) {
			Message message = new Message();
			message.arg1 = 4;
			message.obj = titilename;
			uiHandler.sendMessage(message);
		}

		// ----加载页面---//
		@JavascriptInterface
		public void loadurl(String msg) {
			// Only links containing http are handled, and only when isDoubleCheck is false; rules
			// are tried in order by substring, so the first match wins and an unmatched link is
			// loaded in this WebView via code 5.
			if ((msg.indexOf("http") != -1 || msg.indexOf("https") != -1)
					&& !app.isDoubleCheck()) {
				// The app home link reopens MainActivity with a slide animation instead of loading
				// in the WebView.
				if (msg.contains("http://shop.example/source/app")) {
					Intent intent = new Intent(context, MainActivity.class);
					startActivity(intent);
					overridePendingTransition(R.anim.slide_left_in,
							R.anim.slide_left_out);
				}else 
				// 同城信息详情跳转
					if (msg.contains("c=service&act=showgood")
						|| msg.contains("c=service&act=service_shop")) {
					Intent intent = new Intent(context, FlowerActivity.class);
					intent.putExtra("loadurl", msg);
					startActivity(intent);
				}else
					// 分类列表跳转
					if (msg.contains("c=site&act=publiccatelist")
						|| msg.contains("c=groupon&act=ordershow")
						|| msg.contains("c=market&act=paydosub")
						|| msg.contains("c=market&act=showgood")
						|| msg.contains("c=site&act=choicecity")) {
					Intent intent = new Intent(context, SortActivity.class);
					intent.putExtra("loadurl", msg);
					startActivity(intent);
				}else
					// 同城定制详情
					if (msg.contains("c=service&act=index")) {
					Intent intent = new Intent(context, ServiceActivity.class);
					intent.putExtra("loadurl", msg);
					startActivity(intent);
				}else
					// 底部购物车
					if(msg.contains("c=market&act=h5ajaxcartmarket")){
					// A cart link opens a new CarActivity on top of this one.
					Intent intent = new Intent(context,CarActivity.class);
					intent.putExtra("loadurl", msg);
					startActivity(intent);
				}else
					// 用户中心
					if (msg.contains("c=user_center&act=index")) {
						// Without a login the login screen opens and the link itself is not passed
						// on.
						if (app.isLogin()) {
							Intent intent = new Intent(context,UserCenterActivity.class);
							intent.putExtra("loadurl", msg);
							startActivity(intent);
						} else {
							Intent intent = new Intent(context,LoginActivity.class);
							startActivity(intent);
						}
					}else
						// 同城首页
						if (msg.contains("c=market&act=index")) {
						Intent intent = new Intent(context,TongChengActivity.class);
						intent.putExtra("loadurl", msg);
						startActivity(intent);
					}else {
						// WebView.loadUrl must run on the main thread, so the link is posted to
						// uiHandler rather than loaded here.
						Message message = new Message();
						message.arg1 = 5;
						message.obj = msg;
						uiHandler.sendMessage(message);
					}
			}
		}

		// ----点击商品跳转商城店铺--//
		@JavascriptInterface
		public void goshop(String shopid, String shoptype, String shopname,
				String goshop) {
			// Opens the shop list with the link plus the shop id, name and type as extras.
			Intent intent = new Intent(context, SortActivity.class); // 这里是创建一个新的Intent
			intent.putExtra("loadurl", goshop);
			intent.putExtra("shopid", shopid);
			intent.putExtra("shopname", shopname);
			intent.putExtra("shoptype", shoptype);
			startActivity(intent);
		}

		@JavascriptInterface
		public void hideloading(String msg) {

		}

		/**
		 * loading is overloaded so scripts may call it with or without a message; both forms, like
		 * hideloading and remind, do nothing.
		 */
		@JavascriptInterface
		public void loading(String msg) {

		}

		@JavascriptInterface
		public void loading() {

		}

		@JavascriptInterface
		public void remind(String msg, String msg2, String funcname, String data) {


		}

		@JavascriptInterface
		public void delmarketcartgoods() {
			Log.e("delmarketcartgoodsxxxxx", "xx");
		}
		
		//---选择地址 ------//
		@JavascriptInterface
		public void choiceaddress() {
			// A call within MIN_CLICK_DELAY_TIME (500 ms) of the last accepted one is dropped;
			// with lastClickTime starting at 0, calls at 1000, 1300 and 1600 ms open the screen
			// twice, since 1300 − 1000 = 300 fails and 1600 − 1000 = 600 passes.
			long closeTime = Calendar.getInstance().getTimeInMillis();
			if (closeTime - lastClickTime > MIN_CLICK_DELAY_TIME) {
			lastClickTime = closeTime;
			Log.e("choiceaddress---------", "回调开始");
			Intent intent = new Intent(context,AdrrActivity.class);
			intent.putExtra("myinfo", "这是第一个页面的信息");
			startActivityForResult(intent,REQUESTCODE_01);
			}
		}

		//-----app提示--//
		@JavascriptInterface
		public void apptmsg(String msg) {
			Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
		}
		
		//------日志打印-----//
		@JavascriptInterface
		public void Log(String msgcontent) {
			android.util.Log.e("操作日至", msgcontent);
		}
		//-----弹窗---//
		@JavascriptInterface
		public void appshowmsgcont(final String msgcontent,
				final String rebackfun) {
			android.util.Log.e("appshowmsgcont", msgcontent + "|" + rebackfun);
			// Confirm posts code 2 with rebackfun, so the page function of that name runs with no
			// arguments on the main thread; cancel only closes the dialog.
			new AlertDialog.Builder(context).setTitle("提示").setMessage(msgcontent)
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							Message message = new Message();
							message.arg1 = 2;
							message.obj = rebackfun;
							uiHandler.sendMessage(message);
						}
					}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
						}
					}).show();

		}
		
		//----设置城市名称---//
		@JavascriptInterface
		public void Setcitname(String cityname) {
			Message message = new Message();
			message.arg1 = 600;
			message.obj = cityname;
			uiHandler.sendMessage(message);
		}
		
		//----app发起定位---//
		@JavascriptInterface
		public void getAppLocationInfo() {
			Log.e("chromium", "xxx---------getAppLocationInfo");
			Message message = new Message();
			// Asks the main thread to push the stored location into the page through case 700.
			message.arg1 = 700;
			uiHandler.sendMessage(message);
		}
	}

	//----查询购物车是否为空----//
	public void checkCartIsNull(final String cookes) {
		// The query runs on a new thread because Android forbids network calls on the main thread.
		final String url = app.getBaseUrl()
				+ "/index.php?c=market&act=ajaxshowmarketcart&datatype=json";
		new Thread(new Runnable() {
			@Override
			public void run() {
				String str = HttpUtils.httpConnetAddHeader(url, cookes);
				try {
					// Expects a msg object holding is_cart_empty; a parse failure or missing key
					// is printed and nothing is posted, so the edit button keeps its state.
					JSONObject object = new JSONObject(str);
					JSONObject msg = object.getJSONObject("msg");
					Message message = new Message();
					message.arg1 = 3;
					message.obj = msg.getString("is_cart_empty");
					uiHandler.sendMessage(message);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	public void loadUrl(String url) {
		if (webView != null) {
			webView.loadUrl(url);
		}
	}
	

	@Override
	protected void onStart() {
		super.onStart();
		// When the shared exit flag is set, this screen closes as soon as it starts again.
		if (ExitHelper.exit) {
			this.finish();
		}
		
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (ExitHelper.exit) {
			this.finish();
		}
	}

	/* 刷新页面 */
		@Override
		public void onResume() {
			super.onResume();
			// The first onResume follows onCreate, which already loaded the page, so it only sets
			// the flag; later resumes reload webLink through ReLoadGet.Webdo.
			if (checkresum) {
				ReLoadGet.Webdo(context, webView, webLink);
			}
			checkresum = true;
		}

	//----定义一个变量，防止重复点击----//
		private long lastClickTime = 0;
		// Debounce window for choiceaddress, in milliseconds.
		public static final int MIN_CLICK_DELAY_TIME = 500;
}
