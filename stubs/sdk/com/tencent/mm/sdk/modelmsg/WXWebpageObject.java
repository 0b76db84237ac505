// Stand-in for the WeChat open SDK's web page media object (the old com.tencent.mm.sdk SDK is not served by any registry); only the members this app calls.
// 附加数据的格式见 com.tencent.mm.sdk.openapi.IWXAPI 的说明。
package com.tencent.mm.sdk.modelmsg;

import android.os.Bundle;

public class WXWebpageObject implements WXMediaMessage.IMediaObject {

	public String webpageUrl;

	@Override
	public void toBundle(Bundle b) {
		b.putString("_wxwebpageobject_webpageUrl", webpageUrl);
	}
}
