/*
 * Runs a two-step phone registration screen. The next button checks the phone number, swaps the
 * first input group for the second, requests an SMS code on a background thread and starts a
 * 120-second countdown. Each countdown tick is a handler message that reschedules itself, and the
 * handler also shows toasts posted from the background thread. The commit button checks the code,
 * the countdown state, the password rules and the confirmation before sending the registration. On
 * success it records the login in preferences, syncs cookies, loads the user-center page and
 * closes.
 */
package com.example.ntmgy;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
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
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.service.LoginManager;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import myapp.MyApp;

import org.json.JSONException;
import org.json.JSONObject;

import utils.ActivityManager;
import utils.ExitHelper;
import utils.HttpUtils;
import utils.SystemStatusManager;

/**
 * The activity is its own click listener, so every button registered in onCreate is handled in
 * onClick by matching its view id.
 */
@SuppressLint({"SetJavaScriptEnabled", "HandlerLeak"})
@SuppressWarnings("ResourceType")
public class RegisterActivity extends Activity implements View.OnClickListener {

	private ImageView close;
	private TextView get_autocode;
	private TextView login;
	private TextView next;
	private TextView commit;
	private TextView title;
	private EditText phone;
	private EditText authcode;
	private EditText code;
	private EditText surecode;
	private LinearLayout ll_group1;
	private LinearLayout ll_group2;
	private TextView notify;
	private Context context;

