/*
 * Hosts one page in a WebView whose URL comes from the "loadurl" intent extra, and exposes a
 * bridge object to the page's JavaScript under the name "gho2o". Bridge methods run off the main
 * thread, so most of them pack a request into a Message and send it to messageHandler. The arg1 of
 * that Message picks the action, such as setting the title, calling a page function, going back or
 * loading a URL, and the handler runs it on the main thread. A few bridge methods start other
 * activities or show a toast or dialog directly. onCreate must call setHandler before the page
 * loads, because bridge calls post to messageHandler.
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
public class OtherWebActivity extends Activity
{

	private WebView webView;
	private Context context;

	// Created by setHandler during onCreate, so it is bound to the main thread's looper; bridge
	// methods post their requests here.
	private Handler messageHandler;
	private TextView title;
	private String id;
	private WebSettings webset;
	private MyApp app;
	private ImageView close;// 关闭
	// URL taken from the "loadurl" extra; never null once onCreate has run, and reused as the
	// reload target in onResume.
	private String webLink;
	// Stays false through the first onResume, so the load already started in onCreate is not
	// repeated.
	private boolean checkresum;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_otherweb);

		context = this;
		app = (MyApp) context.getApplicationContext();

		ActivityManager.addActivity(OtherWebActivity.this);

		setTranslucentStatus();
		Log.e("跳转到activity---->>>", "ServiceActivity");

		title = (TextView) findViewById(R.id.title);

		close = (ImageView) findViewById(R.id.closebtn);
		close.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View arg0)
			{
				finish();
			}
		});
		webView = (WebView) findViewById(R.id.webView);
		// Must come before the page loads: bridge methods send to messageHandler, which would
		// still be null otherwise.
		setHandler();

		webLink = getIntent().getStringExtra("loadurl");

		// A missing extra becomes an empty string, so the cookie call and loadUrl below always
		// receive a non-null value.
		if (webLink == null)
		{
			webLink = "";
		}

		// Runs before loadUrl at the end of onCreate, so whatever it prepares for webLink is in
		// place for the first request.
		app.synCookies(context, webLink);// 同步Cookie

		webset = webView.getSettings();
		// 打开js支持
		webset.setJavaScriptEnabled(true);

		// The page can reach this object as window.gho2o, but only the methods annotated with
		// @JavascriptInterface are callable.
		webView.addJavascriptInterface(new Waimairenjsobj(), "gho2o");

		if (webView != null)
		{
			// Once a WebViewClient is set, link navigation stays inside this WebView and is not
			// handed to an external browser.
			webView.setWebViewClient(new WebViewClient()
			{
				public void onPageFinished(WebView view, String url)
				{

				}

				@Override
				public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
				{
					super.onReceivedError(view, errorCode, description, failingUrl);
					// A failed load is replaced by the error page bundled in the app's assets.
					view.loadUrl("file:///android_asset/ghError.html");
				}
			});
		}

		loadUrl(webLink);

	}

	@TargetApi(Build.VERSION_CODES.KITKAT)
	/** 初始化沉浸状态栏 */
	public void setTranslucentStatus()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
		{
			Window win = getWindow();
			WindowManager.LayoutParams winParams = win.getAttributes();
			int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
			// The bitwise OR keeps the window's existing flags and only adds the
			// translucent-status bit.
			winParams.flags |= bits;
			win.setAttributes(winParams);
		}
		SystemStatusManager tintManager = new SystemStatusManager(this);
		tintManager.setStatusBarTintEnabled(true);
		tintManager.setStatusBarTintResource(0);
	}

	private void setHandler()
	{
		messageHandler = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				super.handleMessage(msg);
				String funck;
				// arg1 holds the action code chosen by the bridge method that sent the message.
				switch (msg.arg1)
				{
				case 2:// 调用js方法
					funck = msg.obj.toString();
					// Calls a page function by name with no arguments; for example, obj "refresh"
					// runs javascript:refresh().
					webView.loadUrl("javascript:" + funck + "()");
					break;

				case 9579:// 返回上一级页面
					// Steps back through the WebView history first, and closes the screen only
					// when no history is left.
					if (webView.canGoBack())
					{
						webView.goBack();
					} else
					{
						finish();
					}
					break;

				case 700:// 获取参数信息传回到webview里面
					// Backslashes are escaped before single quotes. Reversing the order would turn
					// the inserted \' into \\', which ends the JS string early. For example, the
					// map name O'Hare is passed as O\'Hare.
					webView.loadUrl("javascript:ghgetLoalcation('" + app.getLat() + "','" + app.getLng() + "','"
							+ app.getMapName().replace("\\", "\\\\").replace("'", "\\'") + "')");
					break;
				case 4:
					title.setText(msg.obj.toString());
					break;
				case 5:
					// Loads in this same WebView, so the new page joins its back history.
					loadUrl(msg.obj.toString());
					break;
				}
			}
		};
	}

	public void loadUrl(String url)
	{
		if (webView != null)
		{
			webView.loadUrl(url);
		}
	}

	/***
	 * js调用java的方法(内部类)
	 * 
	 */
	final private class Waimairenjsobj
	{
		@JavascriptInterface
		public void loading()
		{

		}

		@JavascriptInterface
		public void getAppLocationInfo()
		{

			Log.e("chromium", "xxx---------getAppLocationInfo");

			Message message = new Message();
			message.arg1 = 700;
			// The answer arrives later: the handler pushes lat, lng and map name into the page's
			// ghgetLoalcation function.
			messageHandler.sendMessage(message);
		}

		@JavascriptInterface
		public void Setcitname(String cityname)
		{
			Message message = new Message();
			message.arg1 = 600;
			message.obj = cityname;
			messageHandler.sendMessage(message);
		}

		@JavascriptInterface
		public void setapptitle(String titilename)
		{
			Message message = new Message();
			message.arg1 = 4;
			message.obj = titilename;
			messageHandler.sendMessage(message);
		}

		@JavascriptInterface
		public void loading(String msg)
		{

		}

		@JavascriptInterface
		public void hideloading(String msg)
		{

		}

		@JavascriptInterface
		public void delonecart(String gid)
		{
			Message msg = new Message();
			msg.obj = gid;
			msg.arg1 = 20;
			messageHandler.sendMessage(msg);
		}

		/***
		 * 打电话
		 */
		@JavascriptInterface
		public void telphone(String phone)
		{
			// ACTION_DIAL only opens the dialer with the number filled in; the user still has to
			// place the call.
			Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone));
			startActivity(intent);
		}

		@JavascriptInterface
		public void apptmsg(String msg)
		{
			Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
		}

		/***
		 * 弹出框
		 */
		@JavascriptInterface
		public void appshowmsgcont(String msgcontent, final String rebackfun)
		{
			Log.e("appshowmsgcont", msgcontent + "|" + rebackfun);
			// The confirm button posts rebackfun as arg1 2, so the handler then calls that page
			// function. The cancel button does nothing.
			new AlertDialog.Builder(context).setTitle("提示").setMessage(msgcontent)
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {

							Message message = new Message();
							message.arg1 = 2;
							message.obj = rebackfun;
							messageHandler.sendMessage(message);

						}
					}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {

						}
					}).show();
		}

		/***
		 * 返回上一级
		 */
		@JavascriptInterface
		public void historyback()
		{
			Message message = new Message();
			message.arg1 = 9579;
			messageHandler.sendMessage(message);
		}
		@JavascriptInterface
		public void remind(String msg, String msg2, String funcname, String data)
		{

		}
		@JavascriptInterface
		public void goLogin(String gourl)
		{

		}

		/***
		 * 用url跳转
		 */
		@JavascriptInterface
		public void loadurl(final String msg)
		{
			// When app.isDoubleCheck() returns true, the request is dropped without any
			// navigation.
			if (app.isDoubleCheck())
			{
				return;
			}
			// City-choice URLs open SortActivity. Any other URL is posted as arg1 5 and loaded in
			// this WebView.
			if (msg.contains("c=waimaiyu&act=choicecity"))
			{
				Intent intent = new Intent(context, SortActivity.class);
				intent.putExtra("loadurl", msg);
				startActivity(intent);
			} else
			{
				Message message = new Message();
				message.arg1 = 5;// url
				message.obj = msg;
				messageHandler.sendMessage(message);
			}

		}

		/***
		 * 进入商家
		 */
		@JavascriptInterface
		public void goshop(String shopid, String shoptype, String shopname, String goshop)
		{
			// The fourth argument is the URL the new screen loads; the shop fields travel with it
			// as extras.
			Intent intent = new Intent(context, SortActivity.class);
			intent.putExtra("loadurl", goshop);
			intent.putExtra("shopid", shopid);
			intent.putExtra("shopname", shopname);
			intent.putExtra("shoptype", shoptype);
			startActivity(intent);
		}

	}

	/** js*叫java */
	@JavascriptInterface
	public void Log(String msgcontent)
	{
		Log.e("操作日至", msgcontent);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		// When the app-wide ExitHelper.exit flag is set, this screen closes as soon as it starts
		// or restarts.
		if (ExitHelper.exit)
		{
			finish();
		}
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		if (ExitHelper.exit)
		{
			finish();
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
		if (checkresum)
		{
			// Later resumes hand ReLoadGet.Webdo the original intent URL. This may differ from the
			// page now shown, because loads made through arg1 5 do not change webLink.
			ReLoadGet.Webdo(context, webView, webLink);
		}
		checkresum = true;

	}
}
