package com.torvilia.unityplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class SystemUtilsOperationTest {
	private static final ComponentName OTHER_APP = new ComponentName("com.other.game", "com.other.game.MainActivity");
	private Activity activity;
	private Application app;

	@Before
	public void startAsUnityDoes() {
		app = RuntimeEnvironment.getApplication();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		UnityPlayer.currentActivity = activity;
		SystemUtilsOperation.init();
	}

	private void installOtherApp() {
		ShadowPackageManager packages = shadowOf(app.getPackageManager());
		packages.addActivityIfNotPresent(OTHER_APP);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		packages.addIntentFilterForActivity(OTHER_APP, launcher);
	}

	@Test
	public void initSetsTheStatics() {
		assertSame(activity, SystemUtilsOperation._activityUnity);
		assertSame(activity.getApplicationContext(), SystemUtilsOperation._contextUnity);
		assertNotNull(SystemUtilsOperation._assetManager);
		assertNotNull(SystemUtilsOperation._phoneNetworkState);
		assertNotNull(SystemUtilsOperation._soundEffectPlayer);
	}

	@Test
	public void goToOtherAppStartsItWhenInstalledElseTheDownloadPage() {
		SystemUtilsOperation.GoToOtherApp("com.other.game", "https://download.example/game");
		Intent download = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, download.getAction());
		assertEquals("https://download.example/game", download.getDataString());

		installOtherApp();
		SystemUtilsOperation.GoToOtherApp("com.other.game", "https://download.example/game");
		assertEquals(OTHER_APP, shadowOf(app).getNextStartedActivity().getComponent());
	}
}
