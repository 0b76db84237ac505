// Stand-in for the WeChat open SDK's request base class (the old com.tencent.mm.sdk SDK is not served by any registry); only the members this app calls.
// 附加数据的格式见 com.tencent.mm.sdk.openapi.IWXAPI 的说明。
package com.tencent.mm.sdk.modelbase;

import android.os.Bundle;

public abstract class BaseReq {

	public String transaction;
	public String openId;

	public abstract int getType();

	// 把请求写进 Intent 的附加数据
	public void toBundle(Bundle b) {
		b.putInt("_wxapi_command_type", getType());
		b.putBoolean("_wxapi_is_resp", false);
		b.putString("_wxapi_basereq_transaction", transaction);
		b.putString("_wxapi_basereq_openid", openId);
	}

	// 从微信发来的附加数据读出请求
	public void fromBundle(Bundle b) {
		transaction = b.getString("_wxapi_basereq_transaction");
		openId = b.getString("_wxapi_basereq_openid");
	}
}
