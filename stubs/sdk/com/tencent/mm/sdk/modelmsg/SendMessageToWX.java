// Stand-in for the WeChat open SDK's send-message request/response (the old com.tencent.mm.sdk SDK is not served by any registry); only the members this app calls.
// 附加数据的格式见 com.tencent.mm.sdk.openapi.IWXAPI 的说明。
package com.tencent.mm.sdk.modelmsg;

import android.os.Bundle;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;

public final class SendMessageToWX {

	private SendMessageToWX() {
	}

	public static class Req extends BaseReq {
		// 发给好友
		public static final int WXSceneSession = 0;
		// 发到朋友圈
		public static final int WXSceneTimeline = 1;

		public WXMediaMessage message;
		public int scene;

		@Override
		public int getType() {
			return 2;
		}

		@Override
		public void toBundle(Bundle b) {
			super.toBundle(b);
			b.putInt("_wxapi_sendmessagetowx_req_scene", scene);
			if (message != null) {
				message.toBundle(b);
			}
		}
	}

	public static class Resp extends BaseResp {
		@Override
		public int getType() {
			return 2;
		}
	}
}
