/*
 * Lets the user pick a location by typing a search term and choosing from the matching addresses.
 * Each text change starts a background request for that term, and the parsed list is posted to
 * uiHandler, which redraws the rows only if that list is still the newest. Tapping a row stores
 * its latitude, longitude and name in the application object, posts message 1 to WaiMaiActivity's
 * static handler and closes the screen. The relocate row instead sets MyApp.locationlocal and
 * closes.
 */
package com.example.ntmgy;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import bean.LocationAddressBean;

import java.util.ArrayList;
import java.util.List;

import myapp.MyApp;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import utils.ActivityManager;
import utils.ExitHelper;
import utils.HttpUtils;
import utils.SystemStatusManager;

public class ChangecityActivity extends Activity {
	public static final int MIN_CLICK_DELAY_TIME = 1000;
	private MyApp app;
	private Context context;
	private ImageView closebtn;
	private EditText search_key;
	private LinearLayout reLoaciton;
	private Handler uiHandler;
	/**
	 * Replaced, not cleared, on each search; the handler compares incoming lists with it by
	 * identity.
	 */
	private List<LocationAddressBean> beans;
	private LinearLayout choicecitylist;
	private boolean checkresum;
	private static final int REQUESTCODE_01 = 2;
	 String locaitonCookies="";
	private long lastClickTime = 0;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_changecity);
		context = this;
		app = (MyApp) context.getApplicationContext();
		ActivityManager.addActivity(this);
		setTranslucentStatus(); // 状态栏透明
		closebtn = (ImageView) findViewById(R.id.closebtn);
		search_key = (EditText) findViewById(R.id.search_key);
		reLoaciton = (LinearLayout) findViewById(R.id.reLoaciton);
		choicecitylist = (LinearLayout) findViewById(R.id.choicecitylist);
		beans = new ArrayList<LocationAddressBean>();
		uiHandler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.arg1) {
				case 1:
					// Only the newest search's list is shown; an older search that answers late is dropped.
					if (msg.obj != beans) {
						break;
					}
					// Old rows go before the new list's rows are added, so the screen shows one
					// search at a time.
					choicecitylist.removeAllViews();
					for (int i = 0; i < beans.size(); i++) {
						final LocationAddressBean bean = beans.get(i);
						View v = View.inflate(context,
								R.layout.item_searchgv, null);
						TextView content = (TextView) v
								.findViewById(R.id.content);
						TextView address = (TextView) v
								.findViewById(R.id.address);
						content.setText(bean.getDatacontent());
						address.setText(bean.getDataaddress());
						// The row's index is kept as its tag, and the click listener looks up its
						// bean by that position in the current beans list.
						v.setTag(i);
						v.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View arg0) {
								int index = (Integer) arg0.getTag();
								app.setLat((beans.get(index)).getLat());// 得到Lat
								app.setLng((beans.get(index)).getLng());// 得到Lng
								app.setMapName((beans.get(index))
										.getDatacontent());// 得到地址
								 Message message = new Message();
								 message.arg1 = 1;
								 // Posted after the three setters, so the new location is already
								 // stored when WaiMaiActivity's handler gets the message.
								 WaiMaiActivity.h.sendMessage(message);
								ChangecityActivity.this.finish();
							}
						});
						choicecitylist.addView(v);
					}
					break;
				}
			}
		};
		closebtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				ChangecityActivity.this.finish();
			}
		});
		reLoaciton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Sets the shared locationlocal flag and closes without changing the stored
				// location.
				MyApp.locationlocal = true;
				ChangecityActivity.this.finish();
			}
		});
		TextWatcher watcher = new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2,
					int arg3) {
			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1,
					int arg2, int arg3) {
			}

			@Override
			public void afterTextChanged(Editable arg0) {
				Log.e("DDDDD", "ddddddddddd");
				// Fires on every edit, so typing abc starts three searches, for a, ab and abc;
				// only the abc results are drawn because each call replaces beans.
				HttpSearch(arg0.toString());
			}
		};
		search_key.addTextChangedListener(watcher);
	}
	// ------浸染状态栏----//
	private void setTranslucentStatus() {
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
			Window win = getWindow();
			WindowManager.LayoutParams winParams = win.getAttributes();
			final int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
			winParams.flags |= bits;
			win.setAttributes(winParams);
		}
		SystemStatusManager tintManager = new SystemStatusManager(this);
		tintManager.setStatusBarTintEnabled(true);
		tintManager.setStatusBarTintResource(0);// 状态栏无背景
	}
	public void HttpSearch(String key) {
		// Uri.encode escapes the term, so a space becomes %20 and an ampersand cannot start a new
		// query parameter.
		final String url = app.getBaseUrl()
				+ "/index.php?c=waimai&act=getbdaddlist&searchval=" + Uri.encode(key)
				+ "&datatype=json&random=2";
		// Each search fills its own list, so two searches running at once never share one.
		beans = new ArrayList<LocationAddressBean>();
		// The worker fills this local reference, so when a later search replaces beans, earlier
		// results still land in their own list.
		final List<LocationAddressBean> found = beans;
		// Rows clear at once, so old results vanish while the request runs.
		choicecitylist.removeAllViews();
		new Thread(new Runnable() {
			@Override
			public void run() {
				String str = HttpUtils.doGet(url);
				try {
					JSONObject object = new JSONObject(str);
					// Results are read only when msg is present and error is not the string
					// "true"; otherwise nothing is posted and the list stays empty.
					if (!object.isNull("msg")
							&& !object.getString("error").equals("true")) {
						JSONArray waimai_addlist = object.getJSONObject("msg")
								.getJSONArray("waimai_addlist");
						for (int i = 0; i < waimai_addlist.length(); i++) {
							JSONObject object2 = waimai_addlist.getJSONObject(i);
							LocationAddressBean bean = new LocationAddressBean();
							bean.setDataaddress((object2
									.getString("dataaddress") != null) ? object2
									.getString("dataaddress") : "");
							bean.setDatacontent(object2
									.getString("datacontent"));
							bean.setLat(object2.getString("lat"));
							bean.setLng(object2.getString("lng"));
							bean.setShopnums(object2.getString("shopnums"));
							found.add(bean);
						}
						Message message = new Message();
						message.arg1 = 1;
						// The list itself is sent as obj so the handler can tell whether it still
						// belongs to the newest search.
						message.obj = found;
						uiHandler.sendMessage(message);
					}
				} catch (JSONException e) {
					// A malformed response or missing field ends this search without posting, so
					// beans added so far are never drawn.
					e.printStackTrace();
				}
			}
		}).start();
	}
	@Override
	protected void onStart() {
		super.onStart();
		// Closes on start or restart while the shared exit flag is set.
		if (ExitHelper.exit) {
			this.finish();
		}
	}
	@Override
	protected void onRestart() {
		super.onRestart();
		if (ExitHelper.exit) {
			this.finish();
		}
	}
}
