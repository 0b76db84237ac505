/*
 * A blocking HTTP GET helper that can wait up to the timeouts, so callers run it on a worker
 * thread, as updateManager does. Errors of any kind collapse into an empty string.
 */
package utils;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpUtils {

	/**
	 * GET请求，返回UTF-8文本，失败时返回""
	 */
	public static String doGet(String url) {
		return httpConnetAddHeader(url, null);
	}

	/**
	 * 带Cookie头的GET请求，返回UTF-8文本，失败时返回""
	 */
	public static String httpConnetAddHeader(String url, String cookie) {
		// Declared outside the try so that finally can disconnect even when an exception escapes
		// mid-read.
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setRequestMethod("GET");
			// Connecting and each read wait at most 10 seconds. A stall then throws, and the
			// method returns an empty string.
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			// A null or empty cookie sends no Cookie header, which is how doGet reuses this
			// method.
			if (cookie != null && !cookie.equals("")) {
				conn.setRequestProperty("Cookie", cookie);
			}
			// Any status other than 200, such as 404 or 500, gives an empty string, just like a
			// network failure.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return "";
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int len;
			while ((len = in.read(buf)) != -1) {
				out.write(buf, 0, len);
			}
			in.close();
			// The body is always decoded as UTF-8, whatever charset the server declares.
			return out.toString("UTF-8");
		} catch (Exception e) {
			Log.e("HttpUtils", "" + e.getMessage());
			return "";
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
