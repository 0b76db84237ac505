// Stand-in for the WeChat open SDK's show-message request (the old com.tencent.mm.sdk SDK is not served by any registry); only the members this app calls.
// 附加数据的格式见 com.tencent.mm.sdk.openapi.IWXAPI 的说明。
package com.tencent.mm.sdk.modelmsg;

import android.os.Bundle;

import com.tencent.mm.sdk.modelbase.BaseReq;

public final class ShowMessageFromWX {

	private ShowMessageFromWX() {
	}

	// 微信请本应用显示一条消息，消息里带一个 WXAppExtendObject
	public static class Req extends BaseReq {
		public WXMediaMessage message;

		@Override
		public int getType() {
			return 4;
		}

		@Override
		public void toBundle(Bundle b) {
			super.toBundle(b);
			if (message != null) {
				message.toBundle(b);
			}
		}

		@Override
		public void fromBundle(Bundle b) {
			super.fromBundle(b);
			WXAppExtendObject obj = new WXAppExtendObject();
			obj.fromBundle(b);
			message = new WXMediaMessage(obj);
			message.fromBundle(b);
		}
	}
}
