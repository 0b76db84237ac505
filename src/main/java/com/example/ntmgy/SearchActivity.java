/*
 * Hosts a web search page in a WebView. Typed text is handed to the page's own submit function,
 * and the page calls back into the app through a bridge object. Bridge methods run on the
 * WebView's script thread, so they mostly post Messages to a Handler created on the UI thread. The
 * Handler switches on arg1 to run page callbacks, load URLs, send location data or go back. Links
 * the page asks to open are routed to other activities by substrings of their query string, except
 * search-result links, which load in place.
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
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import myapp.MyApp;
import myapp.ReLoadGet;

import utils.ActivityManager;
import utils.ExitHelper;
import utils.SystemStatusManager;

@SuppressLint({ "SetJavaScriptEnabled", "HandlerLeak" })
public class SearchActivity extends Activity {
	private WebSettings webset;
	private WebView webView;
	// Taken from the "loadurl" intent extra and set to "" when that extra is absent, so later
	// cookie sync, the first load and every reload on resume get a non-null string.
	private String webLink;
	private String id;
	private MyApp app;
	private Context context;
	private Handler handler;
	// Starts false, so the first onResume after onCreate skips the reload; onCreate has already
	// loaded the page.
	private boolean checkresum;
	private ImageView closebtn;
	private EditText search_et;
	private TextView bt_search;
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search);
		context=this;
		// The cast needs the application class to be MyApp; the location getters and isDoubleCheck
		// used below come from it.
		app=(MyApp)context.getApplicationContext();
		//将当前Activity加入管理器
		ActivityManager.addActivity(this);
		setTranslucentStatus();

		webView=(WebView)findViewById(R.id.webView);
		search_et=(EditText)findViewById(R.id.search_et);
		bt_search=(TextView)findViewById(R.id.bt_search);
		closebtn=(ImageView)findViewById(R.id.closebtn);
		closebtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				SearchActivity.this.finish();
			}
		});
		bt_search.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) {
				//转义输入内容，避免破坏JS字符串
				String keyword=search_et.getText().toString()
						.replace("\\", "\\\\").replace("'", "\\'")
						.replace("\n", "\\n").replace("\r", "\\r");
				// Backslashes are doubled first so the backslashes added by the later replacements
				// are not doubled again. Example: input it's becomes it\'s, and the page runs
				// dosearchSubmit('it\'s'), whose string ends in the right place.
				webView.loadUrl("javascript:dosearchSubmit('"+keyword+"')");
				Log.e("xxxxxxxxxxSearchActivity",search_et.getText().toString());
			}
		});
		
		setHandler();
		webLink=getIntent().getStringExtra("loadurl");
		if(webLink==null) webLink="";
		// Called before loadUrl(webLink) at the end of onCreate, so whatever it sets up for this
		// link is in place before the first request.
		app.synCookies(context, webLink);
		webset = webView.getSettings();  
		webset.setJavaScriptEnabled(true);
		//防止网页缓存
		webset.setCacheMode(WebSettings.LOAD_NO_CACHE);
		// Registered before the first load, so scripts on the first page can already reach the
		// bridge as window.gho2o.
		webView.addJavascriptInterface(new  Waimairenjsobj(),"gho2o");
		if(webView!=null)
		{
			webView.setWebViewClient(new WebViewClient() 
			{	
				@Override
				public void onPageFinished(WebView view, String url) {}
				@Override
				public void onReceivedError(WebView view, int errorCode,
						String description, String failingUrl) {                
					super.onReceivedError(view, errorCode, description, failingUrl);              
					// Any main-frame load error swaps the page for the bundled error page. The
					// failing URL is not kept, so a later resume reloads webLink.
					view.loadUrl("file:///android_asset/ghError.html");           
				}          
			});	
		}	
		loadUrl(webLink);
	}
	//状态栏透明
	public void setTranslucentStatus() 
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) 
		{	
			Window win = getWindow();
			WindowManager.LayoutParams winParams = win.getAttributes();
			final int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
			// OR-ing the flag keeps every window flag that is already set.
			winParams.flags |= bits;
			win.setAttributes(winParams);
		}
		SystemStatusManager tintManager = new SystemStatusManager(this);
		tintManager.setStatusBarTintEnabled(true);
		tintManager.setStatusBarTintResource(0);//通知栏所需颜色
	}
	private void setHandler()
	{
		// Built in onCreate on the main thread, so handleMessage runs on the UI thread. WebView
		// calls made from bridge methods must go through here because those methods run on another
		// thread.
		handler = new Handler()
		{
			@Override
			public void handleMessage(Message msg) 
			{
				super.handleMessage(msg);
				// Codes: 2 runs a named page function, 4 loads a URL here, 700 sends location to
				// the page, and 9579 goes back.
				switch(msg.arg1)
				{	
					case 2:
						String funck=msg.obj.toString();
						// The name comes from appshowmsgcont's rebackfun; for example, "done"
						// makes the call javascript:done().
						webView.loadUrl("javascript:"+funck+"()");
						break;
					case 4: 
						loadUrl(msg.obj.toString());break;
					case 700:
						// Only the map name is escaped for the quoted JS string; latitude and
						// longitude are inserted as returned.
						webView.loadUrl("javascript:ghgetLoalcation('"+app.getLat()+"','"+app.getLng()+"','"+app.getMapName().replace("\\", "\\\\").replace("'", "\\'")+"')");		
						break;
					case 9579:
						// Steps back through the WebView's own history first and closes the screen
						// only when that history is empty.
						if(webView.canGoBack()) 
						{
							webView.goBack();
						} else {
							SearchActivity.this.finish();
						}
						break;
				}	
			}	
		};
	}	
	public void loadUrl(String url)
	{
		if(webView!=null)
		{
			webView.loadUrl(url);
		}	
	}
	@Override
	protected void onStart() 
	{
		super.onStart();
		// ExitHelper.exit is a shared flag; once set, this screen closes itself whenever it starts
		// or restarts.
		if(ExitHelper.exit){finish();}
	}
	@Override
	protected void onRestart() 
	{
		super.onRestart();
		if(ExitHelper.exit){finish();}
	}
	@Override
	public void onResume() 
	{
		super.onResume();
		if(checkresum)
		{
		  // Runs on every resume except the first, for example after returning from a dialer or
		  // another screen opened by the bridge.
		  ReLoadGet.Webdo(context, webView, webLink);
		}
		checkresum=true; 
	}
	// Every method here is callable from page script; each one that touches the WebView does so
	// through a Message to handler, not directly.
	private final class  Waimairenjsobj
	{
		//向页面回传定位信息
		@JavascriptInterface
		public void getAppLocationInfo() 
		{
			Log.e("chromium", "xxx---------getAppLocationInfo");
			Message message = new Message();
			message.arg1=700;
			handler.sendMessage(message);
		}
		@JavascriptInterface
		public void Setcitname(String cityname)
		{
			Message message = new Message();
			message.arg1=600;
			message.obj=cityname;
			handler.sendMessage(message);
		}
		@JavascriptInterface
		public void setapptitle(String titilename)
		{
			Message message = new Message();
			message.arg1=600;
			message.obj=titilename;
			handler.sendMessage(message);
		}
		@JavascriptInterface
		public void telphone(String phone)
		{
			Log.e("telphone",phone);
			// ACTION_DIAL only opens the dialer with the number filled in; the user still has to
			// place the call.
			Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"+phone));
			startActivity(intent);
		}
		@JavascriptInterface
		public void historyback() 
		{
			Message message = new Message();
			message.arg1=9579;
			handler.sendMessage(message);
		}
		@JavascriptInterface
		public void apptmsg(String msg) 
		{
			Log.e("xxxxxx", msg);
			Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
		}
		//弹框消息提示功能
		@JavascriptInterface
		public void appshowmsgcont(String msgcontent,String rebackfun)
		{
	        Log.e("appshowmsgcont", msgcontent+"|"+rebackfun);
			// OK posts rebackfun under code 2 so the page function runs on the UI thread; Cancel
			// only closes the dialog.
			new AlertDialog.Builder(context).setTitle("提示").setMessage(msgcontent)
	        .setPositiveButton("确定", new DialogInterface.OnClickListener() 
	        {
		            @Override
		            public void onClick(DialogInterface dialog, int whichButton) 
		            {
						Message message = new Message();
						message.arg1=2;
						message.obj=rebackfun;
						handler.sendMessage(message);
		            }
	        }).setNegativeButton("取消", new DialogInterface.OnClickListener() 
	        {
		            @Override
		            public void onClick(DialogInterface dialog, int whichButton) 
		            {
		            }
	        }).show();
		}
		//打印日志
		@JavascriptInterface
		public void Log(String msgcontent) 
		{
	        Log.e("操作日至", msgcontent);
		}
		
		//弹框选择接口remind，空实现
        @JavascriptInterface
		public void remind(String msg,String msg2,String funcname,String data) {
        	
		}
	    //开始loading，空实现
		@JavascriptInterface
		public void loading(String msg) 
		{
        }
		//隐藏loading，空实现
		@JavascriptInterface
		public void hideloading(String msg) 
		{
        }
	    //登录
		@JavascriptInterface
		public void goLogin(String gourl) 
		{
			Intent intent=new Intent(context,LoginActivity.class);
			intent.putExtra("gourl", gourl);
			startActivity(intent);
		}
		//打开新界面
		@JavascriptInterface
		public void loadurl(String msg) 
		{
			// Strings without "http" are ignored. So are all links while app.isDoubleCheck() is
			// true.
			if(msg.indexOf("http")!=-1 || msg.indexOf("https")!=-1)
			{
				if(!app.isDoubleCheck())
				{
					Log.e("跳转----",msg);
			    	Log.e("跳转url---------", msg);
					// The first matching branch wins, so order matters. Example: a URL with
					// c=waimai&act=homesev matches the FlowerShopActivity branch before the
					// SortActivity branch, which also lists act=homesev.
					if(msg.contains("c=market&act=h5ajaxcartmarket") || msg.contains("c=service&act=service_shop"))
					{
						Intent intent=new Intent(context,CarActivity.class);
						intent.putExtra("loadurl", msg);
						startActivity(intent);
					}
					else if(msg.contains("c=market&act=index") || msg.contains("c=market&act=cat")
							 || msg.contains("c=market&act=homesev"))
					{
						Intent intent=new Intent(context,TongChengActivity.class);
						intent.putExtra("loadurl", msg);
						startActivity(intent);
					}
					else if(msg.contains("c=groupon&act=showgood") || msg.contains("c=waimai&act=homesev") )
					{
						Intent intent=new Intent(context,FlowerShopActivity.class);
						intent.putExtra("loadurl", msg);
						startActivity(intent);
					}
					else if(msg.contains("c=service&act=homesev"))
					{
						Intent intent=new Intent(context,ServiceShopActivity.class);
						intent.putExtra("loadurl", msg);
						startActivity(intent);
					}
					else if(msg.contains("c=service&act=index") || msg.contains("c=service&act=cat")||msg.contains("act=homesev") || msg.contains("c=groupon&act=index")||msg.contains("c=groupon&act=cat")
							||msg.contains("c=goshop&act=index") ||msg.contains("c=goshop&act=cat") ||msg.contains("c=user_groupon&act=orderdet")
							||msg.contains("c=gift&act=giftlog")||msg.contains("c=user_center&act=h5editaddress")||msg.contains("c=site&act=publiccatelist")
							||msg.contains("c=user_market&act=orderdet")||msg.contains("c=user_center&act=h5cateorder")||msg.contains("c=user_waimaiyu&act=orderdet")
							||msg.contains("c=user_waimaiyu&act=drawbackshow")||msg.contains("c=user_waimai&act=orderdet")||msg.contains("c=site&act=choicecity"))
					{
						Intent intent=new Intent(context,SortActivity.class);
						intent.putExtra("loadurl", msg);
						startActivity(intent);
					}
					else if(msg.contains("c=user_center&act=index"))
					{
						Intent intent=new Intent(context,UserCenterActivity.class);
						intent.putExtra("loadurl", msg);
						startActivity(intent);
					}
					else if(msg.contains("c=ktv&act=index")||msg.contains("c=ktv&act=cat"))
					{
						Intent intent=new Intent(context,KtvActivity.class);
						intent.putExtra("loadurl", msg);
						startActivity(intent);
					}
					else if(msg.contains("c=channel&act=index"))
					{
						Intent intent=new Intent(context,LifeServiceActivity.class);
						intent.putExtra("loadurl", msg);
						startActivity(intent);
					}
					else if(msg.contains("c=waimai&act=cat")||msg.contains("c=waimaiyu&act=index")||msg.contains("c=hotel&act=index")||msg.contains("c=hotel&act=cat")||msg.contains("c=waimaiyu&act=cat"))
					{
						Log.e("跳转鲜花url", msg);
						Intent intent=new Intent(context,FlowerActivity.class);
						intent.putExtra("loadurl", msg);
						startActivity(intent);
					}
					else if(msg.contains("c=waimai&act=index"))
					{
						Intent intent=new Intent(context,WaiMaiActivity.class);
						intent.putExtra("loadurl", msg);
						startActivity(intent);
					}
					else if(msg.contains("c=site&act=index"))
					{
						Intent intent=new Intent(context,MainActivity.class);
						intent.putExtra("loadurl", msg);
						startActivity(intent);
					}
					else if(msg.contains("c=search&act=doqueryshop")||msg.contains("c=search&act=doquerygroupon"))
					{
						// Search-result URLs reload this same WebView through code 4, so results
						// stay on the search screen and join its back history.
						Message message = new Message();
						message.arg1 = 4;
						message.obj = msg;
						handler.sendMessage(message);
					}
					else
					{
						// Any other http link falls through to SortActivity with the URL passed
						// unchanged.
						Intent intent=new Intent(context,SortActivity.class);
						intent.putExtra("loadurl", msg);
						startActivity(intent);
					}
				}
			}
        }
	}
}
