/*
 * Keeps a static list of registered screens so that an exit can finish them all together.
 */
package utils;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * 保存打开过的页面，退出时一起关闭
 */
public class ActivityManager {

	private static List<Activity> activityList = new ArrayList<Activity>();

	public static void addActivity(Activity activity) {
		activityList.add(activity);
	}

	/**
	 * 关闭所有保存的页面并清空列表
	 */
	public static void removeAllActivity() {
		for (Activity activity : activityList) {
			// Screens that are already finishing are skipped. The list is cleared afterwards so
			// that the next round starts empty.
			if (!activity.isFinishing()) {
				activity.finish();
			}
		}
		activityList.clear();
	}
}
