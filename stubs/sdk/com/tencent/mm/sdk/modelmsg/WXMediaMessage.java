// Stand-in for the WeChat open SDK's media message (the old com.tencent.mm.sdk SDK is not served by any registry); only the members this app calls.
// 附加数据的格式见 com.tencent.mm.sdk.openapi.IWXAPI 的说明。
package com.tencent.mm.sdk.modelmsg;

import android.os.Bundle;

public class WXMediaMessage {

	// 消息里的内容（网页、应用数据……）
	public interface IMediaObject {
		void toBundle(Bundle b);
	}

	public String title;
	public String description;
	public byte[] thumbData;
	public IMediaObject mediaObject;

	public WXMediaMessage(IMediaObject mediaObject) {
		this.mediaObject = mediaObject;
	}

	public void toBundle(Bundle b) {
		b.putString("_wxobject_title", title);
		b.putString("_wxobject_description", description);
		b.putByteArray("_wxobject_thumbdata", thumbData);
		if (mediaObject != null) {
			mediaObject.toBundle(b);
		}
	}

	// 只读标题、描述和缩略图；内容对象由调用者按类型读
	public void fromBundle(Bundle b) {
		title = b.getString("_wxobject_title");
		description = b.getString("_wxobject_description");
		thumbData = b.getByteArray("_wxobject_thumbdata");
	}
}
