/*
 * Hosts a web page in a WebView and lets that page drive the native app through a JavaScript
 * bridge named "gho2o". Bridge methods either start other activities directly or post Messages to
 * the static Handler h. The handler runs on the thread that created it in onCreate, and that is
 * where the WebView is touched: it goes back, injects location, calls page callbacks and sets the
 * title. Location comes from MyApp, and it is pushed into the page on request or after the address
 * picker returns.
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
import android.widget.TextView;
import android.widget.Toast;

import java.util.Calendar;

import myapp.MyApp;
import myapp.ReLoadGet;

import utils.ActivityManager;
import utils.ExitHelper;
import utils.SystemStatusManager;
import utils.Util;

@SuppressLint({ "SetJavaScriptEnabled", "HandlerLeak" })
public class WaiMaiActivity extends Activity {
	private ImageView bt_search;
	private TextView title,LocationResult;
	private WebView webView;
	private ImageView close;
	// False until the first onResume finishes, so the reload in onResume is skipped on the first
	// resume that follows onCreate.
	private boolean checkresum;
	private Context context;
	private String id;
	private String webLink;
	// Milliseconds that must pass between accepted choiceaddress calls.
	public static final int MIN_CLICK_DELAY_TIME = 1000;
	private boolean locationlocal = true;
	private LinearLayout ll_location;
	private String mapname;
	private WebSettings webset;
	private MyApp app;
	
	String locaitonCookies = "";
	// Time of the last accepted choiceaddress call, in epoch milliseconds; starts at 0, so the
	// first call always passes.
	private long lastClickTime = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_waimai);

		LocationResult = (TextView) findViewById(R.id.addressname);
		bt_search = (ImageView) findViewById(R.id.bt_search);
		title = (TextView)findViewById(R.id.title);
		bt_search =(ImageView)findViewById(R.id.bt_search);
		
		context = this;
		app=(MyApp) context.getApplicationContext();
		ActivityManager.addActivity(this);

		setTranslucentStatus();
		
		close = (ImageView)findViewById(R.id.closebtn);
		bt_search.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				webView.loadUrl("javascript:searchclick()");
				Log.e("搜索点击-------","ttttt");
			}
		});
		close.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		webView =(WebView) findViewById(R.id.webView);	
		ll_location=(LinearLayout)findViewById(R.id.ll_location);

		setHandler();
		ll_location.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
			Intent intent = new Intent(context,ChangecityActivity.class);
			startActivity(intent);
				
			}
		});
		Intent intent=getIntent();
		// The page to show is passed in the "loadurl" extra; a missing extra becomes an empty
		// string so later calls get a non-null link.
		webLink=intent.getStringExtra("loadurl");
		if(webLink==null)
			webLink="";
		// Cookies for the link are synced before the first load so the initial request carries
		// them.
		app.synCookies(context, webLink);
		webset = webView.getSettings();
		webset.setJavaScriptEnabled(true);
		
		
		// Page scripts reach the inner bridge object as window.gho2o; JavaScript must be enabled
		// first for those calls to run.
		webView.addJavascriptInterface(new Waimairenjsobj(), "gho2o");
		
		
		if (webView != null) {
			/**
			 * 加载webview的错误
			 */
			webView.setWebViewClient(new WebViewClient() {
				@Override
				public void onPageFinished(WebView view, String url) {
					
				}

				@Override
					public void onReceivedError(WebView view, int errorCode,
							String description, String failingUrl) {
						super.onReceivedError(view, errorCode, description,
								failingUrl);
						// Any load error replaces the page with the bundled error page from the
						// assets folder.
						view.loadUrl("file:///android_asset/ghError.html");
					}
				});
		}
		loadUrl(webLink);
		// The address label starts with the map name MyApp currently holds; handler case 1
		// refreshes it later.
		LocationResult.setText(app.getMapName());
	}
	public void setTranslucentStatus() {   
		// 透明状态栏       
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {      
			Window win = getWindow();       
			WindowManager.LayoutParams winParams = win.getAttributes();       
			final int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;        
			winParams.flags |= bits;      
			win.setAttributes(winParams);  
			}    
		SystemStatusManager tintManager = new SystemStatusManager(this);     
		tintManager.setStatusBarTintEnabled(true);     
		tintManager.setStatusBarTintResource(0);
	}  
	// Dispatches on arg1 rather than what, so every sender must set arg1; codes with no matching
	// case are silently dropped.
	private void setHandler() {
		// Created with no Looper argument in onCreate, so it binds to the main thread and WebView
		// calls made here run on the UI thread.
		h = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.arg1) {
				case 9579:
					// Lets the page's back button walk the WebView history and close the activity
					// only once the history is exhausted.
					if(webView.canGoBack()==true){
						webView.goBack();
					}else{
						finish();
					}
					break;
				case 700:
					Log.e("eeeeeeee",app.getMapName());
					// Backslashes are doubled before quotes are escaped so the name fits inside a
					// single-quoted JS string; a name O'Hare becomes O\'Hare, and escaping in the
					// other order would double the backslash just added.
					webView.loadUrl("javascript:ghgetLoalcation('"+ app.getLat() + "','" + app.getLng() + "','" + app.getMapName().replace("\\", "\\\\").replace("'", "\\'") + "')");
							
					break;
				case 1:
					// Reloads the current link with fresh cookies and shows the updated map name.
					Log.e("手动定位重新加载","webLink");
					LocationResult.setText(app.getMapName());
					app.synCookies(context, webLink);
					loadUrl(webLink);		
					break;
				case 2:
					String funck = msg.obj.toString();
					// msg.obj must be a bare function name; it is called with no arguments, so
					// rebackfun "done" runs javascript:done().
					webView.loadUrl("javascript:" + funck + "()");
					break;
				case 4:
					title.setText(msg.obj.toString());
					break;
				}
			}
		};
	}
	// Static, so each instance's onCreate overwrites it and every bridge call posts to the handler
	// of the most recently created instance.
	public static Handler h;
	
	// Inner (non-static) class so bridge methods can read the activity's fields; WebView calls
	// them on a background thread, which is why most of them post to h.
	private final class Waimairenjsobj {
		@JavascriptInterface
		public void getAppLocationInfo() {
			Log.e("chromium","xxx---------getAppLocationInfo" );
			
			Message message = new Message();
			message.arg1 = 700;
			h.sendMessage(message);
				
		}
		@JavascriptInterface
		public void historyback(){
			Message message = new Message();
			message.arg1 = 9579;
			h.sendMessage(message);	
		}
		@JavascriptInterface
		public void Setcitname(String cityname){
			Message message = new Message();
			message.arg1 = 600;	
			message.obj =cityname;		      	
			h.sendMessage(message);
			
		}
		@JavascriptInterface
		public void choiceaddress(){
			long cur=  Calendar.getInstance().getTimeInMillis();
			// Strictly greater than 1000 ms: calls at 5000 and 5600 ms accept only the first, and
			// a call at 6100 ms (1100 ms later) is accepted again.
			if (cur - lastClickTime > MIN_CLICK_DELAY_TIME) {	  
				lastClickTime = cur;		 
				Log.e("choiceaddress---------","回调开始");
				Intent intent = new Intent(WaiMaiActivity.this, AdrrActivity.class);
				intent.putExtra("myinfo","这是第一个页面的信息");
				// The result arrives in onActivityResult under REQUESTCODE_01, which then re-sends
				// the location to the page.
				startActivityForResult(intent, REQUESTCODE_01);		
			}
		}
		@JavascriptInterface
		public void setapptitle(String titilename){
			Message message = new Message();
			message.arg1 = 4;	
			message.obj =titilename;		      	
			h.sendMessage(message);
		}

	     @JavascriptInterface
	     public void telphone(String phone){
	    	 // ACTION_DIAL only opens the dialer with the number filled in; the user still has to
	    	 // place the call.
	    	 Intent intent=new Intent(Intent.ACTION_DIAL,Uri.fromParts("tel",phone,null));
	    	 startActivity(intent);	    	
		 }
	     @JavascriptInterface
	     public void apptmsg(String msg){
	    	Toast.makeText(context,msg, Toast.LENGTH_LONG).show();
			 
		}
	     @JavascriptInterface
	     public void appshowmsgcont(String msgcontent,final String rebackfun){
	    	Log.e("appshowmsgcont",msgcontent+"|"+rebackfun);
	    	AlertDialog.Builder builder = new AlertDialog.Builder(context);
			 builder.setTitle("提示") 
			 .setMessage(msgcontent) 
			 .setPositiveButton("确定", new DialogInterface.OnClickListener() {     
			 public void onClick(DialogInterface dialog, int whichButton) {    
			 	Message message = new Message();
				message.arg1 = 2;	
				message.obj =rebackfun;		      	
				h.sendMessage(message);
			 }     
			 })
			 .setNegativeButton("取消", new DialogInterface.OnClickListener() {         
			 public void onClick(DialogInterface dialog, int whichButton) {     
				 
			 }     
			 })
			 .show();
	    }
	     @JavascriptInterface
	     public void goshop(String shopid,String shoptype,String shopname,String goshop){
	    	 // The four page arguments go unchanged into extras of the same names for
	    	 // SortActivity, with goshop carried as "loadurl".
	    	 Intent intent=new Intent(context, SortActivity.class);
	    	 intent.putExtra("loadurl",goshop);
	    	 intent.putExtra("shopid",shopid);
	    	 intent.putExtra("shopname",shopname);
	    	 intent.putExtra("shoptype",shoptype);
	    	 startActivity(intent);
	     }
	     @JavascriptInterface
	     public void remind(String msg,String msg2,String funcname,String data){
	    	        
	    }
	     @JavascriptInterface
	     public void Log(String msgcontent){
	    	 Log.e("操作日至",msgcontent);	
	     }	
	     @JavascriptInterface
	     public void loading(String msg){	
	     }
	     @JavascriptInterface
	     public void loading(){	
	     }
	     @JavascriptInterface
	     public void hideloading(String msg){
	    	 Util.dismisDialog();
	     }
	     @JavascriptInterface
	     public void goLogin(String gourl)
	     {
	    		 Intent intent = new Intent(context, LoginActivity.class);
	    		 intent.putExtra("gourl",gourl);
	    		 startActivity(intent);
	     }
	     @JavascriptInterface
	     public void loadurl(String msg){
	    	 // Only strings containing "http" are handled; anything else, or any call while
	    	 // app.isDoubleCheck() is true, does nothing.
	    	 if (msg.indexOf("http") != -1||msg.indexOf("https") != -1) {
	    		 if(!app.isDoubleCheck())
	    		 {
	    			 Log.e("跳转url---------",msg);
	    			 
	    	 // Routes by the first matching query fragment in this order, so a URL matching
	    	 // several fragments opens the earliest screen; unmatched URLs fall through to
	    	 // SortActivity.
	    	 if(msg.contains("c=market&act=h5ajaxcartmarket"))
	    	 {
	    		 Intent one = new Intent(WaiMaiActivity.this, CarActivity.class);
	    	 		one.putExtra("loadurl", msg);
	    	 		startActivity(one);
	    	 }
	    	 else if(msg.contains("c=site&act=publiccatelist"))
	    	 {
	    		 Intent one = new Intent(WaiMaiActivity.this, SortActivity.class);
		    	 one.putExtra("loadurl", msg);
		    	 startActivity(one);
	    	 }
	    	 else if(msg.contains("c=service&act=index"))
	    	 {
	    		 Intent one = new Intent(WaiMaiActivity.this, ServiceActivity.class);
		    	 one.putExtra("loadurl", msg);
		    	 startActivity(one);
	    	 }
	    	 else if(msg.contains("c=user_center&act=index"))
	    	 {
	    		 // The user-centre screen requires a login, otherwise LoginActivity opens without
	    		 // the target URL.
	    		 if(app.isLogin())
	    		 {
	    		 Intent one = new Intent(WaiMaiActivity.this, UserCenterActivity.class);
		    	 one.putExtra("loadurl", msg);
		    	 startActivity(one);
	    		 }else
	    		 {
	    			 Intent one = new Intent(WaiMaiActivity.this, LoginActivity.class);
			    	 startActivity(one);
	    		 }
	    	 }
  	 		else if(msg.contains("c=ktv&act=index"))
	    	 {
  	 		Intent one = new Intent(WaiMaiActivity.this, KtvActivity.class);
  	 		one.putExtra("loadurl", msg);
  		 	startActivity(one);  	
  		 	
	    	 }
	    	 else if(msg.contains("c=site&act=index"))
	    	 {
	    		 Intent one = new Intent(WaiMaiActivity.this, MainActivity.class);
		    	 one.putExtra("loadurl", msg);
		    	 startActivity(one);
	    	 }
	    	else if(msg.contains("c=waimai&act=homesev"))
	    	 {
	    		 Intent one = new Intent(WaiMaiActivity.this, FlowerShopActivity.class);
		    	 one.putExtra("loadurl", msg);
		    	 startActivity(one);
	    	 }
	    	else if(msg.contains("c=waimai&act=cat")||msg.contains("c=waimaiyu&act=index"))
	    	 {
	    		 Log.e("跳转鲜花url", msg);
	    		 Intent one = new Intent(WaiMaiActivity.this, FlowerActivity.class);
		    	 one.putExtra("loadurl", msg);
		    	 startActivity(one);
	    	 }
	    	 else if(msg.contains("c=search&act=index"))
	    	 {
	    		 Intent one = new Intent(WaiMaiActivity.this, SearchActivity.class);
		    	 one.putExtra("loadurl", msg);
		    	 startActivity(one);
	    	 }
	    	 else if(msg.contains("c=waimai&act=guide"))
	    	 {
	    		 Intent one = new Intent(WaiMaiActivity.this, AdrrActivity.class);
		    	 one.putExtra("loadurl", msg);
		    	 startActivity(one);
	    	 }
	    	 else
	    	 {
	    		 Intent one = new Intent(WaiMaiActivity.this, SortActivity.class);
		    	 one.putExtra("loadurl", msg);
		    	 startActivity(one);
	    	 }
	    	 }
			}
	     }		
	     @JavascriptInterface
	     public void delonecart(String gid){
	    	 
	    	Message msg = new Message();
	 		msg.obj = gid;
	 		msg.arg1 = 20;
	 		h.sendMessage(msg);
	     }
	}
	public void loadUrl(String url) {
		if(webView!=null)
		{
		webView.loadUrl(url);
		}
	}
	@Override
	protected void onStart() {
		super.onStart();
		// ExitHelper.exit is a shared flag; once set, this activity finishes as soon as it becomes
		// visible again.
		if(ExitHelper.exit) {    
			this.finish();   
			 
			 }
	}
	@Override
	protected void onRestart() {
		super.onRestart();
		if(ExitHelper.exit) {    
			this.finish();   
			 
			 }
	}
	// Request code for the address picker; it is separate from the handler's arg1 codes even
	// though both use 2.
	private static final int REQUESTCODE_01 = 2;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		getContentResolver();		
		switch (requestCode) {
		case REQUESTCODE_01:
			
			// resultCode is not checked; any non-null result data makes the page receive the
			// current location through handler case 700.
			if (data != null) {
				Message message = new Message();
				message.arg1 = 700;
				h.sendMessage(message);
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
}
	@Override
	public void onResume() {
		super.onResume();
		// Runs only on resumes after the first, handing the WebView and current link to
		// ReLoadGet.Webdo when the user comes back from another screen.
		if (checkresum) {
			ReLoadGet.Webdo(context, webView,webLink);
		}
		checkresum = true;
	}

}
