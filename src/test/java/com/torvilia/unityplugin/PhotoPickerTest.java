/*
 * Exercises PhotoPicker's album, camera and crop flows through a host activity that forwards its
 * results. Each pick starts an activity for result. The test answers it through the shadow
 * activity and reads the outcome from the last message logged for the Photo game object. A content
 * provider registered under the media authority answers the scan call with a content URI and
 * records the scanned path, so the test knows where the camera file lives.
 */
package com.torvilia.unityplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import com.unity3d.player.UnityPlayer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PhotoPickerTest {
	/** Unity's player activity hands its results on, as PhotoPicker asks of the host. */
	public static class HostActivity extends Activity {
		@Override
		protected void onActivityResult(int requestCode, int resultCode, Intent data) {
			// Every result that the shadow activity delivers reaches PhotoPicker through this
			// call.
			PhotoPicker.onPickedResult(requestCode, resultCode, data);
		}
	}

	/** The device's media provider: Android has it scan a camera's file:// output into a content URI. */
	public static class MediaProvider extends ContentProvider {
		static String scannedFile;
		@Override public boolean onCreate() { return true; }
		@Override public Bundle call(String method, String arg, Bundle extras) {
			// The argument is the camera file path, and it is kept so the test can write the photo
			// there before answering the camera.
			scannedFile = arg;
			Bundle scanned = new Bundle();
			scanned.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/1"));
			return scanned;
		}
		@Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String s, String[] a) { return 0; }
		@Override public int update(Uri uri, ContentValues values, String s, String[] a) { return 0; }
	}

	/**
	 * Four fixed bytes, written as the content of the camera and crop files.
	 */
	private static final byte[] PHOTO = {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xD9};
	private HostActivity host;
	private ShadowActivity shadowHost;

	@Before
	public void startAsUnityDoes() {
		host = Robolectric.buildActivity(HostActivity.class).setup().get();
		shadowHost = shadowOf(host);
		UnityPlayer.currentActivity = host;
		SystemUtilsOperation.init();
		Robolectric.setupContentProvider(MediaProvider.class, "media");
	}

	private static JSONObject lastUnityMessage(String method) throws Exception {
		List<ShadowLog.LogItem> items = ShadowLog.getLogsForTag("UnitySendMessage");
		String msg = items.get(items.size() - 1).msg;
		// Fails at once when the latest message is for another method, for example onFailure when
		// onSuccess was expected.
		assertTrue(msg, msg.startsWith("Photo." + method + "("));
		return new JSONObject(msg.substring(msg.indexOf('(') + 1, msg.length() - 1));
	}

	/** The user answers the activity that the picker started last. */
	private Intent answer(Intent data) {
		// Removing the intent from the started-for-result queue means the next read sees the
		// following start, such as the crop that a camera answer triggers.
		Intent asked = shadowHost.getNextStartedActivityForResult().intent;
		shadowHost.receiveResult(asked, Activity.RESULT_OK, data);
		return asked;
	}

	@Test
	public void albumPickSavesTheDecodedPicture() throws Exception {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// Encodes a real 3 by 2 PNG so that the album result has something to decode, and
		// registers its bytes for the content URI.
		Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		Uri picture = Uri.parse("content://gallery/picture/1");
		shadowOf(host.getContentResolver()).registerInputStream(picture, new ByteArrayInputStream(png.toByteArray()));

		SystemUtilsOperation.pickPhotoFromAlbum("png", false, 0, 0, "Photo");
		assertEquals(Intent.ACTION_GET_CONTENT, answer(new Intent().setData(picture)).getAction());
		JSONObject result = lastUnityMessage("onSuccess");
		assertEquals("success", result.getString("result"));
		// A non-empty file at filePath shows that the decoded picture was written out again.
		assertTrue(new File(result.getString("filePath")).length() > 0);
	}

	@Test
	public void cameraPickReportsTheCameraFileAndCropReportsTheCropFile() throws Exception {
		SystemUtilsOperation.pickPhotoFromCamera("jpg", true, 64, 64, "Photo");
		// The camera file path is known from the scan request made when the camera started, before
		// any answer.
		File shot = new File(MediaProvider.scannedFile);
		Files.write(shot.toPath(), PHOTO);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, answer(null).getAction());

		Intent crop = shadowHost.getNextStartedActivityForResult().intent;
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		// The crop reads the camera file and writes to its own EXTRA_OUTPUT file, and that second
		// path is what Unity is told on success.
		assertEquals(shot.getAbsolutePath(), crop.getData().getPath());
		assertEquals(64, crop.getIntExtra("outputX", 0));
		String cropFile = ((Uri) crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath();
		Files.write(new File(cropFile).toPath(), PHOTO);
		shadowHost.receiveResult(crop, Activity.RESULT_OK, null);
		assertEquals(cropFile, lastUnityMessage("onSuccess").getString("filePath"));

		SystemUtilsOperation.pickPhotoFromCamera("jpg", false, 0, 0, "Photo");
		// The second camera pick is expected to use the same path as the first, so the photo is
		// written there again. Without cropping, Unity gets that path.
		Files.write(shot.toPath(), PHOTO);
		answer(null);
		assertEquals(shot.getAbsolutePath(), lastUnityMessage("onSuccess").getString("filePath"));
	}

	@Test
	public void failureCodes() throws Exception {
		SystemUtilsOperation.pickPhotoFromAlbum("png", false, 0, 0, "Photo");
		answer(null);
		// A result that carries no intent at all gives error 2.
		assertEquals(2, lastUnityMessage("onFailure").getInt("error"));

		SystemUtilsOperation.pickPhotoFromAlbum("png", true, 64, 64, "Photo");
		answer(new Intent());
		// With cropping asked for, an intent that has no data URI gives error 4.
		assertEquals(4, lastUnityMessage("onFailure").getInt("error"));

		SystemUtilsOperation.pickPhotoFromAlbum("png", true, 64, 64, "Photo");
		answer(new Intent().setData(Uri.parse("content://gallery/picture/1")));
		// A valid picture starts the crop, and cancelling that crop gives error 5.
		shadowHost.receiveResult(shadowHost.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		assertEquals(5, lastUnityMessage("onFailure").getInt("error"));
	}
}
