/*
 * Runs login and registration requests in a background AsyncTask, parses the JSON reply and
 * reports the outcome through ICallBack on the main thread. Each method creates its own HTTP
 * client, posts to the given URL, reads the body with Inputstr2Str_Reader and then checks the
 * "error" field. On success it saves the uid and the client's cookies as preferences through
 * Util.savePreference. The background step returns an R.string id as its outcome code, and
 * onPostExecute maps that id to onSuccess or to onFailed with a localized message.
 */
package com.baidu.location.service;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.example.ntmgy.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import myapp.MyApp;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class LoginManager {

	/**
	 * Called on the main thread after the task finishes; onFailed receives a user-facing message,
	 * not an exception.
	 */
	public interface ICallBack {
		public abstract void onFailed(String errorReason);
		public abstract void onSuccess();
	}

	/**
	 * The POST has no body, so any parameters can only travel in the url's query string. The uid
	 * is read from msg.membercheckinfo when that key is present, and otherwise from
	 * msg.member_login.
	 */
	public void login(final String url, final ICallBack call) {
		new AsyncTask<Void, Void, Integer>() {
			@Override
			protected Integer doInBackground(Void... params) {
				Integer result;
				try {
					DefaultHttpClient httpClient = new DefaultHttpClient();
					HttpPost httpPost = new HttpPost(url);

					HttpResponse response = httpClient.execute(httpPost);
					String jsonStr = LoginManager
							.Inputstr2Str_Reader(
									response.getEntity().getContent(), "utf-8");
					// The cookie store belongs to the client, not to the connection manager, so
					// getCookie can still read it after this shutdown.
					httpClient.getConnectionManager().shutdown();
					Log.e("loginxxxxxx", jsonStr);
					JSONObject obj = new JSONObject(jsonStr);
					
					// Android's getString turns a JSON boolean true into the text "true", so
					// either form counts as an error. A missing "error" key throws and ends up as
					// network_error.
					if (obj.getString("error").equals("true")) {
						result = R.string.user_login_error;
					} else {
						JSONObject objmsg = obj.getJSONObject("msg");
						JSONObject uidobj=null;
						// isNull is true both when the key is absent and when it holds JSON null,
						// so either case falls back to member_login.
						if(objmsg.isNull("membercheckinfo")){
							uidobj=objmsg.getJSONObject("member_login");
						}else{
							uidobj=objmsg.getJSONObject("membercheckinfo");
						}
						String uid = uidobj.getString("uid");
						if(uid!=null){
							Util.savePreference("uid", uid);
						}
						// 保存cookie
						getCookie(httpClient);
						result = R.string.user_login_success;
					}

				} catch (Exception e) {
					Log.e("LoginNRegisterActivity.login()", "" + e.getMessage());
					result = R.string.network_error;
				}
				return result;
			}

			@Override
			protected void onPostExecute(Integer result) {
				// Each failure message is looked up from the application context's resources when
				// the result is delivered, not when the request runs.
				switch (result) {
				case 0:
					if (call != null)
						call.onFailed("\u767b\u5f55\u5931\u8d25");
				case R.string.user_login_success:
					if (call != null)
						call.onSuccess();
					break;
				case R.string.network_error:
					if (call != null)
						call.onFailed(MyApp.context.getResources().getString(
								R.string.network_error));
					break;
				case R.string.user_login_error:
					if (call != null)
						call.onFailed(MyApp.context.getResources().getString(
								R.string.user_login_error));
					break;
				default:
					if (call != null)
						call.onFailed(MyApp.context.getResources().getString(
								R.string.user_login_error_unknown));
					break;
				}
				super.onPostExecute(result);
			}
		}.execute();
	}

	/**
	 * Sends the same empty POST as login but reads no uid. On success it only replaces the saved
	 * cookie preference.
	 */
	public void login2(final String url, final ICallBack call) {
		new AsyncTask<Void, Void, Integer>() {
			@Override
			protected Integer doInBackground(Void... params) {
				Integer result;
				try {
					DefaultHttpClient httpClient = new DefaultHttpClient();
					HttpPost httpPost = new HttpPost(url);

					HttpResponse response = httpClient.execute(httpPost);
					String jsonStr = LoginManager
							.Inputstr2Str_Reader(
									response.getEntity().getContent(), "utf-8");
					httpClient.getConnectionManager().shutdown();
					JSONObject obj = new JSONObject(jsonStr);
					// No "msg" object is read here, so a reply whose "error" is anything other
					// than "true" counts as success.
					if (obj.getString("error").equals("true")) {
						result = R.string.user_login_error;
					} else {
						// 保存cookie
						getCookie(httpClient);
						result = R.string.user_login_success;
					}

				} catch (Exception e) {
					Log.e("LoginNRegisterActivity.login()", "" + e.getMessage());
					result = R.string.network_error;
				}
				return result;
			}

			@Override
			protected void onPostExecute(Integer result) {
				switch (result) {
				case 0:
					if (call != null)
						call.onFailed("\u767b\u5f55\u5931\u8d25");
				case R.string.user_login_success:
					if (call != null)
						call.onSuccess();
					break;
				case R.string.network_error:
					if (call != null)
						call.onFailed(MyApp.context.getResources().getString(
								R.string.network_error));
					break;
				case R.string.user_login_error:
					if (call != null)
						call.onFailed(MyApp.context.getResources().getString(
								R.string.user_login_error));
					break;
				default:
					if (call != null)
						call.onFailed(MyApp.context.getResources().getString(
								R.string.user_login_error_unknown));
					break;
				}
				super.onPostExecute(result);
			}
		}.execute();
	}
	/**
	 * 注册
	 */
	@SuppressLint("StaticFieldLeak") public void register(final String url, final Map<String,String>json, final ICallBack call) {
		// Unlike the login methods, this request sends a form body built from the map.
		new AsyncTask<Void, Void, Integer>() {
			@Override
			protected Integer doInBackground(Void... params) {
				Integer result;
				try {
					DefaultHttpClient httpClient = new DefaultHttpClient();
					HttpPost httpPost = new HttpPost(url);
					List<NameValuePair> nvps = new ArrayList<NameValuePair>();
					// Each map entry becomes one form field. A null map sends an empty form, not
					// an error.
					if(json!=null){
						for(Map.Entry<String, String> entry:json.entrySet()){
							nvps.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
						}
					}
					
					// The form is encoded as UTF-8 by UrlEncodedFormEntity, matching the
					// urlencoded content type declared here.
					httpPost.setHeader("Content-type", "application/x-www-form-urlencoded");
					httpPost.setHeader("User-Agent", "android");
					httpPost.setEntity(new UrlEncodedFormEntity(nvps,
							"UTF-8"));
					HttpResponse response = httpClient.execute(httpPost);
					String jsonStr = LoginManager
							.Inputstr2Str_Reader(
									response.getEntity().getContent(), "utf-8");
					httpClient.getConnectionManager().shutdown();
					Log.e("registerxxxxxx", jsonStr);
					JSONObject obj = new JSONObject(jsonStr);
					if (obj.getString("error").equals("true")) {
						result = R.string.user_register_error;
					} else {
						
						JSONObject objmsg = obj.getJSONObject("msg");
						
						// Registration reads the uid only from msg.member_reg, with no fallback
						// key; a missing key throws and is reported as network_error.
						String uid = objmsg.getJSONObject("member_reg").getString("uid");
						if(uid!=null){
							Util.savePreference("uid", uid);
						}
						// 保存cookie
						getCookie(httpClient);
						result = R.string.user_register_success;
					}

				} catch (Exception e) {
					Log.e("register.login()", "" + e.getMessage());
					result = R.string.network_error;
				}
				return result;
			}

			@Override
			protected void onPostExecute(Integer result) {
				switch (result) {
				case 0:
					if (call != null)
						call.onFailed("\u767b\u5f55\u5931\u8d25");
				case R.string.user_register_success:
					if (call != null)
						call.onSuccess();
					break;
				case R.string.network_error:
					if (call != null)
						call.onFailed(MyApp.context.getResources().getString(
								R.string.network_error));
					break;
				case R.string.user_register_error:
					if (call != null)
						call.onFailed(MyApp.context.getResources().getString(
								R.string.user_register_error));
					break;
				default:
					if (call != null)
						call.onFailed(MyApp.context.getResources().getString(
						R.string.user_login_error_unknown));
					break;
				}
				super.onPostExecute(result);
			}
		}.execute();
	}

	/**
	 * Collects the client's cookies and saves them.
	 * @param httpClient
	 */
	private void getCookie(DefaultHttpClient httpClient) {
		// Builds "name=value;" pairs; for example, cookies a=1 and b=2 give "a=1;b=2;". Any cookie
		// with an empty name or value is skipped, and the stored preference is overwritten even
		// when the result is empty.
		List<Cookie> cookies = httpClient.getCookieStore().getCookies();
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < cookies.size(); i++) {
			Cookie cookie = cookies.get(i);
			String cookieName = cookie.getName();
			String cookieValue = cookie.getValue();
			if (!TextUtils.isEmpty(cookieName)
					&& !TextUtils.isEmpty(cookieValue)) {
				sb.append(cookieName + "=");
				sb.append(cookieValue + ";");
			}
		}
		Util.savePreference("cookie", sb.toString());
	}
	@SuppressWarnings("deprecation")
	public static String Inputstr2Str_Reader(InputStream in, String encode) {

		// Re-joins the lines with "\n", so CRLF endings become "\n" and every non-empty result
		// ends in a newline; for example, "ab" becomes "ab\n".
		String str = "";
		try {
			// A null or empty encoding falls back to utf-8 instead of failing.
			if (encode == null || encode.equals("")) {
				// 默认以utf-8形式
				encode = "utf-8";
			}
			BufferedReader reader = new BufferedReader(new InputStreamReader(in,
					encode));
			StringBuffer sb = new StringBuffer();
			while ((str = reader.readLine()) != null) {
				sb.append(str).append("\n");
			}
			reader.close();
			return sb.toString();
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		// On a read failure the caller gets "", which makes the JSON parse in the login methods
		// throw and be reported as network_error.
		return "";
	}

}
