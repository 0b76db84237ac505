// Stand-in for the Getui push SDK's PushManager (com.igexin.sdk, not served by any registry); only the members this app calls.
// No push service is rebuilt: initialize makes this device's client id once and keeps it in SharedPreferences "getui".
package com.igexin.sdk;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class PushManager {

	private static final PushManager instance = new PushManager();

	private PushManager() {
	}

	public static PushManager getInstance() {
		return instance;
	}

	// 本机的 clientid，initialize 之前为 null
	public String getClientid(Context context) {
		return prefs(context).getString("clientid", null);
	}

	// 第一次调用时生成 clientid（32 位十六进制）并保存
	public void initialize(Context context) {
		SharedPreferences sp = prefs(context);
		if (sp.getString("clientid", null) == null) {
			String id = UUID.randomUUID().toString().replace("-", "");
			sp.edit().putString("clientid", id).commit();
		}
	}

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences("getui", Context.MODE_PRIVATE);
	}
}
