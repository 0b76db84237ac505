// Stand-in for the WeChat open SDK's response base class (the old com.tencent.mm.sdk SDK is not served by any registry); only the members this app calls.
// 附加数据的格式见 com.tencent.mm.sdk.openapi.IWXAPI 的说明。
package com.tencent.mm.sdk.modelbase;

import android.os.Bundle;

public abstract class BaseResp {

	public interface ErrCode {
		int ERR_OK = 0;
		int ERR_COMM = -1;
		int ERR_USER_CANCEL = -2;
		int ERR_SENT_FAILED = -3;
		int ERR_AUTH_DENIED = -4;
		int ERR_UNSUPPORT = -5;
	}

	public int errCode;
	public String errStr;
	public String transaction;
	public String openId;

	public abstract int getType();

	// 把回应写进 Intent 的附加数据（代替微信把结果交回本应用）
	public void toBundle(Bundle b) {
		b.putInt("_wxapi_command_type", getType());
		b.putBoolean("_wxapi_is_resp", true);
		b.putInt("_wxapi_baseresp_errcode", errCode);
		b.putString("_wxapi_baseresp_errstr", errStr);
		b.putString("_wxapi_baseresp_transaction", transaction);
		b.putString("_wxapi_baseresp_openId", openId);
	}

	// 从微信交回的附加数据读出回应；没有错误码时按 ERR_COMM
	public void fromBundle(Bundle b) {
		errCode = b.getInt("_wxapi_baseresp_errcode", ErrCode.ERR_COMM);
		errStr = b.getString("_wxapi_baseresp_errstr");
		transaction = b.getString("_wxapi_baseresp_transaction");
		openId = b.getString("_wxapi_baseresp_openId");
	}
}
