/*
 * Hosts a web page in a WebView under a native title bar, and routes calls in both directions
 * between the page and the app. The edit, done and close buttons change the bar and call
 * JavaScript functions on the page. Page scripts call the bridge object "gho2o". Bridge methods
 * that touch views post a Message whose arg1 selects a case in the main-thread Handler; the others
 * start activities directly. The page is loaded once in onCreate after cookies are synced, and
 * later resumes reload it through ReLoadGet.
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

import org.json.JSONException;
import org.json.JSONObject;

import utils.ActivityManager;
import utils.ExitHelper;
import utils.HttpUtils;
import utils.SystemStatusManager;

@SuppressLint({"SetJavaScriptEnabled", "HandlerLeak"})
public class CollectActivity extends Activity {

	private Context context;
	private TextView title;
	private Handler handler;
	private TextView delete;
	private TextView complete;
	private ImageView close;
	private WebView webView;
	private WebSettings webset;
	private String webLink;
	// Debounce window in milliseconds for choiceaddress: with an accepted call at t=1000, a call
	// at t=1400 is dropped (400 is not above 500), while one at t=1600 is accepted.
	public static final int MIN_CLICK_DELAY_TIME = 500;
	// Starts at 0, so the first choiceaddress call always passes the debounce check.
	private long lastClickTime = 0;
	private String is_cart_empty="0";
	private static final int REQUESTCODE_01 = 2;
	// "0" means normal browsing and "1" means edit mode; the delete button moves it from "0" to
	// "1" and the complete button moves it back to "0".
	private String editeState="0";
	String locaitonCookies = "";
	private MyApp app;
	// Stays false until the first onResume, so the resume that follows onCreate does not reload a
	// page that was just loaded.
	private boolean checkresum;
	private String id;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_collect);
		 context=this;
		 app = (MyApp) context.getApplicationContext();
		 ActivityManager.addActivity(this);
		 app.startLocation();
		 setTranslucentStatus();
		 title=(TextView)findViewById(R.id.title);
		 delete=(TextView)findViewById(R.id.delete);
		 complete=(TextView)findViewById(R.id.complete);
		 close=(ImageView)findViewById(R.id.closebtn);
		 close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		 delete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Taps do nothing while app.isDoubleCheck() returns true.
				if (!app.isDoubleCheck()) {
					// The first tap enters edit mode: the label becomes "删除", "完成" appears in
					// place of close, and the page shows its edit controls. A second tap in edit
					// mode calls the page's deleteCollect().
					if (editeState.equals("0")) {
						editeState = "1";
						delete.setText("删除");
						complete.setText("完成");
						complete.setVisibility(View.VISIBLE);
						close.setVisibility(View.GONE);
						webView.loadUrl("javascript:showEditCollectBtn()");
					} else if (editeState.equals("1")) {
						webView.loadUrl("javascript:deleteCollect()");
					}
				}
			}

		});
		complete.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Leaves edit mode and restores the "编辑" label and the close button; resetting
					// editeState to "0" makes the next delete tap enter edit mode again.
					webView.loadUrl("javascript:hideEditCollectBtn()");
					complete.setVisibility(View.GONE);
					close.setVisibility(View.VISIBLE);
					delete.setText("编辑");
					editeState ="0";
				}
			});
		 webView=(WebView)findViewById(R.id.webView);
		 setHandler();
		 // A missing "loadurl" extra becomes an empty string, so synCookies and the first load
		 // never receive null.
		 webLink=getIntent().getStringExtra("loadurl");
		 if (webLink==null) {
				   webLink="";
				  }
		 
		 
		 // Cookies are synced before the first load so that the initial request carries them.
		 app.synCookies(context, webLink);
		
		 webset=webView.getSettings();
		 webset.setJavaScriptEnabled(true);
		 // The bridge is registered before the first load so that scripts on the first page can
		 // already call gho2o.
		 webView.addJavascriptInterface(new Waimairenjsobj(), "gho2o");
		 if (webView != null) {
				webView.setWebViewClient(new WebViewClient() {
					
					@Override
					public void onPageFinished(WebView view, String url) {

					}
					@Override
					public void onReceivedError(WebView view, int errorCode,
												String description, String failingUrl) {
						super.onReceivedError(view, errorCode, description, failingUrl);
						// Any load error replaces the page with the error page bundled in the
						// app's assets.
						view.loadUrl("file:///android_asset/ghError.html");
					}
				});
			}
		 loadUrl(webLink);
		 
	}
	
	
	// On KitKat and later the status bar is made translucent; SystemStatusManager then applies
	// tint resource 0.
	private void setTranslucentStatus() {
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
	
	private void setHandler() {
		// Created during onCreate, so the Handler runs on the main thread; bridge methods, which
		// run on a WebView background thread, post here to change views or load URLs. Cases: 2
		// calls a page function, 3 shows or hides the edit button, 4 sets the title, 5 loads a
		// URL, 700 sends the location, and 9579 goes back.
		handler= new Handler()
		{

			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.arg1) {
				case 2:
					// For example, obj "refresh" loads "javascript:refresh()"; the function is
					// called with no arguments.
					String funck = msg.obj.toString();
					webView.loadUrl("javascript:"+funck+"()");
					break;
				case 3:
					// "1" shows the button with the "编辑" label and "0" hides it; any other value
					// leaves the button unchanged.
					if(msg.obj.toString().equals("1")){
						delete.setText("编辑");
						delete.setVisibility(View.VISIBLE);
					}else if(msg.obj.toString().equals("0")){
						delete.setVisibility(View.GONE);
					}
					break;
				case 4 :
					title.setText((msg.obj.toString()));
					Log.e("购物车title", msg.obj.toString());
					break;
				case 5: loadUrl(msg.obj.toString());
					break;
				case 700:
					// Backslashes are escaped before quotes: a map name O'Hare becomes 'O\'Hare'.
					// In the reverse order the backslash added for the quote would itself be
					// doubled to \\', which ends the JavaScript string early.
					webView.loadUrl("javascript:ghgetLoalcation('"+app.getLat()+"','"+app.getLng()+"','"+app.getMapName().replace("\\", "\\\\").replace("'", "\\'")+"')");
					break;
				case 9579://回退
                    // Steps back in the WebView history; when there is none, the activity closes.
                    if (webView.canGoBack()) {
                        webView.goBack();
                    } else {
                      finish();
                    }
					break;
				default:break;
				}
			}
			
		};
	}
	//购物车商品
	public void checkCartIsNull(final String cookes){
		// Fetches the cart as JSON on a new thread, sending the given cookies, then posts
		// msg.is_cart_empty to the Handler as case 3 because the thread must not touch views. If
		// the JSON cannot be parsed, the stack trace is printed and nothing is posted.
		final String url=app.getBaseUrl()+"/index.php?c=market&act=ajaxshowmarketcart&datatype=json";
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				String str =HttpUtils.httpConnetAddHeader(url, cookes);
				try {
					JSONObject obj=new JSONObject(str).getJSONObject("msg");
					Message msg=new Message();
					msg.arg1=3;
					msg.obj=obj.getString("is_cart_empty");
					handler.sendMessage(msg);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
			}
		}).start();
		
	}
	
	public void loadUrl(String url){
		// Loads only once webView has been assigned, so calls made before findViewById are
		// ignored.
		if (webView!=null) {
			webView.loadUrl(url);
		}
	}
	 // Exposed to page JavaScript as "gho2o". Its methods run on the WebView's own thread rather
	 // than the UI thread.
	 private final class Waimairenjsobj {
		 @JavascriptInterface
		 public void getAppLocationInfo() {
			 Log.e("chromium",  "xxx"+"---------getAppLocationInfo") ;
			 // The location is not returned from this call; case 700 later delivers it by calling
			 // the page's ghgetLoalcation(lat, lng, mapName).
			 Message  msg = new Message();
			 msg.arg1 = 700;
			 handler.sendMessage(msg);
		 }
		@JavascriptInterface
		public void Setcitname(String cityname){
			 Message msg=new Message();
			 msg.arg1=600;
			 msg.obj=cityname;
			 handler.sendMessage(msg);
		 }
		// 回退
		@JavascriptInterface
		public void historyback() {
			Message msg = new Message();
			msg.arg1 = 9579;
			handler.sendMessage(msg);
		}

		// 选择地址
		@JavascriptInterface
		public void choiceaddress() {
			long currentTime = Calendar.getInstance().getTimeInMillis();
			// Calls within MIN_CLICK_DELAY_TIME of the last accepted call are dropped, so a burst
			// of page calls opens the address screen only once.
			if (currentTime - lastClickTime > MIN_CLICK_DELAY_TIME) {
				lastClickTime = currentTime;
				Log.e("choiceaddress---------", "回调开始");
				Intent it = new Intent(context, AdrrActivity.class);
				it.putExtra("myinfo", "这是第一个页面的信息");
				// Opened for a result with request code 2 (REQUESTCODE_01).
				startActivityForResult(it, REQUESTCODE_01);
			}
		}
		
		@JavascriptInterface
		public void setapptitle(String titilename) {
			 Message msg=new Message();
			 msg.arg1=4;
			 msg.obj=titilename;
			 handler.sendMessage(msg);
		 }
		@JavascriptInterface
		public void telphone(String phone) {
			// ACTION_DIAL opens the dialer with the number filled in; the user still has to place
			// the call.
			Intent intent=new Intent(Intent.ACTION_DIAL,Uri.parse("tel:"+phone));
			startActivity(intent);
		}
		@JavascriptInterface
		public void apptmsg(String msg){
			Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
		}
		@SuppressWarnings("unused")
		@JavascriptInterface
		public void remind(String msg,String msg2,String funcname,String data){
		}
		@JavascriptInterface
		public void Log(String msgcontent){
			Log.e("操作日至",msgcontent);
		}
		@SuppressWarnings("unused")
		@JavascriptInterface
		public void goshop(String shopid,String shoptype,String shopname,String goshop){
			// The shop URL goes in as "loadurl", the extra the target activities read as their
			// page address.
			Intent intent =new Intent(context, SortActivity.class);
			intent.putExtra("loadurl", goshop);
			intent.putExtra("shopid", shopid);
			intent.putExtra("shopname", shopname);
			intent.putExtra("shoptype", shoptype);
			startActivity(intent);
		}
		@SuppressWarnings("unused")
		@JavascriptInterface
		public void loading(String msg){
		}
		@JavascriptInterface
		public void loading() {
		}

		@SuppressWarnings("unused")
		@JavascriptInterface
		public void hideloading(String msg){
		}
		// 移除购物车商品的所有事件
		@JavascriptInterface
		public void delmarketcartgoods() {
			Log.e("delmarketcartgoodsxxxxx", "xx");
		}
		@JavascriptInterface
		public void goLogin(String gourl){
			Intent intent=new Intent(context,LoginActivity.class);
			intent.putExtra("gourl", gourl);
			startActivity(intent);
		}
//		大App跳转
		@JavascriptInterface
		public void loadurl(String msg) {
			// Only strings containing "http" (which includes any "https" URL) are routed; anything
			// else is dropped.
			if(msg.indexOf("http")!=-1 || msg.indexOf("https")!=-1){
				Log.e("collecteActivity----url", msg);
				if (!app.isDoubleCheck()) {
					// The checks run in order and the first substring match wins, so a URL
					// matching patterns in several branches goes to the earliest one. Anything
					// unmatched falls through to SortActivity.
					if (msg.contains("http://app.example/source/app")) {

						Intent it = new Intent(context, MainActivity.class);
						startActivity(it);

					} else if (msg.contains("c=service&act=showgood") || msg.contains("c=service&act=service_shop") ||msg.contains("c=waimai&act=cat") || msg.contains("c=waimaiyu&act=index") || msg.contains("c=hotel&act=index") || msg.contains("c=hotel&act=cat") || msg.contains("c=waimaiyu&act=cat")) {

						Intent it = new Intent(context, FlowerActivity.class);
						it.putExtra("loadurl", msg);
						startActivity(it);

					} else if (msg.contains("c=site&act=publiccatelist") || msg.contains("c=groupon&act=ordershow") || msg.contains("c=market&act=paydosub") || msg.contains("c=market&act=showgood") || msg.contains("?c=hotel&act=homesev") || msg.contains("c=site&act=choicecity")) {
						Intent it = new Intent(context, SortActivity.class);
						it.putExtra("loadurl", msg);
						startActivity(it);
					} else if (msg.contains("c=service&act=index")) {
						Intent it = new Intent(context, ServiceActivity.class);
						it.putExtra("loadurl", msg);
						startActivity(it);

					} else if (msg.contains("c=market&act=h5ajaxcartmarket")) {
						// A cart URL opens a new CollectActivity on top of this one.
						Intent it = new Intent(context, CollectActivity.class);
						it.putExtra("loadurl", msg);
						startActivity(it);
					} else if (msg.contains("c=user_center&act=index")) {
						// A user-center URL is opened only when the user is logged in. Otherwise
						// LoginActivity starts without the URL.
						if (app.isLogin()) {
							Intent it = new Intent(context, UserCenterActivity.class);
							it.putExtra("loadurl", msg);
							startActivity(it);
						} else {
							Intent it = new Intent(context, LoginActivity.class);
							startActivity(it);
						}
					} else if (msg.contains("c=market&act=index") || msg.contains("c=market&act=homesev")) {
						Intent it = new Intent(context, TongChengActivity.class);
						it.putExtra("loadurl", msg);
						startActivity(it);
					} else if (msg.contains("c=waimaiyu&act=homesev") || msg.contains("c=waimai&act=homesev")) {
						Intent it = new Intent(context, FlowerShopActivity.class);
						it.putExtra("loadurl", msg);
						startActivity(it);

					} else if (msg.contains("c=groupon&act=showgood") || msg.contains("c=waimai&act=showgood")) {
						Intent it = new Intent(context, FlowerShopActivity.class);
						it.putExtra("loadurl", msg);
						startActivity(it);
					} else if (msg.contains("c=site&act=index")) {
						Intent it = new Intent(context, MainActivity.class);
						it.putExtra("loadurl", msg);
						startActivity(it);
					} else {
						Intent it = new Intent(context, SortActivity.class);
						it.putExtra("loadurl", msg);
						startActivity(it);
					}
				}
			}
		}
		
		// 成功失败后的询问
		@JavascriptInterface
		public void appshowmsgcont(String msgcontent, final String rebackfun) {
			// Confirming posts case 2 with rebackfun, which runs javascript:rebackfun() on the
			// page; cancelling only closes the dialog.
			Log.e("appshowmsgcont", msgcontent+"|"+rebackfun);
			new AlertDialog.Builder(context)
					.setTitle("提示")
					.setMessage(msgcontent)
					.setPositiveButton("确定",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int whichButton) {
									Message msg = new Message();
									msg.arg1 = 2;
									msg.obj = rebackfun;
									handler.sendMessage(msg);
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


	 }

		@Override
		protected void onStart() {
			super.onStart();
			// When the global ExitHelper.exit flag is set, the activity closes itself as soon as
			// it becomes visible again.
			if (ExitHelper.exit) {
				finish();
			}
		}

		@Override
		protected void onRestart() {
			super.onRestart();
			// Same exit check as onStart, for returns to an activity that was stopped.
			if (ExitHelper.exit) {
				finish();
			}
		}

		@Override
		public void onResume() {
			super.onResume();
			// Every resume after the first reloads the original webLink through ReLoadGet, for
			// example when returning from an activity started by the bridge.
			if (checkresum) {
				ReLoadGet.Webdo(context, webView, webLink);
			}
			checkresum = true;
		}


	    
}
