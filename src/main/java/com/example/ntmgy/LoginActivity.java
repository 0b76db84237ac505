/*
 * Runs a login screen with two forms, account plus password and phone plus SMS code, and with QQ
 * and WeChat entry points. onCreate binds the views, registers the push client id, builds the
 * Handler h and then loads QQ and WeChat settings on a background thread that posts back through
 * h. Both login paths build a GET URL with URL-encoded parameters and pass it to LoginManager. On
 * success they store an "islogin" flag, sync cookies, load webLink, notify MainActivity.h with
 * arg1 76 and close. A true ExitHelper.exit closes the screen whenever it starts or restarts.
 */
package com.example.ntmgy;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.service.LoginManager;
import com.example.ntmgy.wxapi.Constants;
import com.igexin.sdk.PushManager;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import myapp.MyApp;

import org.json.JSONException;
import org.json.JSONObject;

import utils.ActivityManager;
import utils.ExitHelper;
import utils.HttpUtils;
import utils.NetUtils;
import utils.SystemStatusManager;

/**
 * 登录
 *
 */
public class LoginActivity extends Activity implements View.OnClickListener{
// 账号密码登录
	private Context context;
	private EditText name;
	private EditText password;
	private TextView title;
	private TextView login;
	private MyApp app;
	private WebView webView;
	private WebSettings webset;
	/**
	 * webLink is the user-centre page loaded after a successful login; gourl comes from the
	 * "gourl" intent extra and may be null, in which case success only finishes.
	 */
	private String webLink, gourl;
	private TextView fastlogin;
	private TextView fastlogin2;
	private TextView fogit;
	//手机验证码登录
	private EditText phone, code;
	private TextView tv_forgotcode,login2;
	private TextView getyan,regist;
	//qq微信登录
	private ImageView qq,weixin,closebtn;
	/**
	 * ll1 and ll2 are shown together with login and fastlogin, and ll3 and ll4 with login2 and
	 * fastlogin2; the fastlogin and fastlogin2 clicks swap the two groups.
	 */
	private LinearLayout ll1,ll2,ll3,ll4;
    //微信
    private IWXAPI api;
 	private boolean plogin;
    static String cookie;
    private ImageView close;
 	/**
 	 * Tags the QQLoginActivity request so onActivityResult can pick out its answer.
 	 */
 	public final static int REQUEST_CODE = 6688;
	// 验证码
		private int countdownSeconds;
		private Thread timetask;

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		plogin = true;
		countdownSeconds = 60;
		context = this;
		app = (MyApp) context.getApplicationContext();
		ActivityManager.addActivity(this);
		setTranslucentStatus();
		
		 MyApp.context = getApplicationContext();
		
	     // A client id is stored in app only when the network is up and the id is non-empty; with
	     // an empty id the push SDK is initialised instead, and offline nothing happens.
	     String clientid = PushManager.getInstance().getClientid(context); // clientId
		 
	     if(NetUtils.isConnected(context)){
	    	 	if(clientid!=null && !clientid.equals("")){  
	    	 		app.setGtId(clientid);
				}else{
					PushManager.getInstance().initialize(context.getApplicationContext());
				}
		    }
		gourl = getIntent().getStringExtra("gourl");
		init();
		webView = (WebView) findViewById(R.id.webView);
		webLink = app.getBaseUrl() + "/index.php?c=user_center&act=index ";

