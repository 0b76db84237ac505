// Stand-in for the QQ open SDK's entry class (com.tencent.tauth, not served by any registry); only the members this app calls.
// No sign-in or share service is rebuilt: login and share open the QQ app (package com.tencent.mobileqq)
// for a result, and onActivityResultData reads what the QQ app hands back.
//
// Sent to the QQ app (startActivityForResult):
//   login    request code 11101, extras client_id (app id), scope, pkg_name (this app's package)
//   QQ share request code 10103, extras: the caller's params bundle + client_id, pkg_name, share_to="qq"
//   Qzone    request code 10104, extras: the caller's params bundle + client_id, pkg_name, share_to="qzone"
// Answer (the activity result handed to onActivityResultData):
//   RESULT_CANCELED                                   -> listener.onCancel()
//   RESULT_OK, extra "key_response" = JSON text, e.g.
//     {"ret":0,"openid":"...","access_token":"...","expires_in":"7776000"}
//     ret == 0                                        -> listener.onComplete(new JSONObject(text))
//     ret != 0 (or missing, taken as -1)              -> listener.onError(new UiError(ret, json "msg", text))
//     no "key_response" / not JSON                    -> listener.onError(new UiError(-1 / -4, ..., text))
//   any other result code                             -> listener.onError(new UiError(resultCode, "未知结果", null))
// Without the QQ app, login/shareToQQ/shareToQzone call listener.onError(new UiError(-1, "未安装QQ", null)).
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

public class Tencent {

	// QQ 客户端的包名
	private static final String QQ_PACKAGE = "com.tencent.mobileqq";
	private static final int REQUEST_LOGIN = 11101;
	private static final int REQUEST_QQ_SHARE = 10103;
	private static final int REQUEST_QZONE_SHARE = 10104;

	private final String appId;

	private Tencent(String appId) {
		this.appId = appId;
	}

	public static Tencent createInstance(String appId, Context context) {
		return new Tencent(appId);
	}

	// 打开QQ授权登录
	public void login(Activity activity, String scope, IUiListener listener) {
		Bundle extras = new Bundle();
		extras.putString("scope", scope);
		startQQ(activity, extras, REQUEST_LOGIN, listener);
	}

	// 分享给QQ好友
	public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
		Bundle extras = new Bundle(params);
		extras.putString("share_to", "qq");
		startQQ(activity, extras, REQUEST_QQ_SHARE, listener);
	}

	// 分享到QQ空间
	public void shareToQzone(Activity activity, Bundle params, IUiListener listener) {
		Bundle extras = new Bundle(params);
		extras.putString("share_to", "qzone");
		startQQ(activity, extras, REQUEST_QZONE_SHARE, listener);
	}

	private void startQQ(Activity activity, Bundle extras, int requestCode, IUiListener listener) {
		PackageManager pm = activity.getPackageManager();
		try {
			pm.getPackageInfo(QQ_PACKAGE, 0);
		} catch (PackageManager.NameNotFoundException e) {
			listener.onError(new UiError(-1, "未安装QQ", null));
			return;
		}
		Intent intent = pm.getLaunchIntentForPackage(QQ_PACKAGE);
		if (intent == null) {
			intent = new Intent(Intent.ACTION_MAIN);
			intent.setPackage(QQ_PACKAGE);
		}
		extras.putString("client_id", appId);
		extras.putString("pkg_name", activity.getPackageName());
		intent.putExtras(extras);
		activity.startActivityForResult(intent, requestCode);
	}

	// 把QQ返回的结果交给监听；不是登录/分享的请求码时返回 false
	public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
		if (requestCode != REQUEST_LOGIN && requestCode != REQUEST_QQ_SHARE && requestCode != REQUEST_QZONE_SHARE) {
			return false;
		}
		if (resultCode == Activity.RESULT_CANCELED) {
			listener.onCancel();
			return true;
		}
		if (resultCode != Activity.RESULT_OK) {
			listener.onError(new UiError(resultCode, "未知结果", null));
			return true;
		}
		String text = data == null ? null : data.getStringExtra("key_response");
		if (text == null) {
			listener.onError(new UiError(-1, "QQ没有返回数据", null));
			return true;
		}
		JSONObject json;
		try {
			json = new JSONObject(text);
		} catch (JSONException e) {
			listener.onError(new UiError(-4, "返回数据格式错误", text));
			return true;
		}
		int ret = json.optInt("ret", -1);
		if (ret == 0) {
			listener.onComplete(json);
		} else {
			listener.onError(new UiError(ret, json.optString("msg"), text));
		}
		return true;
	}
}
