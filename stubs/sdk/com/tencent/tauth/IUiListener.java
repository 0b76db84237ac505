// Stand-in for the QQ open SDK's result listener (com.tencent.tauth, not served by any registry); only the members this app calls.
package com.tencent.tauth;

public interface IUiListener {

	// QQ 交回的 JSON（org.json.JSONObject）
	void onComplete(Object response);

	void onError(UiError e);

	void onCancel();
}