		webset = webView.getSettings();
		webset.setBuiltInZoomControls(true);
		webset.setJavaScriptEnabled(true);
		

		
		h = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				// Each message goes through both switches, on arg1 and then on what; a message
				// built with new Message() has what 0, and sendEmptyMessageDelayed(1) leaves arg1
				// 0, so each kind matches only its own switch.
				switch (msg.arg1) {
				case 2:
					Toast.makeText(context, msg.obj.toString(), 3 * 1000).show();
					break;

				case 4:
					Log.e("购物车title",msg.obj.toString());
					break;

				// Applies the "login" object fetched by getQQWXConfigData; Constants.APP_ID is set
				// first and later read by the WeChat click. A missing key throws before the later
				// setters run, so the WeChat values can be stored while the QQ ones are not.
				case 6:
					JSONObject mtake =(JSONObject) msg.obj;
					try {
						JSONObject wxdata =  mtake.getJSONObject("wxdata");
						Log.e("login",mtake.toString());
						Constants.APP_ID = wxdata.getString("apiid");
						app.setWXapiid(wxdata.getString("apiid"));
						app.setWXapp_secret(wxdata.getString("app_secret"));
						JSONObject qqdata = mtake.getJSONObject("qqdata");
						app.setQQapiid(qqdata.getString("apiid"));
						app.setQQapp_secret(qqdata.getString("app_secret"));
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
				break;
				// Same forwarding as account login success: open SortActivity with gourl as
				// "loadurl" when gourl is set, then close this screen.
				case 10:
				if(gourl!=null){
				Intent data = new Intent(context, SortActivity.class);
				data.putExtra("loadurl", gourl);
				Log.e("gourl", gourl);
				startActivity(data);
				finish();
				}else{
					finish();
				}
				break;
		
				case 13:
					Toast.makeText(context, "验证码已发送", 3 * 1000).show();
					break;
				}
				switch (msg.what) {
				// 倒计时提示
				case 1:
					// Trace: at 60 the button shows "剩余60s" and the count drops to 59, then the
					// message reposts itself after 1s; at 1 it shows 1s and drops to 0, so the
					// next message shows the retry text and re-enables the button.
					if (countdownSeconds <= 0) {
						getyan.setText("重新获取验证码");
						getyan.setClickable(true);
						countdownSeconds = 60;
					} else {
						getyan.setText("剩余" + countdownSeconds + "s");
						getyan.setClickable(false);
						countdownSeconds--;
						h.sendEmptyMessageDelayed(1, 1000);
					}
					break;
				}
				//倒计时提示结束
				
			}
		};
		// Must follow the assignment of h, because the background thread posts its result to h.
		getQQWXConfigData();
	}
	public void setTranslucentStatus() {
		// The translucent flag is only set on KitKat and later, while the tint manager is set up
		// on every version.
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
	
/**
 * Must run after setContentView; fogit and tv_forgotcode are bound to the same view, and only
 * tv_forgotcode gets the listener.
 */
private void init() {
		qq  = (ImageView) findViewById(R.id.qq);
		weixin  = (ImageView) findViewById(R.id.weixin);
		closebtn = (ImageView) findViewById(R.id.closebtn);
		login = (TextView) findViewById(R.id.loginbtn);
		login2 = (TextView) findViewById(R.id.loginbtn2);
		fastlogin  = (TextView) findViewById(R.id.fastlogin);
		fastlogin2  = (TextView) findViewById(R.id.fastlogin2);
		fogit  = (TextView) findViewById(R.id.tv_forgotcode);
		regist = (TextView) findViewById(R.id.regist);
		getyan = (TextView)findViewById(R.id.getyan);
		name = (EditText) findViewById(R.id.login_name);
		password = (EditText) findViewById(R.id.new_login_pwd);
		phone = (EditText) findViewById(R.id.et_phone_phone);
		code = (EditText) findViewById(R.id.et_phone_authcode);
		ll1 = (LinearLayout) findViewById(R.id.ll1);
		ll2 = (LinearLayout) findViewById(R.id.ll2);
		ll3= (LinearLayout) findViewById(R.id.ll3);
		ll4 = (LinearLayout) findViewById(R.id.ll4);
		tv_forgotcode = (TextView) findViewById(R.id.tv_forgotcode);
		closebtn.setOnClickListener(this);
		regist.setOnClickListener(this);
		login.setOnClickListener(this);
		login2.setOnClickListener(this);
		fastlogin.setOnClickListener(this);
		fastlogin2.setOnClickListener(this);
		getyan.setOnClickListener(this);
		tv_forgotcode.setOnClickListener(this);
		qq.setOnClickListener(this);
		weixin.setOnClickListener(this);
		
	}
	/**
	 * Shows a toast and sends nothing when either trimmed field is empty; otherwise it sends
	 * username and password as encoded query parameters.
	 */
	private void login() {

		String nameStr = name.getText().toString().trim();
		String codeStr = password.getText().toString().trim();

		if (nameStr.equals("")) {
			Toast.makeText(context, "请输入账号或者用户名", Toast.LENGTH_SHORT).show();
		} else if (codeStr.equals("")) {
			Toast.makeText(context, "请输入密码", Toast.LENGTH_SHORT).show();
		} else {
			
			String encodedCode = encodeParam(codeStr);
			String url = app.getBaseUrl()
					+ "/index.php?c=login&act=ajaxuser&source=h5&datatype=json&username=" + encodeParam(nameStr) + "&password="
					+ encodedCode;
			// 日志中不输出密码
			Log.e("login----", url.replace(encodedCode, "******"));
			new LoginManager().login(url, new LoginManager.ICallBack() {

				@Override
				public void onSuccess() {

					// Stores the flag as the string "true" in the private "login" preferences.
					SharedPreferences sPreferences = getSharedPreferences("login", Context.MODE_PRIVATE);
					sPreferences.edit().putString("islogin", "true").commit();
					// The cookie sync is called before the WebView loads webLink, so the page
					// request goes out only after the sync call returns.
					app.synCookies(context, webLink);
					webView.loadUrl(webLink);
					Message message = new Message();
					message.arg1 = 76;
					MainActivity.h.sendMessage(message);
					if(gourl!=null){
					Intent data = new Intent(context, SortActivity.class);
					data.putExtra("loadurl", gourl);
					Log.e("gourl", gourl);
					startActivity(data);
					finish();
					}else{
						finish();
					}
				}

				
				@Override
				public void onFailed(String error) {
					Toast.makeText(MyApp.context, error, Toast.LENGTH_SHORT).show();
				}
			});

		}
	}
	//获取QQ，微信数据
	private void getQQWXConfigData() {
	
		 // Runs doGet on a new thread and reads the path msg.login from the response; if the JSON
		 // cannot be parsed, nothing is posted and the earlier app and Constants values stay.
		 String url = app.getBaseUrl()
			 + "/index.php?c=site&act=apploginlist&datatype=json";

		new Thread(new Runnable() {
			
			@Override
			public void run() {
				String content = HttpUtils.doGet(url);
				try {
					JSONObject data = new JSONObject(content);
					JSONObject mtake = data.getJSONObject("msg");
					JSONObject login = mtake.getJSONObject("login");
					
					Message msg = new Message();
					msg.arg1 = 6;
					msg.obj = login;
					h.sendMessage(msg);
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
		}).start();
	}
	/**
	 * Phone login sends logintype=1 with the code as randompwd; on success it only finishes and,
	 * unlike login(), never forwards to gourl.
	 */
	private void login2() {

		String nameStr = phone.getText().toString().trim();
		String codeStr = code.getText().toString().trim();

		if (nameStr.equals("")) {
			Toast.makeText(context, "请输入手机号", 3 * 1000).show();
		} else if (codeStr.equals("")) {
			Toast.makeText(context, "请输验证码", 3 * 1000).show();
		} else {
			String encodedCode = encodeParam(codeStr);
			String url = app.getBaseUrl()
					+ "/index.php?c=login&act=ajaxuser&source=h5&datatype=json&logintype=1&phone=" + encodeParam(nameStr)
					+ "&randompwd=" + encodedCode;
			// 日志中不输出验证码
			Log.e("login2------", url.replace(encodedCode, "******"));
			new LoginManager().login2(url, new LoginManager.ICallBack() {

				@Override
				public void onSuccess() {
					SharedPreferences sPreferences = getSharedPreferences(
							"login", Context.MODE_PRIVATE);
					sPreferences.edit().putString("islogin", "true").commit();
					app.synCookies(context, webLink);
					webView.loadUrl(webLink);
					Message message = new Message();
					message.arg1 = 76;
					MainActivity.h.sendMessage(message);
					finish();
				}

				@Override
				public void onFailed(String error) {
					Toast.makeText(MyApp.context, error, Toast.LENGTH_SHORT).show();
				}
			});
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.closebtn:
			finish();
			break;
		
		// Opens registration and closes this screen, so returning from registration does not land
		// here.
		case R.id.regist:
			Intent it = new Intent(context, RegisterActivity.class);
			startActivity(it);
			finish();
			break;

		
		case R.id.loginbtn:
			Log.e("Login1------", "xxxxxxxxxx");
			login();
			break;
		case R.id.loginbtn2:
			Log.e("Login2----", "xxxxxxxxxx");
			login2();
			break;
			
		case R.id.fastlogin2:
			ll1.setVisibility(View.VISIBLE);
			ll2.setVisibility(View.VISIBLE);
			login.setVisibility(View.VISIBLE);
			fastlogin.setVisibility(View.VISIBLE);
			ll3.setVisibility(View.GONE);
			ll4.setVisibility(View.GONE);
			login2.setVisibility(View.GONE);
			fastlogin2.setVisibility(View.GONE);
			break;
		case R.id.fastlogin:
			Log.i("000000000000", "000000000000");
			ll1.setVisibility(View.GONE);
			ll2.setVisibility(View.GONE);
			login.setVisibility(View.GONE);
			fastlogin.setVisibility(View.GONE);
			ll3.setVisibility(View.VISIBLE);
			ll4.setVisibility(View.VISIBLE);
			login2.setVisibility(View.VISIBLE);
			fastlogin2.setVisibility(View.VISIBLE);	
			break;
		//获取验证码
		case R.id.getyan:
			// Percent signs and spaces are removed before the check; getPhoneAuthCode reads the
			// phone field again rather than using this value.
			String value = phone
					.getText()
					.toString()
					.trim().replaceAll("%", "").replace(" ", "");
			if (!value.equals("")) {

				// Accepts exactly 11 digits starting with 1, because ^ and $ anchor the whole
				// string: "13812345678" passes, while "1381234567" with 10 digits fails.
				Pattern p = Pattern
						.compile("^((1[0-9][0-9]))\\d{8}$");
				Matcher ms = p.matcher(value);
				if (ms.find()) {
					// The countdown starts after 1s; getyan is disabled right away so it cannot be
					// tapped again during that first second.
					h.sendEmptyMessageDelayed(1, 1000);
					getPhoneAuthCode();
					getyan.setClickable(false);
				} else {
					Toast.makeText(context, "手机号码有误", Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(context, "手机号码为空", Toast.LENGTH_SHORT).show();
			}
			
			break;
		case R.id.tv_forgotcode:
			Intent data = new Intent(context, FogitActivity.class);
			startActivity(data);
			finish();
			break;
		//打开QQ
		case R.id.qq:
			
			// The QQ flow runs in its own activity, and its result comes back under REQUEST_CODE.
			Intent intent = new Intent(context,
					QQLoginActivity.class);
			startActivityForResult(intent, REQUEST_CODE);
			
			break;
			//打开微信
		case R.id.weixin:
            // A new api is created on each tap with the current Constants.APP_ID, so it uses the
            // id set by handler case 6 once that has arrived.
            api = WXAPIFactory
		    .createWXAPI(this, Constants.APP_ID);
			final SendAuth.Req req = new SendAuth.Req();
			req.scope = "snsapi_userinfo";
            req.state = "wechat_sdk_demo_test";
            api.sendReq(req);
			break;

		default:
			break;
		}
	}

	//获取验证码
	private void getPhoneAuthCode() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				String url = app.getBaseUrl()
						+ "/index.php?c=login&act=sendfastlogin&phone="+ encodeParam(phone.getText().toString()) +"&datatype=json";
				Log.e("OOOOOOOOOOPPPPPPPPPPPPP", url);
				
				// The response is only parsed; any valid JSON posts arg1 13 and the "sent" toast
				// whatever its content, and a parse failure shows nothing.
				String content = HttpUtils.doGet(url);
				try {
					JSONObject data = new JSONObject(content);
					Message message = new Message();
					message.arg1 = 13;
					h.sendMessage(message);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}).start();
	}
	/**
	 * URL-encodes value as UTF-8, e.g. "a b&c" becomes "a+b%26c"; UTF-8 is always supported, so
	 * the checked exception is only rethrown unchecked.
	 */
	private static String encodeParam(String value) {
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
	/**
	 * Static and assigned in onCreate, so it is null until this activity has been created.
	 */
	public static Handler h;
	@Override
    protected void onStart() {
	    super.onStart();
	
	    // Closes the screen when it becomes visible while the shared exit flag is set; onRestart
	    // repeats the check.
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
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.e("xxonActivityResultxxxxxxxxxx","xxxxxxxxxxxxxxxxxxx");
		// Finishes only when the QQ result carries the extra "login" equal to "ok"; null data, a
		// missing extra or any other value leaves the screen open.
		switch (requestCode) {
		case REQUEST_CODE:
			if (data != null) {
				String result = data.getStringExtra("login");
				if (result != null) {
					if (result.equals("ok")) {
						finish();
					} 
				}
			}
			break;

		default:
			break;
		}
	}
}
