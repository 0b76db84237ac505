/*
 * Static helpers for two jobs. String settings are kept in one private preferences file, reached
 * through the application context in MyApp.context. Bitmaps are converted to PNG bytes.
 */
package com.baidu.location.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

import myapp.MyApp;

public class Util {

	private static final String PREFS_NAME = "app_prefs";

	/**
	 * 读取保存的值，没有时返回""
	 */
	public static String getPreference(String key) {
		// MyApp.context must be set before any call. A missing key yields an empty string, so an
		// absent value looks the same as a saved empty one.
		SharedPreferences sp = MyApp.context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		return sp.getString(key, "");
	}

	public static void savePreference(String key, String value) {
		SharedPreferences sp = MyApp.context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		// commit() writes synchronously, so the value is stored by the time this returns.
		sp.edit().putString(key, value).commit();
	}

	/**
	 * 图片转成PNG字节数组（微信分享缩略图）
	 */
	public static byte[] bmpToByteArray(final Bitmap bmp, final boolean needRecycle) {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		// PNG is lossless, so the quality of 100 has no effect. The bitmap is recycled only after
		// compressing because a recycled bitmap can no longer be compressed.
		bmp.compress(Bitmap.CompressFormat.PNG, 100, output);
		if (needRecycle) {
			bmp.recycle();
		}
		return output.toByteArray();
	}
}
