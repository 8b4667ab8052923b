package com.torvilia.unityplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ActivitiesTest {
	@Before
	public void startAsUnityDoes() {
		UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
		SystemUtilsOperation.init();
	}

	private static Intent nextStarted() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	private static String lastUnityMessage() {
		java.util.List<ShadowLog.LogItem> items = ShadowLog.getLogsForTag(UnityPlayer.TAG);
		return items.isEmpty() ? "" : items.get(items.size() - 1).msg;
	}

	private static View view(Activity activity, String name) {
		return activity.findViewById(SystemUtilsOperation.getResId(name, "id"));
	}

	@Test
	public void webViewLoadsTheUrlShowsTheToolBarAndBackClosesIt() {
		SystemUtilsOperation.openWebView("https://page.example/", true, "Web");
		ActivityController<MyWebViewActivity> controller = Robolectric.buildActivity(MyWebViewActivity.class, nextStarted()).setup();
		MyWebViewActivity web = controller.get();
		assertEquals(View.VISIBLE, view(web, "toolBar").getVisibility());
		assertEquals("https://page.example/", shadowOf((WebView) view(web, "webView")).getLastLoadedUrl());
		view(web, "webViewback").performClick();
		assertTrue(web.isFinishing());
		controller.destroy();
		assertEquals("Web.onWebViewActivityDestroyed(https://page.example/)", lastUnityMessage());
	}

	@Test
	public void webViewHidesTheToolBarWhenAskedAndClosesOnAnEmptyUrl() {
		SystemUtilsOperation.openWebView("https://page.example/", false, "Web");
		MyWebViewActivity web = Robolectric.buildActivity(MyWebViewActivity.class, nextStarted()).setup().get();
		assertEquals(View.GONE, view(web, "toolBar").getVisibility());

		SystemUtilsOperation.openWebView("", true, "Web");
		assertTrue(Robolectric.buildActivity(MyWebViewActivity.class, nextStarted()).setup().get().isFinishing());
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error 101"));
	}
}
