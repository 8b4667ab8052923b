package com.torvilia.unityplugin;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.app.Activity;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SystemUtilsOperationTest {
	private Activity activity;

	@Before
	public void startAsUnityDoes() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		UnityPlayer.currentActivity = activity;
		SystemUtilsOperation.init();
	}

	@Test
	public void initSetsTheStatics() {
		assertSame(activity, SystemUtilsOperation._activityUnity);
		assertSame(activity.getApplicationContext(), SystemUtilsOperation._contextUnity);
		assertNotNull(SystemUtilsOperation._assetManager);
		assertNotNull(SystemUtilsOperation._phoneNetworkState);
		assertNotNull(SystemUtilsOperation._soundEffectPlayer);
	}
}
