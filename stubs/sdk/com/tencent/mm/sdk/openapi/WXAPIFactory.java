// Stand-in for the WeChat open SDK's API factory (the old com.tencent.mm.sdk SDK is not served by any registry); only the members this app calls.
// The Intent extras it sends and reads are described in IWXAPI.java.
package com.tencent.mm.sdk.openapi;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.ShowMessageFromWX;
import com.tencent.mm.sdk.modelpay.PayResp;

/**
 * Gives the app an IWXAPI that hands each request to the installed WeChat app by an Intent and
 * turns the Intent that WeChat sends back into a response or request for the handler.
 */
public final class WXAPIFactory {

	// 微信客户端的包名
	private static final String WX_PACKAGE = "com.tencent.mm";

	private WXAPIFactory() {
	}

	public static IWXAPI createWXAPI(Context context, String appId) {
		return new WXApi(context, appId);
	}

	// checkSignature 不检查（没有微信服务可以对签名）
	public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
		// checkSignature is dropped here, while the real SDK, given true, checks the signature of
		// the installed WeChat app before it talks to it.
		return new WXApi(context, appId);
	}

	private static class WXApi implements IWXAPI {
		private final Context context;
		private String appId;

		WXApi(Context context, String appId) {
			this.context = context;
			this.appId = appId;
		}

		@Override
		public boolean registerApp(String appId) {
			this.appId = appId;
			return true;
		}

		@Override
		public boolean sendReq(BaseReq req) {
			PackageManager pm = context.getPackageManager();
			try {
				pm.getPackageInfo(WX_PACKAGE, 0);
			} catch (PackageManager.NameNotFoundException e) {
				return false; // 没装微信
			}
			Intent intent = pm.getLaunchIntentForPackage(WX_PACKAGE);
			if (intent == null) {
				intent = new Intent(Intent.ACTION_MAIN);
				intent.setPackage(WX_PACKAGE);
			}
			Bundle extras = new Bundle();
			req.toBundle(extras);
			extras.putString("_wxapi_appid", appId);
			extras.putString("_wxapi_app_package", context.getPackageName());
			intent.putExtras(extras);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			try {
				context.startActivity(intent);
			} catch (ActivityNotFoundException e) {
				return false;
			}
			return true;
		}

		@Override
		public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
			if (intent == null || !intent.hasExtra("_wxapi_command_type")) {
				return false;
			}
			Bundle b = intent.getExtras();
			int type = b.getInt("_wxapi_command_type");
			if (b.getBoolean("_wxapi_is_resp")) {
				BaseResp resp;
				switch (type) {
				case 1:
					resp = new SendAuth.Resp();
					break;
				case 2:
					resp = new SendMessageToWX.Resp();
					break;
				case 5:
					resp = new PayResp();
					break;
				default:
					return false;
				}
				resp.fromBundle(b);
				handler.onResp(resp);
				return true;
			}
			if (type == 4) {
				ShowMessageFromWX.Req req = new ShowMessageFromWX.Req();
				req.fromBundle(b);
				handler.onReq(req);
				return true;
			}
			return false;
		}
	}
}
