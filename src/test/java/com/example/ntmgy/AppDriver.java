package com.example.ntmgy;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.example.ntmgy.wxapi.Constants;
import com.yanzhenjie.permission.PermissionActivity;

import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import myapp.MyApp;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import shopserver.ShopServer;

/** Plays Android's and the user's part: starts the stub shop server (also WeChat's token service), launches, answers permissions, runs the looper. */
public class AppDriver {

	public final MyApp app = (MyApp) RuntimeEnvironment.getApplication();
	public final ShopServer server;

	public AppDriver() throws Exception {
		server = new ShopServer(0);
		server.start();
		app.setBaseUrl(server.baseUrl());
		Constants.API_URL = server.baseUrl(); // WeChat's token address: the stub server stands in for it
	}

	public StartActivity launch() {
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		return Robolectric.buildActivity(StartActivity.class, launch).setup().get();
	}

	/** Answers the permission screen that AndPermission opened, as a user tapping allow or deny. */
	public void answerPermissions(boolean allow) {
		Intent request = shadowOf(app).getNextStartedActivity();
		String[] permissions = request.getStringArrayExtra("KEY_INPUT_PERMISSIONS");
		int[] results = new int[permissions.length];
		Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
		if (allow) {
			shadowOf(app).grantPermissions(permissions);
		}
		PermissionActivity screen = Robolectric.buildActivity(PermissionActivity.class, request).setup().get();
		shadowOf(app).getNextStartedActivity(); // the system's permission dialog
		screen.onRequestPermissionsResult(1, permissions, results);
	}

	/** Runs the main looper in small steps, giving the network threads real time, until the condition holds. */
	public boolean runUntil(BooleanSupplier condition, long maxMillis) {
		for (long t = 0; t < maxMillis; t += 50) {
			if (condition.getAsBoolean()) {
				return true;
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
		return condition.getAsBoolean();
	}

	/** The next screen the app opens within maxMillis, or null. */
	public Intent nextScreen(long maxMillis) {
		return nextScreen(maxMillis, () -> {
		});
	}

	/** The same, calling watch at each step, e.g. to record what a view shows on the way. */
	public Intent nextScreen(long maxMillis, Runnable watch) {
		Intent[] next = new Intent[1];
		runUntil(() -> {
			watch.run();
			return (next[0] = shadowOf(app).getNextStartedActivity()) != null;
		}, maxMillis);
		return next[0];
	}

	public void close() {
		server.stop();
	}
}
