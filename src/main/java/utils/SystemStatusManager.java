/*
 * Adds a hidden, full-width View with the status bar's height to the top of an activity's decor
 * view. Callers then show it and give it a background so that a translucent status bar looks
 * tinted. Each construction adds one more view to the decor view.
 */
package utils;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * 沉浸式状态栏：在窗口顶部放一个和状态栏一样高的View，用来给透明状态栏着色
 */
public class SystemStatusManager {

	private View statusBarTintView;

	public SystemStatusManager(Activity activity) {
		ViewGroup decorView = (ViewGroup) activity.getWindow().getDecorView();
		statusBarTintView = new View(activity);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT, getStatusBarHeight(activity));
		params.gravity = Gravity.TOP;
		statusBarTintView.setLayoutParams(params);
		// Starts hidden, so nothing shows until setStatusBarTintEnabled(true) is called.
		statusBarTintView.setVisibility(View.GONE);
		decorView.addView(statusBarTintView);
	}

	/** 是否显示状态栏背景 */
	public void setStatusBarTintEnabled(boolean enabled) {
		statusBarTintView.setVisibility(enabled ? View.VISIBLE : View.GONE);
	}

	/** 状态栏背景资源，0为无背景 */
	public void setStatusBarTintResource(int res) {
		if (res == 0) {
			statusBarTintView.setBackgroundColor(Color.TRANSPARENT);
		} else {
			statusBarTintView.setBackgroundResource(res);
		}
	}

	private static int getStatusBarHeight(Activity activity) {
		// getIdentifier returns 0 when the platform has no such dimension, which gives a height of
		// 0.
		int resId = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
		if (resId > 0) {
			return activity.getResources().getDimensionPixelSize(resId);
		}
		return 0;
	}
}
