/*
 * Receives WeChat SDK callbacks for payment. A pay response (type 5) shows its error code in a
 * dialog, sends the order screen's handler 88 for success or 89 otherwise when that handler
 * exists, and finishes. Every response, of any type, then ends with a toast chosen from its error
 * code.
 */
package com.example.ntmgy.wxapi;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.example.ntmgy.R;
import com.example.ntmgy.SortActivity;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

	private static final String TAG = "MicroMsg.SDKSample.WXPayEntryActivity";

	private IWXAPI api;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pay_result);

		// Uses the same setup as the login callback activity: the API object routes the launching
		// intent to onReq or onResp.
		api = WXAPIFactory.createWXAPI(this, Constants.APP_ID, false);
		api.handleIntent(getIntent(), this);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		api.handleIntent(intent, this);
	}

	@Override
	public void onReq(BaseReq req) {
		Log.e(TAG, "onPayFinish, errCode = " + req.openId);

	}

	@Override
	public void onResp(BaseResp resp) {
		Log.e(TAG, "onPayFinish, errCode = " + resp.errCode + resp.errStr + "xxx");
		if (resp.getType() == 5) { // pay by WeChat

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("提示");
			builder.setMessage("微信支付结果" + String.valueOf(resp.errCode));
			Log.e("----------》》》》", String.valueOf(resp.errCode));
			builder.show();

			Message msg = new Message();

			if (resp.errCode != BaseResp.ErrCode.ERR_OK) {
				msg.arg1 = 89;
				// SortActivity.h is null-checked, so when no order screen handler is set, the
				// result is only shown and not forwarded.
				if (SortActivity.h != null) {
					SortActivity.h.sendMessage(msg);
				}
			} else {
				msg.arg1 = 88;
				if (SortActivity.h != null) {
					SortActivity.h.sendMessage(msg);
				}

			}
			finish();
		}
		if (resp.getType() == 1) { // auth
			Toast.makeText(this, "code = " + ((SendAuth.Resp) resp).code, Toast.LENGTH_SHORT).show();

		}

		// Runs after the type checks for every response, so the toast still appears after finish;
		// for example, errCode ERR_USER_CANCEL selects errcode_cancel, and any unlisted code
		// selects errcode_unknown.
		int result = 0;

		switch (resp.errCode) {
		case BaseResp.ErrCode.ERR_OK:
			result = R.string.errcode_success;
			break;
		case BaseResp.ErrCode.ERR_USER_CANCEL:
			result = R.string.errcode_cancel;
			break;
		case BaseResp.ErrCode.ERR_AUTH_DENIED:
			result = R.string.errcode_deny;
			break;
		default:
			result = R.string.errcode_unknown;
			break;
		}

		Toast.makeText(this, result, Toast.LENGTH_LONG).show();
	}
}
