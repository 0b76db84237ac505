/*
 * Runs a two-step password reset by phone: the first step validates the number and asks the server
 * for a verification code, and the second collects the code and a new password and submits them.
 * Network calls run on worker threads and report back only through Message objects sent to the
 * handler, which updates the views on the main thread. The same handler drives a one-second
 * countdown that re-posts itself. The fields limitTime, isPlaying and the clickable state of
 * get_autocode are shared between the click handlers and that countdown.
 */
package com.example.ntmgy;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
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
import android.widget.Toast;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import myapp.MyApp;

import org.json.JSONException;
import org.json.JSONObject;

import utils.ActivityManager;
import utils.ExitHelper;
import utils.HttpUtils;
import utils.SystemStatusManager;

@SuppressLint({ "SetJavaScriptEnabled", "HandlerLeak" })
public class FogitActivity extends Activity implements View.OnClickListener {
	private Context context;
	private ImageView close;
	private TextView title;
	private TextView notify;
	private TextView get_autocode;
	private EditText phone;
	private EditText authcode;
	private TextView commit;
	private EditText code;
	private EditText surecode;
	private TextView next;
	private TextView login;
	private LinearLayout ll_group1;
	private LinearLayout ll_group2;
	private Handler handler;
	private MyApp app;
	// Seconds left in the code countdown. Each tick shows the value and then subtracts one. It
	// returns to 120 when the countdown ends or when the next button requests a new code.
	private int limitTime = 120;
	private boolean checkresum;
	// True while the sent code is treated as usable; the commit click refuses to submit once the
	// countdown has run out and set this to false.
	private boolean isPlaying = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fogit);

		context = this;
		app = (MyApp) context.getApplicationContext();
		ActivityManager.addActivity(this);
		// 设置沉浸式状态栏
		setTranslucentStatus();

		// 初始化控件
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
		// 点击事件监听
		close.setOnClickListener(this);
		next.setOnClickListener(this);
		get_autocode.setOnClickListener(this);
		commit.setOnClickListener(this);
		login.setOnClickListener(this);
		// Each watcher only swaps a button's background between line_next and line_next2,
		// depending on whether the field holds non-blank text; it does not enable or disable the
		// button, so the click handlers still do their own checks.
		TextWatcher watcher = new TextWatcher() {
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
		phone.addTextChangedListener(watcher);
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
		// 初始化Handler
		setHandler();
	}

	// 设置沉浸式状态栏
	private void setTranslucentStatus() {
		// FLAG_TRANSLUCENT_STATUS exists only from API 19, so older devices skip it while the tint
		// manager below is still set up.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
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

	private void setHandler() {
		// The no-argument Handler binds to the looper of the thread that creates it, and
		// setHandler runs from onCreate on the main thread. So every branch below runs there and
		// may touch views, even when the message was sent from a worker thread. Branches are
		// selected by arg1.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.arg1) {
				// Countdown tick: the label shows the current value before the decrement, then the
				// next tick is posted one second later. Starting from 120 the label shows 120,
				// 119, ... 1; after showing 1 the value becomes 0, so the chain stops after 120
				// ticks, re-enables the button, restores 120 and marks the code as expired.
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
				// Shows either the server's msg text or the network error string sent by the
				// worker threads.
				case 2:
					Toast.makeText(context, msg.obj.toString(), Toast.LENGTH_SHORT).show();
					break;
				// Switches from the phone step to the password step; the code request sends this
				// only when the server did not report an error.
				case 3:
					ll_group1.setVisibility(View.GONE);
					ll_group2.setVisibility(View.VISIBLE);
					next.setVisibility(View.GONE);
					commit.setVisibility(View.VISIBLE);
					break;

				case 4:
					title.setText(msg.obj.toString());
					break;
				// Reached after the reset request succeeds; finishing closes this screen.
				case 5:
					Toast.makeText(context, "修改成功", Toast.LENGTH_SHORT).show();
					finish();
					break;
				}
			}
		};
	}

	// Validates the number locally, then requests a code on a background thread, because network
	// I/O is not allowed on the main thread. Results come back only through the handler. An empty
	// number or a failed pattern shows a toast and sends nothing.
	private void getAuthCode(String phone) {
		if (phone == null || phone.equals("")) {
			Toast.makeText(context, "手机号码为空", Toast.LENGTH_SHORT).show();
		} else {
			// Accepts exactly eleven digits starting with 1, anchored at both ends: 13812345678
			// matches, while 1381234567 (ten digits) and 23812345678 do not.
			Pattern p = Pattern.compile("^((1[0-9][0-9]))\\d{8}$");
			Matcher ms = p.matcher(phone);
			if (!ms.find()) {
				Toast.makeText(context, "手机号码有误", Toast.LENGTH_SHORT).show();
				return;
			} else {
				final String url = (app.getBaseUrl() + "/index.php?c=login&act=forgetpwdsend&phone=")
						+ phone + "&datatype=json";
				Log.e("getauthcode", url);
				new Thread(new Runnable() {
					public void run() {
						Message message = new Message();
						String result = HttpUtils.doGet(url);
						Log.i(">>>>>>>>>>>>>>>>>>", result);
						try {
							JSONObject jsonObject = new JSONObject(result);
							// The server reports failure as the string "true" in the error field.
							// getString throws JSONException when the field is missing, which
							// lands in the catch and shows the network error text.
							if (jsonObject.getString("error").equals("true")) {
								message.arg1 = 2;
								message.obj = jsonObject.getString("msg");
								handler.sendMessage(message);
								return;
							} else {
								// 下一步视图展示
								message.arg1 = 3;
								message.obj = jsonObject.getString("msg");
								handler.sendMessage(message);
							}
						} catch (JSONException e) {
							e.printStackTrace();
							message.arg1 = 2;
							message.obj = context.getString(R.string.network_error);
							handler.sendMessage(message);
						}
					}
				}).start();

			}
		}

	}

	// Sends phone, code and both passwords as query parameters of one GET on a worker thread.
	// onClick calls this only after all local checks pass. Success (arg1 5) toasts and closes the
	// screen, while any other outcome toasts a message and stays.
	public void commit() {
		String url = app.getBaseUrl() + "/index.php?c=login&act=forgetpwd&"
				+ "datatype=json" + "&regtype=1" + "&phone="
				+ phone.getText().toString().trim() + "&phonecode="
				+ authcode.getText().toString().trim() + "&password="
				+ code.getText().toString().trim() + "&repassword="
				+ surecode.getText().toString().trim();
		// 不记录验证码和密码
		Log.e("register-----url", url.substring(0, url.indexOf("&phonecode=")));
		new Thread(new Runnable() {

			@Override
			public void run() {
				String result = HttpUtils.doGet(url);
				Log.e("register-----result", result);
				Message message = new Message();
				try {
					JSONObject jsonObject = new JSONObject(result);
					// Same reply convention as the code request: error "true" keeps the screen
					// open and shows the server's msg, anything else counts as success.
					if (jsonObject.getString("error").equals("true")) {
						message.arg1 = 2;
						message.obj = jsonObject.getString("msg");
						handler.sendMessage(message);
					} else {
						message.arg1 = 5;
						message.obj = jsonObject.getString("msg");
						handler.sendMessage(message);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					message.arg1 = 2;
					message.obj = context.getString(R.string.network_error);
					handler.sendMessage(message);
				}
			}
		}).start();
	}

	@Override
	public void onClick(View v) {
		Intent intent;
		switch (v.getId()) {
		// Closing and the login link behave the same way: open LoginActivity and finish this
		// screen.
		case R.id.closebtn:
			Intent backIntent = new Intent(context, LoginActivity.class);
			startActivity(backIntent);
			finish();
			break;
		case R.id.login:
			intent = new Intent(context, LoginActivity.class);
			startActivity(intent);
			finish();
			break;
		// The countdown is started here whatever getAuthCode decided, and the button stays
		// unclickable until the last tick makes it clickable again. The request itself is
		// asynchronous, so the countdown begins before the server replies.
		case R.id.get_autocode:
			getAuthCode(phone.getText().toString().trim());
			isPlaying = true;
			Message message = new Message();
			message.arg1 = 1;
			handler.sendMessage(message);
			get_autocode.setClickable(false);
			break;
		// First step: the number is checked here as well as inside getAuthCode, so the notice text
		// and the countdown only start for a well-formed number.
		case R.id.next:
			String value = phone.getText().toString().trim();
			if (value == null || value.equals("")) {
				Toast.makeText(context, "手机号码为空", Toast.LENGTH_SHORT).show();
			} else {
				Pattern p = Pattern.compile("^((1[0-9][0-9]))\\d{8}$");
				Matcher ms = p.matcher(value);

				if (!ms.find()) {
					Toast.makeText(context, "手机号码有误", Toast.LENGTH_SHORT).show();
				} else {
					getAuthCode(phone.getText().toString().trim());
					notify.setText("验证码短信已发送至"
							+ phone.getText().toString());
					isPlaying = true;
					// limitTime is reset either way, so a running chain restarts from 120. A first
					// tick is posted only when the button is still clickable, meaning no chain is
					// pending; a second chain would subtract two seconds per second.
					limitTime = 120;// 新验证码重新计时
					if (get_autocode.isClickable()) {// 倒计时未在进行时才启动
						Message message1 = new Message();
						message1.arg1 = 1;
						handler.sendMessage(message1);
					}
					get_autocode.setClickable(false);
				}
			}
			break;
		// Checks run in this order, each stopping at the first failure with a toast: code entered,
		// countdown not expired, password entered, password format, confirmation entered, both
		// passwords equal; only then is commit called.
		case R.id.commit:
			// 需要对输入的信息做判断
			if (authcode.getText().toString().trim().equals("")
					|| authcode.getText().toString() == null) {
				Toast.makeText(context, "请输入验证码", Toast.LENGTH_SHORT).show();
			} else {
				if (!isPlaying) {
					Toast.makeText(context, "验证码失效", Toast.LENGTH_SHORT).show();
					return;
				}
				if (code.getText().toString().trim().equals("")
						|| code.getText().toString() == null) {
					Toast.makeText(context, "请输入密码", Toast.LENGTH_SHORT).show();
					return;
				} else {
					// Allows 6 to 16 ASCII letters or digits, and the two lookaheads reject
					// strings made only of digits or only of letters. For example, abc123 passes,
					// 123456 and abcdef fail, and abc12 fails for having five characters.
					String regex = "^(?![0-9]+$)(?![a-zA-Z]+$)[0-9A-Za-z]{6,16}$";
					Pattern p = Pattern.compile(regex);
					Matcher ms = p.matcher(code.getText().toString().trim());

					if (!ms.find()) {
						Toast.makeText(context, "密码有误", Toast.LENGTH_SHORT).show();
						return;
					}
					if (surecode.getText().toString().trim().equals("")
							|| surecode.getText().toString() == null) {
						Toast.makeText(context, "请输入确认密码", Toast.LENGTH_SHORT).show();
						return;
					} else if (!code.getText().toString().trim()
							.equals(surecode.getText().toString().trim())) {
						Toast.makeText(context, "两次输入的密码不一致", Toast.LENGTH_SHORT).show();
						return;
					} else {
						commit();
					}
				}
			}
		}

	}

	@Override
	protected void onStart() {
		super.onStart();
		// ExitHelper.exit is a static flag checked on every start and restart; when it is set,
		// this screen closes itself as soon as it becomes visible.
		if (ExitHelper.exit) {
			finish();
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (ExitHelper.exit) {
			finish();
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Drops the pending delayed tick, so the countdown chain ends with the activity instead of
		// firing on a destroyed screen.
		handler.removeCallbacksAndMessages(null);// 停止倒计时
	}
}
