// Example: does Unity's part and no more, under Robolectric (the Android host here).
// A host activity makes itself UnityPlayer.currentActivity and hands onActivityResult on to
// PhotoPicker.onPickedResult; then init() and a few calls, printing what comes back and what
// Unity receives. Run it with: mvn -q -Pexample test
package com.torvilia.unityplugin.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.torvilia.unityplugin.PhotoPicker;
import com.torvilia.unityplugin.SystemUtilsOperation;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
	/** Unity's player activity, as far as the plug-in sees it. */
	public static class HostActivity extends Activity {
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// Set before SystemUtilsOperation.init() runs, because init takes its activity from
			// this field.
			UnityPlayer.currentActivity = this;
		}

		@Override
		protected void onActivityResult(int requestCode, int resultCode, Intent data) {
			// Without this hand-on, a picked or cancelled photo never reaches PhotoPicker and
			// Unity gets no message.
			PhotoPicker.onPickedResult(requestCode, resultCode, data);
		}
	}

	@Test
	public void run() {
		// setup() runs onCreate, so currentActivity is already this host when init() is called.
		HostActivity host = Robolectric.buildActivity(HostActivity.class).setup().get();
		SystemUtilsOperation.init();

		SystemUtilsOperation.copyString2Clipboard("hello from Unity");
		System.out.println("getStringFromClipboard() -> " + SystemUtilsOperation.getStringFromClipboard());
		System.out.println("getResId(\"wd_playvideo\", \"layout\") -> " + SystemUtilsOperation.getResId("wd_playvideo", "layout"));

		// The album is asked for a picture; the user cancels, and the host hands the result on.
		SystemUtilsOperation.pickPhotoFromAlbum("png", false, 0, 0, "PhotoGo");
		Intent album = shadowOf(host).getNextStartedActivity();
		System.out.println("pickPhotoFromAlbum started " + album.getAction());
		// This delivers onActivityResult to the host, which passes it to PhotoPicker.
		shadowOf(host).receiveResult(album, Activity.RESULT_CANCELED, null);

		// Messages meant for Unity are logged under this tag.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UnitySendMessage")) {
			System.out.println("Unity received: " + item.msg);
		}
	}
}
