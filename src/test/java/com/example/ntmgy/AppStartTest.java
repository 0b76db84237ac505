/*
 * Robolectric tests of app start-up: that MyApp runs as the application, initialises the image
 * loader and switches WebView debugging off, and that the launcher intent opens StartActivity with
 * its splash views in their first state.
 */
package com.example.ntmgy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import com.nostra13.universalimageloader.core.ImageLoader;

import myapp.MyApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	/** Records what the app asks of WebView debugging. */
	@Implements(WebView.class)
	public static class DebuggingWebView extends ShadowWebView {
		/**
		 * Stays null if the app never calls the method, so the assertion then fails instead of
		 * passing on a default.
		 */
		static Boolean debugging;
		@Implementation
		public static void setWebContentsDebuggingEnabled(boolean enabled) {
			debugging = enabled;
		}
	}

	@Test
	@Config(shadows = DebuggingWebView.class)
	public void aReleaseBuildKeepsItsWebViewsClosedToDebuggers() {
		assertEquals(Boolean.FALSE, DebuggingWebView.debugging); // the test app is not debuggable
	}

	@Test
	public void launcherIntentOpensStartActivityWithItsViews() {
		Application app = RuntimeEnvironment.getApplication();
		assertTrue(app instanceof MyApp);
		assertTrue(ImageLoader.getInstance().isInited());
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertEquals(StartActivity.class.getName(), launch.getComponent().getClassName());
		StartActivity start = Robolectric.buildActivity(StartActivity.class, launch).setup().get();
		View startImage = start.findViewById(R.id.startimage);
		assertTrue(startImage.getVisibility() == View.VISIBLE);
		// The countdown bar starts hidden while the splash image shows.
		assertTrue(start.findViewById(R.id.ll_backtime).getVisibility() == View.GONE);
		assertNotNull(start.findViewById(R.id.tv_backNum));
		assertNotNull(start.findViewById(R.id.startimage2));
	}
}
