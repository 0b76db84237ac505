/*
 * Runs the app from StartActivity with permissions allowed and follows it screen by screen. For
 * each screen it prints the activity's name and, for a WebView under R.id.web or R.id.webView, the
 * last URL that view loaded.
 */
package com.example.ntmgy;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The start command (see README): runs the app against the stub shop server and prints each screen it reaches. */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void run() throws Exception {
		AppDriver driver = new AppDriver();
		System.out.println("shop server: " + driver.server.baseUrl());
		driver.launch();
		System.out.println("screen: StartActivity (permissions allowed)");
		driver.answerPermissions(true);
		// Each started intent is built as a real activity, which may start the next one; the walk
		// ends when no screen arrives within 10000 ms.
		for (Intent next = driver.nextScreen(10000); next != null; next = driver.nextScreen(10000)) {
			Activity screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
					.asSubclass(Activity.class), next).setup().get();
			System.out.println("screen: " + screen.getClass().getSimpleName());
			for (int id : new int[] { R.id.web, R.id.webView }) {
				if (screen.findViewById(id) instanceof WebView) {
					System.out.println("  web page: " + shadowOf((WebView) screen.findViewById(id)).getLastLoadedUrl());
				}
			}
		}
		driver.close();
	}
}
