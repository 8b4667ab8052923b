/*
 * Checks SystemUtilsOperation's static entry points as Unity calls them. Each test sets
 * UnityPlayer.currentActivity and runs init(), then drives one feature through Robolectric's
 * shadows of the package manager, clipboard, battery broadcast, connectivity, telephony and sound
 * pool. installOtherApp makes a second app launchable, so tests can compare the not-installed case
 * with the installed one. Results are read from return values and from the intents and toasts the
 * calls leave behind.
 */
package com.torvilia.unityplugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.telephony.CellSignalStrengthCdma;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthNr;
import android.telephony.CellSignalStrengthTdscdma;
import android.telephony.CellSignalStrengthWcdma;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class SystemUtilsOperationTest {
	/**
	 * This app exists for the package manager only after installOtherApp runs.
	 */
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
		// Gives the activity only a MAIN action with the LAUNCHER category, so a lookup for
		// CATEGORY_HOME finds nothing.
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		packages.addIntentFilterForActivity(OTHER_APP, launcher);
	}

	@Test
	public void initSetsTheStatics() {
		// init() keeps the activity itself, but keeps the application context as its context.
		assertSame(activity, SystemUtilsOperation._activityUnity);
		assertSame(activity.getApplicationContext(), SystemUtilsOperation._contextUnity);
		assertNotNull(SystemUtilsOperation._assetManager);
		assertNotNull(SystemUtilsOperation._phoneNetworkState);
		assertNotNull(SystemUtilsOperation._soundEffectPlayer);
	}

	@Test
	public void goToOtherAppStartsItWhenInstalledElseTheDownloadPage() {
		// The app is not installed yet, so the download URL opens with ACTION_VIEW.
		SystemUtilsOperation.GoToOtherApp("com.other.game", "https://download.example/game");
		Intent download = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, download.getAction());
		assertEquals("https://download.example/game", download.getDataString());

		installOtherApp();
		SystemUtilsOperation.GoToOtherApp("com.other.game", "https://download.example/game");
		assertEquals(OTHER_APP, shadowOf(app).getNextStartedActivity().getComponent());
	}

	@Test
	public void clipboardReadsBackTheCopiedTextAndLogIsEmpty() {
		// An empty clipboard reads as an empty string, not null.
		assertEquals("", SystemUtilsOperation.getStringFromClipboard());
		SystemUtilsOperation.copyString2Clipboard("copied by Unity");
		assertEquals("copied by Unity", SystemUtilsOperation.getStringFromClipboard());
		assertEquals("", SystemUtilsOperation.getLog());
	}

	@Test
	public void assetsAndResourceIdsOfThePlugin() {
		// Returns the asset's exact bytes, trailing newline included. A missing asset gives null.
		assertArrayEquals("asset text\n".getBytes(StandardCharsets.UTF_8), SystemUtilsOperation.GetAssetBundle("hello.txt"));
		assertNull(SystemUtilsOperation.GetAssetBundle("no_such.bin"));
		assertNotEquals(0, SystemUtilsOperation.getResId("wd_playvideo", "layout"));
		assertNotEquals(0, SystemUtilsOperation.getResId("wd_videoJump", "id"));
		// getResId returns 0 for a name that has no resource.
		assertEquals(0, SystemUtilsOperation.getResId("no_such_layout", "layout"));
	}

	@Test
	public void openPackageStartsTheEntryActivityWithTheExtraOrGivesFalse() {
		// Returns false before the install. After it, the launcher activity starts with the text
		// under extraInfo, and CATEGORY_HOME matches no filter, so the last call is false again.
		assertFalse(SystemUtilsOperation.openPackage("com.other.game", Intent.CATEGORY_LAUNCHER, "from Unity"));
		installOtherApp();
		assertTrue(SystemUtilsOperation.openPackage("com.other.game", Intent.CATEGORY_LAUNCHER, "from Unity"));
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(OTHER_APP, started.getComponent());
		assertEquals("from Unity", started.getStringExtra("extraInfo"));
		assertFalse(SystemUtilsOperation.openPackage("com.other.game", Intent.CATEGORY_HOME, "from Unity"));
	}

	@Test
	public void installApkAsksTheInstallerOrToastsWhenMissing() throws Exception {
		File apk = new File(activity.getFilesDir(), "update.apk");
		// A missing APK starts nothing, and the toast names the path.
		SystemUtilsOperation.startInstallAPK(apk.getAbsolutePath());
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertTrue(ShadowToast.getTextOfLatestToast().contains(apk.getAbsolutePath()));

		assertTrue(apk.createNewFile());
		SystemUtilsOperation.startInstallAPK(apk.getAbsolutePath());
		Intent install = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		// Once the file exists, the install intent is ACTION_VIEW with the package-archive MIME
		// type and a URI whose path is the file.
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals(apk.getAbsolutePath(), install.getData().getPath());
	}

	@Test
	public void batteryLevelIsAFractionWhileRegistered() {
		// Before the receiver is registered, the level reads 0.
		assertEquals(0f, SystemUtilsOperation.getBatteryRemainingPower(), 0f);
		SystemUtilsOperation.registerBatteryChangeReceiver();
		// Level 40 on a scale of 50 gives 40 / 50 = 0.8.
		app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
			.putExtra(BatteryManager.EXTRA_LEVEL, 40).putExtra(BatteryManager.EXTRA_SCALE, 50));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0.8f, SystemUtilsOperation.getBatteryRemainingPower(), 0f);
		SystemUtilsOperation.unregisterBatteryChangeReceiver();
		// After unregistering, the level reads 0 again and the old value is not kept.
		assertEquals(0f, SystemUtilsOperation.getBatteryRemainingPower(), 0f);
	}

	@Test
	public void signalLevelsOfWifiAndLte() {
		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(ConnectivityManager.class);
		shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
			NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		WifiInfo wifi = ShadowWifiInfo.newInstance();
		shadowOf(wifi).setRssi(-60);
		shadowOf(app.getSystemService(WifiManager.class)).setConnectionInfo(wifi);
		// On Wi-Fi the level is WifiManager.calculateSignalLevel of the -60 dBm RSSI over 5
		// levels.
		assertEquals(WifiManager.calculateSignalLevel(-60, 5), SystemUtilsOperation.getWifiLevel(5));
		assertNotEquals(0, SystemUtilsOperation.getWifiLevel(5));

		shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
			NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
		// With a mobile network active, the Wi-Fi level is 0 whatever the RSSI.
		assertEquals(0, SystemUtilsOperation.getWifiLevel(5));

		// No SignalStrength has been set yet, so the LTE level is 0.
		assertEquals(0, SystemUtilsOperation.get4GLevel(5));
		// Only the LTE strength carries a reading, since the other technologies use default
		// objects. The 30 / 22 below truncates to level 1.
		CellSignalStrengthLte lte = new CellSignalStrengthLte(-60, -100, -10, 10, 5, 1);
		shadowOf(app.getSystemService(TelephonyManager.class)).setSignalStrength(new SignalStrength(new CellSignalStrengthCdma(),
			new CellSignalStrengthGsm(), new CellSignalStrengthWcdma(), new CellSignalStrengthTdscdma(), lte, new CellSignalStrengthNr()));
		// (-60 - LTE_MIN) / ((LTE_MAX - LTE_MIN) / (5 - 1)) = 30 / 22
		assertEquals(1, SystemUtilsOperation.get4GLevel(5));
	}

	@Test
	public void soundIsLoadedPlayedAtItsRateAndUnloaded() {
		String file = new File(activity.getFilesDir(), "click.ogg").getAbsolutePath();
		// loadSound returns the pool's id, which must be non-zero for a loaded file.
		int id = SystemUtilsOperation.loadSound(file);
		assertNotEquals(0, id);
		// The 1.5 rate must show up on the pool's recorded playback for that file path.
		SystemUtilsOperation.PlaySound(id, 1.5f);
		ShadowSoundPool pool = shadowOf(SystemUtilsOperation._soundEffectPlayer._soundPool);
		assertEquals(1.5f, pool.getPathPlaybacks(file).get(0).rate, 0f);
		SystemUtilsOperation.unloadSound(id);
	}
}