	private Handler handler;
	// Seconds left in the countdown. It is reset to 120 when it runs out, so each new request
	// starts a full window.
	private int limitTime = 120;
	// Set to false when the countdown expires; commit then shows a "code expired" toast and sends nothing.
	private boolean isPlaying = true;
	private MyApp app;
	private WebView webView;
	private WebSettings webset;
	private String webLink;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);
		context = this;
		app = (MyApp) context.getApplicationContext();
		ActivityManager.addActivity(this);
		setTranslucentStatus();
		title = (TextView) findViewById(R.id.title);
		close = (ImageView) findViewById(R.id.closebtn);
		notify = (TextView) findViewById(R.id.notify);
		get_autocode = (TextView) findViewById(R.id.get_autocode);
		ll_group1 = (LinearLayout) findViewById(R.id.ll_group1);
		ll_group2 = (LinearLayout) findViewById(R.id.ll_group2);
		phone = (EditText) findViewById(R.id.phone);
		authcode = (EditText) findViewById(R.id.authcode);
		code = (EditText) findViewById(R.id.code);
		surecode = (EditText) findViewById(R.id.surecode);
		authcode = (EditText) findViewById(R.id.authcode);
		login = (TextView) findViewById(R.id.login);
		next = (TextView) findViewById(R.id.next);
		commit = (TextView) findViewById(R.id.commit);
		webView = (WebView) findViewById(R.id.webView);
		// The user-center page that is loaded into the web view after a successful registration,
		// built on the base URL supplied by MyApp.
		webLink = app.getBaseUrl() + "/index.php?c=user_center&act=index ";
		webset = webView.getSettings();
		webset.setBuiltInZoomControls(true);
		webset.setJavaScriptEnabled(true);

		close.setOnClickListener(this);
		next.setOnClickListener(this);
		get_autocode.setOnClickListener(this);
		login.setOnClickListener(this);
		commit.setOnClickListener(this);

		// Only changes how the next button looks: it uses one drawable for a blank (after
		// trimming) phone field and another otherwise. The real check happens when next is
		// clicked.
		TextWatcher phoneWatcher = new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if (!s.toString().trim().equals("")) {
					next.setBackgroundResource(R.drawable.line_next2);
				} else {
					next.setBackgroundResource(R.drawable.line_next);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		};
		phone.addTextChangedListener(phoneWatcher);

		TextWatcher surecodeWatcher = new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if (!s.toString().trim().equals("")) {
					commit.setBackgroundResource(R.drawable.line_next2);
				} else {
					commit.setBackgroundResource(R.drawable.line_next);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		};
		surecode.addTextChangedListener(surecodeWatcher);

		// The handler must exist before any click, because the code and next buttons send it
		// countdown messages right away.
		setHandler();
	}

	public void setTranslucentStatus() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {// 4.4之后才有的方法
			Window win = getWindow();
			WindowManager.LayoutParams winParams = win.getAttributes();
			final int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
			winParams.flags |= bits;
			win.setAttributes(winParams);
		}
		// 配合第三方的状态栏
		SystemStatusManager tintManager = new SystemStatusManager(this);
		tintManager.setStatusBarTintEnabled(true);
		tintManager.setStatusBarTintResource(Color.TRANSPARENT);
	}

	// Messages are routed by arg1: 1 is a countdown tick, 2 shows obj as a toast, 4 puts obj into
	// the title. They run on the main thread, so the UI changes and the shared fields limitTime
	// and isPlaying are touched only there.
	private void setHandler() {
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.arg1) {
				// Each tick shows the current value, then decrements it and schedules the next
				// tick one second later. For example, the first tick shows 120 and leaves 119. The
				// tick that shows 1 leaves 0 and ends the chain: the button becomes clickable
				// again, the counter returns to 120 and isPlaying becomes false.
				case 1:
					get_autocode.setText("验证码失效" + limitTime + "秒失效");
					limitTime--;
					if (limitTime > 0) {
						Message message = new Message();
						message.arg1 = 1;
						handler.sendMessageDelayed(message, 1000);
					} else {
						get_autocode.setClickable(true);
						get_autocode.setText("重新获取验证码");
						limitTime = 120;
						isPlaying = false;
					}
					break;
				// Lets the background request show its reply, since the toast is built here on the
				// main thread.
				case 2:
					Toast.makeText(context, msg.obj.toString(),
							Toast.LENGTH_SHORT).show();
					break;
				case 4:
					title.setText(msg.obj.toString());
					break;
				}
			}
		};
	}

	private void getAuthCode(String phone) {
		if (phone == null || phone.equals("")) {
			Toast.makeText(context, "手机号码为空", Toast.LENGTH_SHORT).show();
		} else {
			// Accepts exactly 11 digits starting with 1. For example, 13812345678 passes, while
			// 1381234567 (10 digits) and 23812345678 fail.
			Pattern p = Pattern.compile("^((1[0-9][0-9]))\\d{8}$");
			Matcher ms = p.matcher(phone);
			if (!ms.find()) {
				Toast.makeText(context, "手机号码有误", Toast.LENGTH_SHORT).show();
			} else {
				final String url = app.getBaseUrl() + "/index.php?c=login&act=regsend&phone="
						+ phone + "&datatype=json";
				Log.e("getauthcode", url);
				// Runs the blocking GET off the main thread and reports back only through handler
				// messages.
				new Thread(new Runnable() {
					@Override
					public void run() {
						String response = HttpUtils.doGet(url);
						JSONObject object = null;
						try {
							object = new JSONObject(response);
							// Only a reply whose error field is the string "true" produces a toast
							// with its msg. Any other reply is silent, and the countdown started
							// by the caller keeps running.
							if (object.getString("error").equals("true")) {
								Message message = new Message();
								message.arg1 = 2;
								message.obj = object.getString("msg");
								handler.sendMessage(message);
							}
						} catch (JSONException e) {
							e.printStackTrace();
							// A failed request or an unreadable reply is shown as a network error.
							Message message = new Message();
							message.arg1 = 2;
							message.obj = context.getString(R.string.network_error);
							handler.sendMessage(message);
						}
					}
				}).start();
			}
		}
	}

	public void commit() {
		// Builds the form for the registration call. The trimmed phone number is sent as both
		// phone and username, and the two password fields are passed as typed so the server sees
		// both.
		String url = app.getBaseUrl() + "/index.php?c=login&act=ajaxreg&datatype=json";
		Map<String, String> json = new HashMap<String, String>();
		json.put("regtype", "1");
		json.put("phone", phone.getText().toString().trim());
		json.put("username", phone.getText().toString().trim());
		json.put("phonecode", authcode.getText().toString().trim());
		json.put("password", code.getText().toString().trim());
		json.put("repassword", surecode.getText().toString().trim());
		// The result arrives through the callback. Failures are shown as a toast using the
		// application context.
		new LoginManager().register(url, json, new LoginManager.ICallBack() {

			@Override
			public void onSuccess() {
				// Saves islogin=true in the login preferences and syncs cookies for the
				// user-center URL before loading it, then finishes this screen.
				SharedPreferences sPreferences = getSharedPreferences("login",
						0);
				sPreferences.edit().putString("islogin", "true").commit();
				app.synCookies(context, webLink);
				webView.loadUrl(webLink);
				finish();
			}

			@Override
			public void onFailed(String msg) {
				Toast.makeText(MyApp.context, msg, Toast.LENGTH_SHORT)
						.show();
			}
		});
		Log.e("register-----url", url);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// 关闭按钮
		case R.id.closebtn:
			Intent closeIntent = new Intent(context, LoginActivity.class);
			startActivity(closeIntent);
			finish();
			break;
		case R.id.commit:
			// The checks run in this order: code present, countdown not expired, password present,
			// password format, confirmation present, confirmation equal. The first check that
			// fails shows its toast, and commit runs only when all of them pass.
			if (authcode.getText().toString().trim().equals("")
					|| authcode.getText().toString() == null) {
				Toast.makeText(context, "请输入验证码", Toast.LENGTH_SHORT).show();
			} else {
				// After the countdown ends, commit is refused until a new code is requested, since
				// only a request sets this flag back to true.
				if (!isPlaying) {
					Toast.makeText(context, "验证码失效", Toast.LENGTH_SHORT)
							.show();
					break;
				}
				if (code.getText().toString().trim().equals("")
						|| code.getText().toString() == null) {
					Toast.makeText(context, "请输入密码", Toast.LENGTH_SHORT).show();
				} else {
					// Allows 6 to 16 letters or digits, but not all digits and not all letters.
					// For example, abc123 passes, while 123456, abcdef and ab12 (too short) fail.
					String regex = "^(?![0-9]+$)(?![a-zA-Z]+$)[0-9A-Za-z]{6,16}$";
					Pattern p = Pattern.compile(regex);
					Matcher ms = p.matcher(code.getText().toString().trim());
					if (!ms.find()) {
						Toast.makeText(context, "密码有误", Toast.LENGTH_SHORT)
								.show();
					} else {
						if (surecode.getText().toString().trim().equals("")
								|| surecode.getText().toString() == null) {
							Toast.makeText(context, "请输入确认密码",
									Toast.LENGTH_SHORT).show();
						} else {
							if (!code.getText().toString().trim()
									.equals(surecode.getText().toString().trim())) {
								Toast.makeText(context, "两次输入的密码不一致",
										Toast.LENGTH_SHORT).show();
							} else {
								commit();
							}
						}
					}
				}
			}
			break;
		// 获取验证码
		case R.id.get_autocode:
			getAuthCode(phone.getText().toString().trim());
			// Requesting a code marks it as live again and starts a new countdown. The button is
			// disabled here and enabled again only by the final tick.
			isPlaying = true;
			// 启动倒计时
			Message message = new Message();
			message.arg1 = 1;
			handler.sendMessage(message);
			get_autocode.setClickable(false);
			break;
		// 跳转登录页面
		case R.id.login:
			Intent intent = new Intent(context, LoginActivity.class);
			startActivity(intent);
			finish();
			break;
		// 下一步
		case R.id.next:
			// Both failure branches break out of the switch, so the code request below runs only
			// for a valid number.
			String value = phone.getText().toString().trim();
			if (value.equals("") || value == null) {
				Toast.makeText(context, "手机号码为空", Toast.LENGTH_SHORT).show();
				break;
			} else {
				Pattern p = Pattern.compile("^((1[0-9][0-9]))\\d{8}$");
				Matcher ms = p.matcher(value);
				if (!ms.find()) {
					Toast.makeText(context, "手机号码有误", Toast.LENGTH_SHORT).show();
					break;
				} else {
					// 切换到验证码输入
					ll_group1.setVisibility(View.GONE);
					ll_group2.setVisibility(View.VISIBLE);
					next.setVisibility(View.GONE);
					commit.setVisibility(View.VISIBLE);

					notify.setText("验证码短信已发送至" + phone.getText().toString());
				}
			}
			// The same request-and-countdown sequence as the code button, so the first code is
			// sent as soon as the second step appears.
			getAuthCode(phone.getText().toString().trim());
			isPlaying = true;
			Message nextMessage = new Message();
			nextMessage.arg1 = 1;
			handler.sendMessage(nextMessage);
			get_autocode.setClickable(false);
			break;
		default:
			break;
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// When the shared exit flag is set, this screen closes itself whenever it becomes visible.
		// onRestart applies the same check on return from the back stack.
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

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Drops the pending countdown tick so the chain ends with the screen.
		handler.removeCallbacksAndMessages(null);
	}
}
