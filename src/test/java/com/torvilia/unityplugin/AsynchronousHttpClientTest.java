/*
 * Runs the plug-in's HTTP download and upload calls against a loopback HttpServer and checks the
 * callbacks each game object receives. Results are posted back to the main looper, so
 * messagesUntil alternates idling that looper with short sleeps until the expected final callback
 * shows up. Each test gets its own server on a free port, and the client is pointed at it before
 * any call.
 */
package com.torvilia.unityplugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.os.Vibrator;

import com.sun.net.httpserver.HttpServer;
import com.unity3d.player.UnityPlayer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AsynchronousHttpClientTest {
	private static final byte[] FILE = "file served on loopback".getBytes(StandardCharsets.UTF_8);
	private HttpServer server;
	private final ByteArrayOutputStream uploaded = new ByteArrayOutputStream();
	private Activity activity;

	@Before
	public void startServerAndPlugin() throws Exception {
		// Port 0 lets the system choose a free port, and the real port is read back when the base
		// URL is built.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/files/a.bin", exchange -> {
			exchange.sendResponseHeaders(200, FILE.length);
			exchange.getResponseBody().write(FILE);
			exchange.close();
		});
		// Every upload body is appended to the same buffer, so the upload test checks with
		// contains and not with equality.
		server.createContext("/upload", exchange -> {
			exchange.getRequestBody().transferTo(uploaded);
			byte[] reply = "stored".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, reply.length);
			exchange.getResponseBody().write(reply);
			exchange.close();
		});
		server.start();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		UnityPlayer.currentActivity = activity;
		SystemUtilsOperation.init();
		// The base URL ends in a slash, and the calls below pass paths such as files/a.bin without
		// a leading one.
		SystemUtilsOperation.initAsyncHttpClient("http://127.0.0.1:" + server.getAddress().getPort() + "/");
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	/** Runs the main looper, where the handlers post back, until the game object gets the last message. */
	private List<String> messagesUntil(String go, String last) throws InterruptedException {
		List<String> got = new ArrayList<>();
		// Gives up after 500 passes with 20 ms sleeps, about 10 seconds. Each pass rebuilds the
		// list from the whole log, keeps only this game object's messages and strips the "Dl."
		// style prefix.
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			got.clear();
			for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UnitySendMessage")) {
				if (item.msg.startsWith(go + ".")) got.add(item.msg.substring(go.length() + 1));
			}
			if (!got.isEmpty() && got.get(got.size() - 1).startsWith(last)) return got;
			Thread.sleep(20);
		}
		throw new AssertionError(go + " got no " + last + ": " + got);
	}

	private static JSONObject argument(String message) throws Exception {
		// For a message such as onSuccess({...}), the text between the first '(' and the final
		// character is parsed as the JSON argument.
		return new JSONObject(message.substring(message.indexOf('(') + 1, message.length() - 1));
	}

	@Test
	public void downloadSavesTheFileAndReportsEachStep() throws Exception {
		activity.getApplicationInfo().targetSdkVersion = 34; // as the Unity app that merges this manifest
		// The 50 passed here is expected back as the vibrator's duration at the end of the test.
		SystemUtilsOperation.asyncDownloadFile("files/a.bin", true, "dl", true, "a.bin", 50, "Dl");
		List<String> got = messagesUntil("Dl", "onFinish");
		assertTrue(got.toString(), got.get(0).startsWith("onStart"));
		assertTrue(got.toString(), got.get(1).startsWith("onProgress"));
		// The callbacks run onStart, onProgress and so on, then onSuccess just before the closing
		// onFinish, so the success message is second from last.
		String success = got.get(got.size() - 2);
		assertTrue(got.toString(), success.startsWith("onSuccess"));
		JSONObject result = argument(success);
		assertEquals(200, result.getInt("statusCode"));
		assertArrayEquals(FILE, Files.readAllBytes(new File(result.getString("filePath")).toPath()));
		Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
		assertEquals(50, shadowOf(vibrator).getMilliseconds());
	}

	@Test
	public void missingFileReportsItsStatus() throws Exception {
		// No context is registered for missing.bin, so the server answers 404, and the failure
		// must carry that status.
		SystemUtilsOperation.asyncDownloadFile("missing.bin", true, "dl", "b.bin", 0, "Missing");
		List<String> got = messagesUntil("Missing", "onFinish");
		String failure = got.get(got.size() - 2);
		assertTrue(got.toString(), failure.startsWith("onFailure"));
		assertEquals(404, argument(failure).getInt("statusCode"));
	}

	@Test
	public void uploadsReachTheServer() throws Exception {
		byte[] content = "uploaded bytes".getBytes(StandardCharsets.UTF_8);
		SystemUtilsOperation.asyncUploadFile("upload", true, "up.bin", content, "Up");
		List<String> got = messagesUntil("Up", "onFinish");
		assertTrue(got.toString(), got.get(0).startsWith("onProgress"));
		assertTrue(uploaded.toString("UTF-8").contains("uploaded bytes"));
		assertEquals("stored", argument(got.get(got.size() - 2)).getString("msg"));

		File file = new File(activity.getFilesDir(), "path.bin");
		Files.write(file.toPath(), "bytes from a path".getBytes(StandardCharsets.UTF_8));
		// This overload takes a file path in place of bytes, and the shared buffer now holds both
		// bodies.
		SystemUtilsOperation.asyncUploadFile("upload", true, "path.bin", file.getAbsolutePath(), "Path");
		assertEquals("stored", argument(messagesUntil("Path", "onSuccess").get(0)).getString("msg"));
		assertTrue(uploaded.toString("UTF-8").contains("bytes from a path"));
	}
}
