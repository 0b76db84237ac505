// Stand-in for the NoHttp library's entry class (com.yolanda.nohttp, not served by any registry under this name); only the members this app calls.
package com.yolanda.nohttp;

import android.content.Context;

public final class NoHttp {

	private static Context context;

	private NoHttp() {
	}

	// 记下应用的 Context
	public static void initialize(Context context) {
		NoHttp.context = context.getApplicationContext();
	}
}
