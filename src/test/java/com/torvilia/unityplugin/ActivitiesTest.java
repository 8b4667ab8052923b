/*
 * Drives the plug-in's web-view and video activities the way Unity would. Each test calls a
 * SystemUtilsOperation entry point, builds the activity from the intent that call started, works
 * its views, and then checks that the activity finishes and what the last message logged under the
 * UnitySendMessage tag says. The video tests make every clip 1000 ms long, so idling the main
 * looper decides when playback ends.
 */
package com.torvilia.unityplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.webkit.WebView;

import com.unity3d.player.UnityPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ActivitiesTest {
	@Before
	public void startAsUnityDoes() {
		// The activity has to be in place before init(), because init() takes its activity and
		// context from UnityPlayer.currentActivity.
		UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
		SystemUtilsOperation.init();
	}

	private static Intent nextStarted() {
		// Returns and removes the oldest activity intent started through the application, so each
		// call sees the next start in order.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	private static String lastUnityMessage() {
		List<ShadowLog.LogItem> items = ShadowLog.getLogsForTag("UnitySendMessage");
		// An empty string means no message yet, so callers can compare without a null check.
		return items.isEmpty() ? "" : items.get(items.size() - 1).msg;
	}

	private static View view(Activity activity, String name) {
		return activity.findViewById(SystemUtilsOperation.getResId(name, "id"));
	}

	@Test
	public void webViewLoadsTheUrlShowsTheToolBarAndBackClosesIt() {
		// The second argument decides whether the tool bar shows, and the third names the game
		// object that the later message is addressed to, as Web.onWebViewActivityDestroyed(...)
		// below shows.
		SystemUtilsOperation.openWebView("https://page.example/", true, "Web");
		ActivityController<MyWebViewActivity> controller = Robolectric.buildActivity(MyWebViewActivity.class, nextStarted()).setup();
		MyWebViewActivity web = controller.get();
		assertEquals(View.VISIBLE, view(web, "toolBar").getVisibility());
		WebView webView = (WebView) view(web, "webView");
		assertEquals("https://page.example/", shadowOf(webView).getLastLoadedUrl());
		// The back button only finishes the activity, and the message to Unity is expected on
		// destroy, so destroy() must run before that message is checked.
		view(web, "webViewback").performClick();
		assertTrue(web.isFinishing());
		controller.destroy();
		assertEquals("Web.onWebViewActivityDestroyed(https://page.example/)", lastUnityMessage());
		// The page may finish loading after the activity is gone.
		shadowOf(webView).getWebViewClient().onPageFinished(webView, "https://page.example/");
	}

	@Test
	public void webViewHidesTheToolBarWhenAskedAndClosesOnAnEmptyUrl() {
		SystemUtilsOperation.openWebView("https://page.example/", false, "Web");
		MyWebViewActivity web = Robolectric.buildActivity(MyWebViewActivity.class, nextStarted()).setup().get();
		assertEquals(View.GONE, view(web, "toolBar").getVisibility());

		// An empty URL makes the activity finish already during setup and show a toast starting
		// with Error 101.
		SystemUtilsOperation.openWebView("", true, "Web");
		assertTrue(Robolectric.buildActivity(MyWebViewActivity.class, nextStarted()).setup().get().isFinishing());
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error 101"));
	}

	@Test
	public void videoPlaysEachClipInTurnThenClosesAndTellsUnity() throws Exception {
		List<DataSource> played = new ArrayList<>();
		// A file descriptor has no value to compare, so each asset descriptor is keyed by its
		// start offset and the two clips count as different sources.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset at " + offset);
		// Records every source handed to a player and reports each one as 1000 ms long.
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			played.add(source);
			return new ShadowMediaPlayer.MediaInfo(1000, 0);
		});
		// With the name clip.mp4 and the count 2, the expected sources are the assets clip_1.mp4
		// and clip_2.mp4, in that order.
		SystemUtilsOperation.startPlayVideo("clip.mp4", 2, 1136, 640, 1136, 640, 1, "Video");
		ActivityController<MyVideoActivity> controller = Robolectric.buildActivity(MyVideoActivity.class, nextStarted()).setup();
		MyVideoActivity video = controller.get();
		createSurface(video);
		// Two clips of 1000 ms end after 2000 ms, so 3 s leaves room for both clips and for the
		// close that follows.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		AssetFileDescriptor clip1 = video.getAssets().openFd("clip_1.mp4");
		AssetFileDescriptor clip2 = video.getAssets().openFd("clip_2.mp4");
		assertEquals(Arrays.asList(DataSource.toDataSource(clip1.getFileDescriptor(), clip1.getStartOffset(), clip1.getLength()),
			DataSource.toDataSource(clip2.getFileDescriptor(), clip2.getStartOffset(), clip2.getLength())), played);
		assertTrue(video.isFinishing());
		controller.destroy();
		assertEquals("Video.onPlayVideoActivityDestroyed(clip.mp4)", lastUnityMessage());
	}

	/**
	 * Robolectric's fake surface holder does not report a surface by itself, so every registered
	 * callback is told that one was created.
	 */
	private static void createSurface(MyVideoActivity video) {
		SurfaceView surface = (SurfaceView) view(video, "wd_surfaceViewForVideo");
		for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
			callback.surfaceCreated(surface.getHolder());
		}
	}

	@Test
	public void videoResumesWherePaused() {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		// As on a device, a call in the wrong state throws.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT));
		SystemUtilsOperation.startPlayVideo("clip_1.mp4", 1, 1136, 640, 1136, 640, 1, "Video");
		ActivityController<MyVideoActivity> controller = Robolectric.buildActivity(MyVideoActivity.class, nextStarted()).setup();
		createSurface(controller.get());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
		// Pauses at 400 ms into the 1000 ms clip. Resuming from there leaves 600 ms, so the clip
		// ends 1000 ms after the start: not yet at 700 ms, but before 1100 ms. A restart from zero
		// would end at 1400 ms and fail the last assertion.
		controller.pause().resume();
		createSurface(controller.get());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		assertFalse(controller.get().isFinishing());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
		assertTrue(controller.get().isFinishing());
	}

	@Test
	public void videoSkipButtonClosesItAndAnEmptyNameIsError101() {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		SystemUtilsOperation.startPlayVideo("clip_1.mp4", 1, 1136, 640, 1136, 640, 1, "Video");
		MyVideoActivity video = Robolectric.buildActivity(MyVideoActivity.class, nextStarted()).setup().get();
		view(video, "wd_videoJump").performClick();
		assertTrue(video.isFinishing());

		SystemUtilsOperation.startPlayVideo("", 1, 1136, 640, 1136, 640, 1, "Video");
		// Only create() runs here, because an empty name is expected to finish the activity at
		// that point.
		assertTrue(Robolectric.buildActivity(MyVideoActivity.class, nextStarted()).create().get().isFinishing());
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error 101"));
	}
}
