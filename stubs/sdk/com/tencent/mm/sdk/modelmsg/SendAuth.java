// Stand-in for the WeChat open SDK's sign-in request/response (the old com.tencent.mm.sdk SDK is not served by any registry); only the members this app calls.
// 附加数据的格式见 com.tencent.mm.sdk.openapi.IWXAPI 的说明。
package com.tencent.mm.sdk.modelmsg;

import android.os.Bundle;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;

public final class SendAuth {

	private SendAuth() {
	}

	public static class Req extends BaseReq {
		public String scope;
		public String state;

		@Override
		public int getType() {
			return 1;
		}

		@Override
		public void toBundle(Bundle b) {
			super.toBundle(b);
			b.putString("_wxapi_sendauth_req_scope", scope);
			b.putString("_wxapi_sendauth_req_state", state);
		}
	}

	public static class Resp extends BaseResp {
		// 授权码，本应用拿它去换 access_token
		public String code;
		public String state;

		@Override
		public int getType() {
			return 1;
		}

		@Override
		public void toBundle(Bundle b) {
			super.toBundle(b);
			b.putString("_wxapi_sendauth_resp_token", code);
			b.putString("_wxapi_sendauth_resp_state", state);
		}

		@Override
		public void fromBundle(Bundle b) {
			super.fromBundle(b);
			code = b.getString("_wxapi_sendauth_resp_token");
			state = b.getString("_wxapi_sendauth_resp_state");
		}
	}
}
