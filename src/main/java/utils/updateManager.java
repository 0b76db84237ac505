/*
 * Checks for a newer app version. checkUpdateInfo fetches JSON from the server on a new thread,
 * reads msg.version and msg.downurl, and compares the version with the number given to the
 * constructor. Only when the server's number is larger is a dialog posted to the main thread. Its
 * confirm button opens the download address in an app that handles that URL.
 */
package utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import myapp.MyApp;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 版本更新：向服务器查询最新版本号和下载地址，比本地新时弹框提示
 */
public class updateManager {

	private Context mContext;
	private MyApp app;
	private int localVersion;

	public updateManager(Context context, MyApp app, int localVersion) {
		this.mContext = context;
		this.app = app;
		this.localVersion = localVersion;
	}

	public void checkUpdateInfo() {
		final String url = app.getBaseUrl() + "/app.php?c=appclient&act=appupdate&datatype=json";
		new Thread(new Runnable() {
			@Override
			public void run() {
				// An empty response from a failed request makes the JSONObject constructor throw
				// JSONException. That is caught, so no dialog appears.
				String response = HttpUtils.doGet(url);
				try {
					JSONObject msg = new JSONObject(response).getJSONObject("msg");
					final int version = msg.getInt("version");
					final String downurl = msg.getString("downurl");
					Log.e("updateManager", "version=" + version + " local=" + localVersion);
					// The comparison is strict: server 12 against local 11 prompts, while 11
					// against 11 shows nothing.
					if (version > localVersion) {
						// The dialog is built on the main thread, so the result is posted to the
						// main looper.
						new Handler(Looper.getMainLooper()).post(new Runnable() {
							@Override
							public void run() {
								showNoticeDialog(downurl);
							}
						});
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	private void showNoticeDialog(final String downurl) {
		// The check can finish after the screen has started closing; a finishing Activity gets no
		// dialog.
		if (mContext instanceof Activity && ((Activity) mContext).isFinishing()) {
			return;
		}
		new AlertDialog.Builder(mContext).setTitle("版本更新")
				.setMessage("发现新版本，是否立即更新？")
				.setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// ACTION_VIEW hands the download address to whatever app handles that URL.
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(downurl));
						mContext.startActivity(intent);
					}
				}).setNegativeButton("以后再说", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).show();
	}
}
