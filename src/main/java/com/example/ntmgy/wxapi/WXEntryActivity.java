/*
 * Receives WeChat SDK callbacks and turns a successful WeChat authorization into a login on the
 * app's own server. The API object created in onCreate and onNewIntent hands each incoming intent
 * to onReq or onResp. An auth response stores its code, and getWXHttpData exchanges that code for
 * tokens on a background thread. The parsed JSON reaches the main-thread handler as message 2,
 * which logs in through LoginManager with the openid and access token; message 1 just closes the
 * activity. On success the login flag is saved, the user-center page is loaded in the WebView, and
 * the main and login screens are notified.
 */
package com.example.ntmgy.wxapi;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import com.baidu.location.service.LoginManager;
import com.example.ntmgy.LoginActivity;
import com.example.ntmgy.MainActivity;
import com.example.ntmgy.R;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.modelmsg.ShowMessageFromWX;
import com.tencent.mm.sdk.modelmsg.WXAppExtendObject;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import myapp.MyApp;

import org.json.JSONException;
import org.json.JSONObject;

import utils.ActivityManager;
import utils.ExitHelper;
import utils.HttpUtils;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
	private IWXAPI api;
	private static final int TIMELINE_SUPPORTED_VERSION = 0x21020001;
	private String webLink;
	private WebView webView;
	/**
	 * Created on the main thread in onCreate, so handleMessage runs on the UI thread even when
	 * messages come from the token-fetch thread; arg1 1 closes the activity and arg1 2 carries the
	 * token JSON.
	 */
	private Handler handler;
	private Context mcontext, context;
	/**
	 * Authorization code from the last successful auth response; onResp sets it just before
	 * getWXHttpData reads it into the token URL.
	 */
	private String code;
	MyApp app = null;
	private WebSettings webset;
	public static final String action = "jason.broadcast.action";

	@Override
	@SuppressLint("SetJavaScriptEnabled")
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_qqlogin);
		mcontext = this;
		context = this;
		app = (MyApp) getApplicationContext();
		ActivityManager.addActivity(this);

		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.arg1) {
				case 1:
					Log.e("handler-----", "finish");
					finish();
					break;
				case 2:
					JSONObject obj = (JSONObject) msg.obj;
					String access_token = null;
					String openid = null;
					// Keys are read in order, so a missing key stops reading at that point: with
					// no "expires_in", access_token is already set but openid stays null, and the
					// login URL below then contains the text null.
					try {
						access_token = obj.getString("access_token");
						String expires_in = obj.getString("expires_in");
						String refresh_token = obj.getString("refresh_token");
						openid = obj.getString("openid");
						String scope = obj.getString("scope");
					} catch (JSONException e) {
						e.printStackTrace();
					}

					// temp_uid is always sent empty and logintype is fixed, so server requests
					// differ only by openid and access_token.
					String temp_uid = "";
					String logintype = "appwxOauth";
					String url = app.getBaseUrl()
							+ "/index.php?c=site&act=applogin&datatype=json&openid=" + openid + "&access_token="
							+ access_token + "&temp_uid=" + temp_uid + "&logintype=" + logintype;
					// the URL carries the access token, so only the openid is logged
					Log.e("wx----", "openid=" + openid);

					LoginManager loginManager = new LoginManager();
					loginManager.login(url, new LoginManager.ICallBack() {

						@Override
						public void onSuccess() {
							Log.e("success---", "qqlogin");
							// Stores islogin as the string "true" in the private "login"
							// preferences; commit writes it synchronously before the next steps
							// run.
							SharedPreferences sp = getSharedPreferences("login", MODE_PRIVATE);
							SharedPreferences.Editor edit = sp.edit();
							edit.putString("islogin", "true");
							edit.commit();
							// Cookies are synced for the user-center URL before it is loaded, so
							// the load starts only after synCookies returns.
							app.synCookies(context, webLink);
							webView.loadUrl(webLink);
							Message msg = new Message();
							// MainActivity.h and LoginActivity.h are used without a null check, so
							// both handlers must be set when login succeeds; 76 and 10 are the
							// codes those handlers receive.
							msg.arg1 = 76;
							MainActivity.h.sendMessage(msg);
							Message msg1 = new Message();
							msg1.arg1 = 10;
							LoginActivity.h.sendMessage(msg1);
							finish();
						}

						@Override
						public void onFailed(String result) {
							Log.e("files---", "qqlogin");
							// On failure the activity stays open and only shows the server's
							// result text.
							Toast.makeText(MyApp.context, result, Toast.LENGTH_SHORT).show();
						}
					});
					break;

				default:
					break;
				}
			}
		};

		webView = (WebView) findViewById(R.id.webView);
		// Page shown after a successful login; the same URL is passed to synCookies.
		webLink = app.getBaseUrl() + "/index.php?c=user_center&act=index ";
		webset = webView.getSettings();
		webset.setBuiltInZoomControls(true);
		webset.setJavaScriptEnabled(true);
		// Must run after handler and webView are assigned, since the onReq and onResp callbacks it
		// triggers lead to code that uses both.
		api = WXAPIFactory.createWXAPI(this, Constants.APP_ID, false);
		api.handleIntent(getIntent(), this);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Whenever the shared ExitHelper.exit flag is set, the activity closes on start.
		if (ExitHelper.exit)
			finish();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent makes getIntent return the newest intent, and handleIntent dispatches it again
		// when an existing instance receives it.
		setIntent(intent);
		api.handleIntent(intent, this);
	}

	// 微信发送请求到你的应用，将通过这个方法回调
	@Override
	public void onReq(BaseReq req) {
		switch (req.getType()) {
		case 3: // get message from WeChat
			goToGetMsg();
			break;
		case 4: // show message from WeChat
			goToShowMsg((ShowMessageFromWX.Req) req);
			break;
		case 6: // launched by WeChat
			Toast.makeText(this, "111", Toast.LENGTH_SHORT).show();
			break;
		default:
			break;
		}
	}

	// 响应第三方向微信发送请求后，将通过这个方法回调
	@Override
	public void onResp(BaseResp resp) {

		switch (resp.errCode) {
		case BaseResp.ErrCode.ERR_OK:
			// For a successful response of any type other than 1 or 2, nothing happens and the
			// activity stays open.
			switch (resp.getType()) {
			case 1: // auth
				code = ((SendAuth.Resp) resp).code;
				getWXHttpData();
				break;
			case 2: // message sent to WeChat
				Toast.makeText(context, "分享成功", Toast.LENGTH_SHORT).show();
				finish();
				break;

			}
			break;
		case BaseResp.ErrCode.ERR_USER_CANCEL:
			Log.e("code>ERR_USER_CANCEL>>>>>>>>>>>>", "ERR_USER_CANCEL");
			// A cancelled auth sends message 1, whose handler also calls finish, in addition to
			// the direct finish below.
			Message msg = new Message();
			msg.arg1 = 1;
			handler.sendMessage(msg);
			finish();
			break;
		case BaseResp.ErrCode.ERR_AUTH_DENIED:
			finish();
			break;
		default:
			finish();
			break;
		}
	}

	private void goToGetMsg() {
		finish();
	}

	private void getWXHttpData() {
		// The code from onResp, together with the app id and secret from MyApp, forms the OAuth2
		// authorization_code exchange request.
		final String url = Constants.API_URL + "/sns/oauth2/access_token?appid=" + app.getWXapiid() + "&secret="
				+ app.getWXapp_secret() + "&code=" + code + "&grant_type=authorization_code";
		// the URL carries the app secret, so only the app id is logged
		Log.e("getWXHttpData(", "appid=" + app.getWXapiid());
		new Thread(new Runnable() {
			@Override
			public void run() {
				// doGet blocks, so it runs off the main thread; its result reaches the UI only
				// through handler.
				String str = HttpUtils.doGet(url);
				// the response carries the tokens, so it is not logged
				Log.e("getWXHttpData---str---(", "response received");
				try {
					// A response that is not valid JSON throws JSONException, which sends message
					// 1 and closes the activity instead of attempting a login.
					JSONObject obj = new JSONObject(str);

					Message msg = new Message();
					msg.arg1 = 2;
					msg.obj = obj;
					handler.sendMessage(msg);

				} catch (JSONException e) {
					e.printStackTrace();
					Message msg = new Message();
					msg.arg1 = 1;
					handler.sendMessage(msg);
				}
			}
		}).start();
	}

	private void goToShowMsg(ShowMessageFromWX.Req showReq) {
		WXMediaMessage wxMsg = showReq.message;
		// The cast assumes the shown message carries a WXAppExtendObject; any other media type
		// throws ClassCastException.
		WXAppExtendObject obj = (WXAppExtendObject) wxMsg.mediaObject;

		StringBuffer msg = new StringBuffer();
		msg.append("description: ");
		msg.append(wxMsg.description);
		msg.append("\n");
		msg.append("extInfo: ");
		msg.append(obj.extInfo);
		msg.append("\n");
		msg.append("filePath: ");
		msg.append(obj.filePath);

		finish();
	}
}
