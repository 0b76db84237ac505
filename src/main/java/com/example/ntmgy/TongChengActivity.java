/*
 * Shows a web page for this channel in a WebView and connects it to native code through a
 * JavaScript object named gho2o. Script calls on that object either act at once (dialer, toast,
 * confirm dialog, starting other screens) or post a Message whose arg1 picks an action in the
 * handler, so the WebView is only touched from the main thread. The native search and category
 * buttons drive the page the other way by loading javascript: URLs. onCreate must create the
 * handler before it registers the bridge and loads the start URL, and each later resume asks
 * ReLoadGet to refresh the page.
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

/**
* @Description: 同城频道
*/
@SuppressLint({ "SetJavaScriptEnabled", "HandlerLeak" })
public class TongChengActivity extends Activity {

	private Context context;
	
	private WebView webView;

	private MyApp app;
	
	private String webLink;

	private WebSettings webset;

	private String id;

	private Handler handler;

	private LinearLayout ll_search;
	
	private LinearLayout select_type;
	
	private ImageView closebtn;
	// Stays false until the first onResume ends, so the first resume, which directly follows
	// onCreate's own load, skips the reload.
	private boolean checkresum;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_tongcheng);
		
		
		context = this;
		
		app=(MyApp) context.getApplicationContext();	
		ActivityManager.addActivity(this);
		setTranslucentStatus();
		
		Log.e("跳转到activity---->>>", "TongChengActivity");
		
		this.webView = (WebView) findViewById(R.id.webView);
		
		this.ll_search = (LinearLayout) findViewById(R.id.ll_search);
		select_type = (LinearLayout) findViewById(R.id.select_type);
		closebtn=(ImageView) findViewById(R.id.closebtn);
		select_type.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				// Runs the page's showselectCate function with no arguments, so this button
				// depends on the loaded page defining it.
				webView.loadUrl("javascript:showselectCate()");
				
			}
		});
		
		closebtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				finish();
			}
		});
		
		ll_search.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				webView.loadUrl("javascript:marketserchgoods()");
				
			}
		});
		
		// The handler has to exist before the bridge is registered and the page loads, because
		// every bridge method that posts a message dereferences it.
		setHandler();
		webLink = getIntent().getStringExtra("loadurl");
		// A missing loadurl extra becomes an empty string, so synCookies, the first load and the
		// reload in onResume all get a non-null link.
		if (webLink == null) {
			webLink = "";
		}
		
		// Runs before loadUrl at the end of onCreate, so the first request is only issued after
		// the cookie sync call.
		app.synCookies(context, webLink);
		webset = this.webView.getSettings();
		webset.setJavaScriptEnabled(true);
		// LOAD_NO_CACHE makes every load fetch from the network instead of the WebView cache.
		webset.setCacheMode(WebSettings.LOAD_NO_CACHE);
		// Script sees the bridge as window.gho2o; only its methods marked with JavascriptInterface
		// can be called from the page.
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
		// On KitKat and newer, the translucent-status flag is OR-ed into the window's existing
		// flags, so other flags stay set; the status bar tint is then enabled on every version.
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
		this.handler=new Handler(){
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				// This Handler is bound to the main thread's looper because onCreate creates it,
				// so the WebView calls below run on the UI thread. The action is chosen by
				// msg.arg1, not msg.what.
				switch(msg.arg1){
				case 700:
					// Lat and lng are inserted as they are; the map name has its backslashes
					// doubled before quotes are escaped, because the other order would double the
					// backslash just added for each quote: it's becomes it\'s inside the
					// single-quoted argument.
					webView.loadUrl("javascript:ghgetLoalcation('"+app.getLat()+"',"+"'"+app.getLng()+"','"+app.getMapName().replace("\\", "\\\\").replace("'", "\\'")+"')");
					break;
				case 2:
					// msg.obj holds the callback name from the confirm dialog, and it is called
					// with no arguments.
					String funck=msg.obj.toString();
					webView.loadUrl("javascript:"+funck+"()");
					break;
				case 4:
					// Code 4 loads the URL in this WebView instead of opening a new screen.
					loadUrl(msg.obj.toString());
					break;
				case 9579:
					// Code 9579 steps back through WebView history and closes the screen only when
					// there is nothing to go back to.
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
		// ExitHelper.exit is a shared static flag; while it is set, this screen finishes whenever
		// it starts or restarts.
		if(ExitHelper.exit){
			finish();
		}
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		if(ExitHelper.exit){
			finish();
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Webdo always gets the starting webLink, not the URL the WebView is showing now.
		if(this.checkresum){ReLoadGet.Webdo(this.context,this.webView,this.webLink);}

		this.checkresum=true;
		// Location updates start on every resume, including the first; the handler later reads the
		// coordinates from app.
		app.startLocation();
	
	}
	
	// WebView calls these methods on its own background thread, so the ones that touch the WebView
	// post to handler. Activities and toasts are started directly.
	private final class Waimairenjsobj {
		@JavascriptInterface
		public void getAppLocationInfo(){
			Log.e("chromium", "xxx---------getAppLocationInfo");
			Message message=new Message();
			message.arg1=700;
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
		@JavascriptInterface
		public void setapptitle(String titilename){
			
		}
		@JavascriptInterface
		public void historyback() {
			Message message = new Message();
			message.arg1 = 9579;

			handler.sendMessage(message);

		}

		/**
		 * 拨打电话
		 */
		@JavascriptInterface
		public void telphone(String phone) {
			Log.e("telphone", phone);
			// ACTION_DIAL only opens the dialer with the number filled in, and the user still
			// places the call.
			Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"
					+ phone));
			startActivity(intent);
		}

		/**
		 * 显示文字
		 */
		@JavascriptInterface
		public void apptmsg(String msg) {
			Log.e("xxxxxx", msg);
			Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
		}

		/**
		 * 显示确认对话框
		 */
		@JavascriptInterface
		public void appshowmsgcont(String msgcontent, final String rebackfun) {
			Log.e("appshowmsgcont", msgcontent + "|" + rebackfun);
			// The page learns the result only through its callback name. OK posts it as code 2 so
			// the handler calls rebackfun(), and Cancel does nothing.
			new AlertDialog.Builder(context).setTitle("提示")
					.setMessage(msgcontent)
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							Message message = new Message();
							message.arg1 = 2;
							message.obj = rebackfun;
							handler.sendMessage(message);
						}
					}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							
						}
					}).show();
		}


		/**
		 * 日志
		 */
		@JavascriptInterface
		public void Log(String msgcontent) {
			Log.e("操作日至", msgcontent);
		}

		/**
		 * 等待框
		 */
		@JavascriptInterface
		public void loading(String msgcontent) {

		}

		/**
		 * 取消等待框
		 */
		@JavascriptInterface
		public void hideloading(String option) {

		}

		/**
		 * 跳转到登录页面
		 * @param gourl
		 */
		@JavascriptInterface
		public void goLogin(String gourl) {
			Intent intent = new Intent(context, LoginActivity.class);
			intent.putExtra("gourl", gourl);
			startActivity(intent);

		}

		@JavascriptInterface
		public void remind(String msg, String msg2, String funcname,
				String data) {

		}

		@JavascriptInterface
		public void loadurl(String url) {
			// Only URLs containing "http" are routed, and only while app.isDoubleCheck() is false;
			// other calls do nothing. The branches test substrings in order and the first match
			// wins: c=market&act=shopshow also contains c=market&act=shop, but it reaches
			// SortActivity because that test comes first.
			if ((url.indexOf("http") != -1 || url.indexOf("https") != -1)
					&& !app.isDoubleCheck()) {
				Log.e("跳转----", url);
				if (url.contains("c=market&act=h5ajaxcartmarket")) {
					Intent intent = new Intent(context, CarActivity.class);
					intent.putExtra("loadurl", url);
					startActivity(intent);
				} else if (url.contains("c=site&act=publiccatelist")
						|| url.contains("c=market&act=shopshow")) {
					Intent intent = new Intent(context, SortActivity.class);
					intent.putExtra("loadurl", url);
					startActivity(intent);
				} else if (url.contains("c=user_center&act=index")) {
					// A logged-out user is sent to LoginActivity, and the target URL is not passed
					// along.
					if (app.isLogin()) {
						Intent intent = new Intent(context,
								UserCenterActivity.class);
						intent.putExtra("loadurl", url);
						startActivity(intent);
					} else {
						Intent intent = new Intent(context, LoginActivity.class);
						startActivity(intent);
					}
				} else if (url.contains("c=ktv&act=index")
						 || url.contains("c=market&act=cat")) {
					// Ktv and market category pages open a new instance of this same activity.
					Intent intent = new Intent(context, TongChengActivity.class);
					intent.putExtra("loadurl", url);
					startActivity(intent);
				} else if (url.contains("c=search&act=index")) {
					Intent intent = new Intent(context, SearchActivity.class);
					intent.putExtra("loadurl", url);
					startActivity(intent);
				} else if (url.contains("c=market&act=shop")
						|| url.contains("c=market&act=group")
						|| url.contains("c=market&act=homesev")) {
					// Shop, group and homesev market pages stay in this screen as code 4. Because
					// this test comes before the service branch, c=market&act=homesev never
					// reaches ServiceActivity; only other act=homesev URLs do.
					Message message = new Message();
					message.arg1 = 4;
					message.obj = url;
					handler.sendMessage(message);
				} else if (url.contains("c=service&act=index")
						|| url.contains("act=homesev")
						|| url.contains("c=market&act=showgood")) {
					Intent intent = new Intent(context, ServiceActivity.class);
	
					intent.putExtra("loadurl", url);
					startActivity(intent);
					
	
				} else if (url.contains("c=site&act=index")) {
					// The home page opens MainActivity without passing the URL.
					Intent intent = new Intent(context, MainActivity.class);
					startActivity(intent);
				} else {
					// Any other http URL opens SortActivity with the URL.
					Intent intent = new Intent(context, SortActivity.class);
					intent.putExtra("loadurl", url);
					startActivity(intent);
				}
			}

		}

	}

}
