/*
 * Checks that GameAudioManager records, plays, deletes and clears files in a voice folder under
 * the app's files, and how it asks for the microphone. Each test builds a fresh manager and points
 * it at that folder with init(), after the plug-in's own init().
 */
package com.torvilia.unityplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.media.MediaPlayer;

import com.unity3d.player.UnityPlayer;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class GameAudioManagerTest {
	private Activity activity;
	private GameAudioManager audio;
	private File dir;

	@Before
	public void startAsUnityDoes() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		UnityPlayer.currentActivity = activity;
		SystemUtilsOperation.init();
		dir = new File(activity.getFilesDir(), "voice");
		audio = new GameAudioManager();
		audio.init(dir.getAbsolutePath());
	}

	@Test
	public void recordsPlaysAndDeletesWhenTheMicrophoneIsGranted() throws Exception {
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
		assertTrue(audio.startRecord("hello.amr"));
		audio.stopRecord();
		File recording = new File(dir, "hello.amr");
		// createNewFile returning true shows that recording left no file at that path, so the test
		// makes one for the steps that follow.
		assertTrue(recording.createNewFile());

		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		audio.playAudio("hello.amr");
		// The first player in _listMediaPlayer is the one just started, and its source must be the
		// name resolved against the folder given to init().
		MediaPlayer player = audio._listMediaPlayer.get(0);
		assertTrue(player.isPlaying());
		assertEquals(DataSource.toDataSource(recording.getAbsolutePath()), shadowOf(player).getDataSource());

		audio.deleteAudio("hello.amr");
		assertFalse(recording.exists());

		for (String name : new String[] {"a.amr", "b.amr", "c.amr"}) {
			audio.addAudioName(name);
			assertTrue(new File(dir, name).createNewFile());
		}
		// clear() is expected to remove every file added by name, which leaves the folder empty.
		audio.clear();
		assertEquals(0, dir.list().length);
	}

	@Test
	public void asksForTheMicrophoneWhenItIsNotGranted() throws Exception {
		// Without the grant, startRecord returns false and requests RECORD_AUDIO.
		assertFalse(audio.startRecord("hello.amr"));
		assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
		shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, true);
		// While a rationale would be shown, no dialog is raised.
		assertFalse(audio.startRecord("hello.amr"));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		// Refused for good: no rationale after a request, so only the settings can grant it.
		shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, false);
		assertFalse(audio.startRecord("hello.amr"));
		assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
	}
}
