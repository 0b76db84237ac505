/*
 * Starts a QQ sign-in through the Tencent SDK as soon as the screen is created. It then trades the
 * returned openid and access token for a shop session through LoginManager. The SDK reports back
 * to loginListener, and onActivityResult must forward its results for those callbacks to fire. On
 * success the login flag is saved, cookies are synced, the home handler gets message 76 and the
 * caller receives login=ok. Every failure or cancel shows a toast and closes the screen.
 */
package com.example.ntmgy;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.baidu.location.service.LoginManager;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import myapp.MyApp;

import org.json.JSONObject;

import utils.ActivityManager;
import utils.ExitHelper;

/**
 * QQ登录：QQ授权后用openid和access_token登录商城，成功时返回login=ok
 */
public class QQLoginActivity extends Activity {

	private Context context;
	private MyApp app;
	private Tencent mTencent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_qqlogin);
		context = this;
		app = (MyApp) getApplicationContext();
		ActivityManager.addActivity(this);

		// The app id comes from MyApp. Login starts at once with the all scope, and the listener
		// decides when the screen closes.
		mTencent = Tencent.createInstance(app.getQQapiid(), getApplicationContext());
		mTencent.login(this, "all", loginListener);
	}

	/**
	 * Every path here either calls finish() or hands over to appLogin, whose own callbacks finish
	 * the screen.
	 */
	private IUiListener loginListener = new IUiListener() {
		@Override
		public void onComplete(Object response) {
			try {
				// A response that is not a JSONObject, or that lacks openid or access_token,
				// throws and is treated as a failed login.
				JSONObject obj = (JSONObject) response;
				String openid = obj.getString("openid");
				String access_token = obj.getString("access_token");
				appLogin(openid, access_token);
			} catch (Exception e) {
				Toast.makeText(context, "登录失败", Toast.LENGTH_SHORT).show();
				finish();
			}
		}

		@Override
		public void onError(UiError e) {
			Toast.makeText(context, "登录失败：" + e.errorMessage, Toast.LENGTH_SHORT).show();
			finish();
		}

		@Override
		public void onCancel() {
			Toast.makeText(context, "取消登录", Toast.LENGTH_SHORT).show();
			finish();
		}
	};

	/**
	 * 用QQ的openid登录商城
	 */
	private void appLogin(String openid, String access_token) {
		String temp_uid = "";
		// temp_uid is always empty and the login type is fixed, so the only variable parts of the
		// request are the two QQ credentials.
		String logintype = "appqqOauth";
		// Both credentials are URL-encoded so that characters such as & or = cannot split them
		// into extra query parameters.
		String url = app.getBaseUrl() + "/index.php?c=site&act=applogin&datatype=json&openid="
				+ encodeParam(openid) + "&access_token=" + encodeParam(access_token) + "&temp_uid="
				+ temp_uid + "&logintype=" + logintype;
		// the URL carries the access token, so only the openid is logged
		Log.e("qq----", "openid=" + openid);

		LoginManager loginManager = new LoginManager();
		loginManager.login(url, new LoginManager.ICallBack() {
			@Override
			public void onSuccess() {
				// The flag is stored as the string true in the login preferences file; the test's
				// loggedIn() check reads it back.
				SharedPreferences sp = getSharedPreferences("login", MODE_PRIVATE);
				sp.edit().putString("islogin", "true").commit();
				app.synCookies(context, app.getBaseUrl() + "/index.php?c=user_center&act=index");
				// The home handler is static and may be null. Message 76 is sent only when it
				// exists.
				if (MainActivity.h != null) {
					Message msg = new Message();
					msg.arg1 = 76;
					MainActivity.h.sendMessage(msg);
				}
				Intent data = new Intent();
				// Only this path sets a result, so failures reach the caller as RESULT_CANCELED
				// with no data.
				data.putExtra("login", "ok");
				setResult(RESULT_OK, data);
				finish();
			}

			@Override
			public void onFailed(String result) {
				// Uses the application context because this screen finishes right after showing
				// the toast.
				Toast.makeText(MyApp.context, result, Toast.LENGTH_SHORT).show();
				finish();
			}
		});
	}

	/**
	 * UTF-8 is always supported on Java, so the checked exception cannot occur in practice and is
	 * rethrown unchecked.
	 */
	private static String encodeParam(String value) {
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Without this forwarding, the result from the SDK's own screen never reaches
		// loginListener.
		Tencent.onActivityResultData(requestCode, resultCode, data, loginListener);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// If the global exit flag is set, the screen closes as soon as it returns to the front.
		if (ExitHelper.exit) {
			finish();
		}
	}
}
