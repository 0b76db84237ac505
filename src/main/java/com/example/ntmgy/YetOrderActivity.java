/*
 * Hosts one WebView page, whose address comes from the "loadurl" intent extra, and bridges that
 * page's JavaScript to native screens and dialogs. Page script calls the bridge object registered
 * as "gho2o". Bridge calls arrive on a WebView background thread, so several of them post a
 * Message whose arg1 code picks a branch in the Handler from setHandler, and that branch touches
 * views on the main thread. Other bridge methods start activities directly, and loadurl chooses
 * the target activity by matching query fragments in the URL. Native results, such as typed
 * comment text and location, go back to the page as javascript: URLs.
 */
package com.example.ntmgy;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import myapp.MyApp;
import myapp.ReLoadGet;

import utils.ActivityManager;
import utils.ExitHelper;
import utils.SoftKeyBoardListener;
import utils.SystemStatusManager;

/**
 * Suppresses lint for enabling JavaScript and for a non-static inner Handler, both of which the
 * class uses.
 */
@SuppressLint({ "SetJavaScriptEnabled", "HandlerLeak" })
public class YetOrderActivity extends Activity {
	private WebView webView;
	private TextView title;
	private ImageView close;
	private TextView go_addorder;
	private String id;
	// Stays false until the first onResume, so the resume that follows onCreate does not reload
	// the page a second time.
	private boolean checkresum;
	private Context context;
	private MyApp app;
	private Handler handler;
	// Never null once onCreate has run; it becomes an empty string when the extra is absent.
	private String webLink;
	private WebSettings webset;
	// Holds only the most recent comment popup, because each doinput call replaces it with a new
	// window.
	private PopupWindow popupWindow;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_yetorder);
		Log.e("activity_yetorder", "activity_yetorder");
		context = this;
		app = (MyApp) context.getApplicationContext();
		ActivityManager.addActivity(this);
		setTranslucentStatus();
		// When the soft keyboard hides, any open comment popup is closed too, and exceptions from
		// dismiss are discarded.
		SoftKeyBoardListener.setListener(this,
				new SoftKeyBoardListener.OnSoftKeyBoardChangeListener() {

					@Override
					public void keyBoardShow(int height) {
					}

					@Override
					public void keyBoardHide(int height) {
						if (popupWindow != null) {
							try {
								popupWindow.dismiss();
							} catch (Exception e) {
							}
						}
					}
				});
		title = (TextView) findViewById(R.id.title);
		close = (ImageView) findViewById(R.id.closebtn);
		go_addorder = (TextView) findViewById(R.id.go_addorder);
		// Both the go_addorder text and the close icon simply finish this activity.
		go_addorder.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		close.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				finish();
			}
		});

		webView = (WebView) findViewById(R.id.webView);
		// Must run before the bridge is registered and the page loads, or an early bridge call
		// would post to a null handler.
		setHandler();
		webLink = getIntent().getStringExtra("loadurl");

		if (webLink == null) {
			webLink = "";
		}

		app.synCookies(context, webLink);
		webset = webView.getSettings();
		webset.setJavaScriptEnabled(true);
		// Page script reaches the bridge as window.gho2o, and only methods marked
		// @JavascriptInterface are callable from it.
		webView.addJavascriptInterface(new Waimairenjsobj(), "gho2o");

		if (webView != null) {
			webView.setWebViewClient(new WebViewClient() {
				@Override
				public void onPageFinished(WebView view, String url) {
				}

				@Override
				public void onReceivedError(WebView view, int errorCode,
						String description, String failingUrl) {
					super.onReceivedError(view, errorCode, description,
							failingUrl);
					// Any load error swaps the page for the error HTML bundled in the app's
					// assets.
					view.loadUrl("file:///android_asset/ghError.html");
				}
			});
		}
		loadUrl(webLink);
	}

	// On KitKat and later, ORs FLAG_TRANSLUCENT_STATUS into the existing window flags so other
	// flags survive, then always enables SystemStatusManager tinting.
	@TargetApi(Build.VERSION_CODES.KITKAT)
	public void setTranslucentStatus() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			Window win = getWindow();

			WindowManager.LayoutParams winParams = win.getAttributes();
			final int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
			winParams.flags |= bits;
			win.setAttributes(winParams);
		}

		SystemStatusManager tintManager = new SystemStatusManager(this);
		tintManager.setStatusBarTintEnabled(true);
		tintManager.setStatusBarTintResource(0);// 通知栏所需颜色
	}

	private void setHandler() {
		// Created on the main thread in onCreate, so messages posted from bridge threads run on
		// the UI thread. It dispatches on arg1 and ignores the message's what field; codes with no
		// case fall to default and are dropped.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.arg1) {
				case 9579:
					// Steps back through the WebView's own history first, and closes the screen
					// only when there is nothing left to go back to.
					if (webView.canGoBack()) {
						webView.goBack();
					} else {
						finish();
					}
					break;

				case 4:
					title.setText(msg.obj.toString());
					break;

				case 40:
					Bundle bu = (Bundle) msg.obj;
					showPopupCommnet(bu);

					break;
				case 3:
					String funck = msg.obj.toString();
					// Calls a page function with no arguments; obj "refresh" yields
					// "javascript:refresh()".
					webView.loadUrl("javascript:" + funck + "()");
					break;

				case 2:
					// Clears every cookie, tells UserCenterActivity to log out if its handler
					// exists, stores islogin "false" under the "login" preferences, opens
					// LoginActivity and closes this screen.
					synCookies(context, webLink);// 同步cookie

					if (UserCenterActivity.h != null) {
						Message message = new Message();
						message.arg1 = 2;
						UserCenterActivity.h.sendMessage(message);
					}
					SharedPreferences sPreferences = getSharedPreferences(
							"login", Activity.MODE_PRIVATE);
					sPreferences.edit().putString("islogin", "false").commit();
					Intent intent = new Intent(context, LoginActivity.class);
					startActivity(intent);
					finish();

					break;

				case 700:
					// Backslashes are escaped before quotes so the added escapes are not doubled;
					// a map name of O'Hare reaches the page as 'O\'Hare'. Latitude and longitude
					// are inserted as returned.
					webView.loadUrl("javascript:ghgetLoalcation('"
							+ app.getLat() + "','" + app.getLng() + "','"
							+ app.getMapName().replace("\\", "\\\\").replace("'", "\\'") + "')");
					break;

				default:
					break;
				}
			}
		};
	}

	// Turns cookie acceptance on, removes every cookie held by the CookieManager, then syncs so
	// the removal is also written to storage on older API levels.
	public static void synCookies(Context context, String url) {
		CookieSyncManager.createInstance(context);
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.setAcceptCookie(true);
		cookieManager.removeAllCookie();
		CookieSyncManager.getInstance().sync();
	}

	// Ignores the call while the WebView is absent.
	public void loadUrl(String url) {
		if (webView != null) {
			webView.loadUrl(url);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// ExitHelper.exit is a shared static flag; while it is set, this screen closes itself
		// whenever it starts or restarts.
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

	// Toggles the soft keyboard from a new thread, so it opens together with the comment popup; if
	// the keyboard is already up, the toggle hides it.
	private void popupInputMethodWindow() {
		new Thread() {
			@Override
			public void run() {
				super.run();
				InputMethodManager imm = (InputMethodManager) context
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
			}
		}.start();
	}

	// Bundle key "arg" is the label shown above the input, and "arg4" is passed back unchanged as
	// the first argument of the page's returninput.
	private void showPopupCommnet(final Bundle bu) {
		View view = LayoutInflater.from(this).inflate(
				R.layout.popup_inputwindows, null);
		final EditText inputComment = (EditText) view.findViewById(R.id.editText1);
		Button saveedite1 = (Button) view.findViewById(R.id.saveedite1);
		TextView mytextview = (TextView) view.findViewById(R.id.extview1);
		mytextview.setText(bu.getString("arg"));
		// The final true makes the popup focusable, so its EditText can receive keyboard input.
		popupWindow = new PopupWindow(view, WindowManager.LayoutParams.MATCH_PARENT,
				WindowManager.LayoutParams.WRAP_CONTENT, true);

		popupWindow.setTouchable(true);

		popupWindow.setTouchInterceptor(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
				return false;
			}
		});

		popupWindow.setFocusable(true);
		popupWindow.setOutsideTouchable(true);
		popupWindow.setSoftInputMode(PopupWindow.INPUT_METHOD_NEEDED);
		popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

		// Background and animation are set after showing, and the update call further down applies
		// them to the visible window.
		popupWindow.showAtLocation(view, Gravity.BOTTOM, 0, 0);
		ColorDrawable cd = new ColorDrawable(0x00000000);
		popupWindow.setBackgroundDrawable(cd);

		// Dims the activity behind the popup to 40% opacity; the dismiss listener below restores
		// it to 1.
		WindowManager.LayoutParams params = getWindow().getAttributes();
		params.alpha = 0.4f;
		getWindow().setAttributes(params);
		popupWindow.setAnimationStyle(R.style.mypopwindow_anim_style);

		popupWindow.update();

		popupInputMethodWindow();
		popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

			@Override
			public void onDismiss() {
				WindowManager.LayoutParams params = getWindow().getAttributes();
				params.alpha = 1f;
				getWindow().setAttributes(params);
				Log.e("input", "doseee");
			}
		});
		saveedite1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.e("javascript:returninput", "javascript:returninput('"
						+ bu.getString("arg4") + "','"
						+ inputComment.getText().toString() + "')");
				// escape the typed text so it stays a single JavaScript string literal
				String inputText = inputComment.getText().toString()
						.replace("\\", "\\\\").replace("'", "\\'")
						.replace("\n", "\\n").replace("\r", "\\r");
				// With arg4 "7" and typed text a'b, this loads javascript:returninput('7','a\'b').
				webView.loadUrl("javascript:returninput('"
						+ bu.getString("arg4") + "','"
						+ inputText + "')");
				// Hides the keyboard before dismissing, and the dismiss then restores the window's
				// opacity.
				InputMethodManager imm = (InputMethodManager) (context
						.getSystemService(Context.INPUT_METHOD_SERVICE));
				imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
				popupWindow.dismiss();
			}
		});

	}

	@Override
	public void onResume() {
		super.onResume();
		if (checkresum) {
			// On every later resume, the WebView and its starting link go to ReLoadGet.Webdo.
			ReLoadGet.Webdo(context, webView, webLink);
		}
		checkresum = true;
	}

	// Bridge methods run on a WebView background thread, so view updates go through the handler
	// instead of running here.
	private final class Waimairenjsobj {
		@JavascriptInterface
		public void getAppLocationInfo() {
			Log.e("chromium", "xxx---------getAppLocationInfo");
			Message message = new Message();
			message.arg1 = 700;
			handler.sendMessage(message);
		}

		@JavascriptInterface
		public void Setcitname(String cityname) {
			Message message = new Message();
			message.arg1 = 600;
			message.obj = cityname;
			handler.sendMessage(message);
		}

		@JavascriptInterface
		public void historyback() {
			Message message = new Message();
			message.arg1 = 9579;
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
			Log.e("appshowmsgcont", msgcontent + "|" + rebackfun);
			new AlertDialog.Builder(context)
					.setTitle("提示")
					.setMessage(msgcontent)
					.setPositiveButton("确定",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int whichButton) {
									Message message = new Message();
									message.arg1 = 3;
									message.obj = rebackfun;
									handler.sendMessage(message);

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

		@JavascriptInterface
		public void goshop(String shopid, String shoptype, String shopname,
				String goshop) {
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
		public void Log(String msgcontent) {
			Log.e("操作日至", msgcontent);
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
		public void doinput(String arg, String arg2, String arg3, String arg4) {
			Log.e("doinput", arg);
			Bundle bu = new Bundle();
			bu.putString("arg", arg);
			bu.putString("arg4", arg4);

			Message message = new Message();
			message.arg1 = 40;
			message.obj = bu;
			handler.sendMessage(message);

		}

		@JavascriptInterface
		public void goLogin(String gourl) {
			Intent intent = new Intent(context, LoginActivity.class);
			intent.putExtra("gourl", gourl);
			startActivity(intent);
		}
		@JavascriptInterface
		public void loadurl(String msg) {

			if ((msg.indexOf("http") != -1 || msg.indexOf("https") != -1)
					&& !app.isDoubleCheck()) {
				Log.e("跳转url---------",msg);

				// Branches are tested in order and the first match wins. So "c=market&act=homesev"
				// opens TongChengActivity even though the SortActivity branch below also matches
				// "act=homesev".
				if (msg.contains("c=market&act=h5ajaxcartmarket")
						|| msg.contains("c=service&act=service_shop")
						) {
					Intent intent = new Intent(context, CarActivity.class);
					intent.putExtra("loadurl", msg);
					startActivity(intent);
				} else if (msg.contains("c=market&act=index")
						|| msg.contains("c=market&act=cat") 
						||msg.contains("c=market&act=homesev")) {
					Intent intent = new Intent(context, TongChengActivity.class);
					intent.putExtra("loadurl", msg);
					startActivity(intent);
				} else if (msg.contains("c=service&act=index")     //分类
						||  msg.contains("c=service&act=cat")
						|| msg.contains("act=homesev")
						|| msg.contains("c=groupon&act=index")
						|| msg.contains("c=groupon&act=cat")
						|| msg.contains("c=goshop&act=index")
						|| msg.contains("c=goshop&act=cat")
						|| msg.contains("c=user_groupon&act=orderdet")
						|| msg.contains("c=gift&act=giftlog")
						|| msg.contains("c=user_center&act=h5editaddress")
						|| msg.contains("c=site&act=publiccatelist")

						|| msg.contains("c=user_market&act=orderdet")
						|| msg.contains("c=user_center&act=h5cateorder")
						|| msg.contains("c=user_waimaiyu&act=orderdet")
						|| msg.contains("c=user_waimaiyu&act=drawbackshow")
						|| msg.contains("c=user_waimai&act=orderdet")
						|| msg.contains("c=hotel&act=showgood")
						|| msg.contains("c=user_center&act=certphone")
						|| msg.contains("c=user_center&act=modifypwd")
						|| msg.contains("c=user_waimai&act=drawbackshow")
						|| msg.contains("c=user_goshop&act=orderdet")
						|| msg.contains("c=waimaiyu&act=ordershow")
						|| msg.contains("c=site&act=choicecity")
						
						) {
					// A long list of detail, category and account pages all open in SortActivity.
					Intent intent = new Intent(context, SortActivity.class);
					intent.putExtra("loadurl", msg);
					startActivity(intent);
				} else if (msg.contains("c=user_center&act=index")) {
					
					// The user center opens only for a logged-in user; otherwise LoginActivity
					// starts without the URL.
					if(app.isLogin()){
						Intent intent = new Intent(context, UserCenterActivity.class);
						intent.putExtra("loadurl", msg);
						startActivity(intent);
					} 
					else {
						Intent intent = new Intent(context, LoginActivity.class);
					    startActivity(intent);
						
					}
					
				} else if (msg.contains("c=ktv&act=index")       //KTV首页
						|| msg.contains("c=ktv&act=cat")) {
					// KTV index and category pages open KtvActivity.
					Intent intent = new Intent(context, KtvActivity.class);
					intent.putExtra("loadurl", msg);
					startActivity(intent);
				} else if(msg.contains("c=channel&act=index")
						){              //生活服务首页
					// Channel index pages open LifeServiceActivity.
					Intent intent = new Intent(context, LifeServiceActivity.class);
					intent.putExtra("loadurl", msg);
					startActivity(intent);
				}else if (msg.contains("c=waimai&act=cat")
						|| msg.contains("c=waimaiyu&act=index")
						|| msg.contains("c=hotel&act=index")
						|| msg.contains("c=hotel&act=cat")
						|| msg.contains("c=waimaiyu&act=cat") 
						) {
					
					Log.e("跳转鲜花url", msg);
					// Waimai category pages, and the waimaiyu and hotel index and category pages,
					// all open FlowerActivity.
					Intent intent = new Intent(context, FlowerActivity.class);
					intent.putExtra("loadurl", msg);
					startActivity(intent);
				} else if (msg.contains("c=waimai&act=index")) {

					// Only the waimai index reaches WaiMaiActivity, because the waimai category
					// was matched by the branch above.
					Intent intent = new Intent(context, WaiMaiActivity.class);
					intent.putExtra("loadurl", msg);
					startActivity(intent);
				} else if (msg.contains("c=site&act=index")) {

					// Site index pages open MainActivity.
					Intent intent = new Intent(context, MainActivity.class);
					intent.putExtra("loadurl", msg);
					startActivity(intent);
				} else if (msg.contains("c=groupon&act=showgood")) {

					// Groupon item pages open CarActivity, the same target as the cart and
					// service-shop pages in the first branch.
					Intent intent = new Intent(context, CarActivity.class);
					intent.putExtra("loadurl", msg);
					startActivity(intent);
				} else if(msg.contains("c=login&act=userout")){
					// Marks the user logged out and opens login, as handler code 2 does, but does
					// not clear cookies or notify UserCenterActivity.
					SharedPreferences sPreferences = getSharedPreferences(
							"login", Activity.MODE_PRIVATE);
					sPreferences.edit().putString("islogin", "false")
							.commit();
					Intent intent = new Intent(context, LoginActivity.class);
					startActivity(intent);
					finish();
				} 
				else {

					// Any http link that no branch above matches opens in SortActivity.
					Intent intent = new Intent(context, SortActivity.class);
					intent.putExtra("loadurl", msg);
					startActivity(intent);
				}

			}

		}

		@JavascriptInterface
		public void userout() {
			Log.e("userout", "xxxxxxxxxxxxxx");
			Message message = new Message();
			message.arg1 = 2;
			handler.sendMessage(message);
		}
	}
}
