// Stand-in for the WeChat open SDK's app data media object (the old com.tencent.mm.sdk SDK is not served by any registry); only the members this app calls.
// 附加数据的格式见 com.tencent.mm.sdk.openapi.IWXAPI 的说明。
package com.tencent.mm.sdk.modelmsg;

import android.os.Bundle;

public class WXAppExtendObject implements WXMediaMessage.IMediaObject {

	public String extInfo;
	public String filePath;

	@Override
	public void toBundle(Bundle b) {
		b.putString("_wxappextendobject_extInfo", extInfo);
		b.putString("_wxappextendobject_filePath", filePath);
	}

	public void fromBundle(Bundle b) {
		extInfo = b.getString("_wxappextendobject_extInfo");
		filePath = b.getString("_wxappextendobject_filePath");
	}
}
