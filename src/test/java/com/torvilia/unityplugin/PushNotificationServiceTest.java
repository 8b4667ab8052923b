/*
 * Starts PushNotificationService the way SystemUtilsOperation does and checks what its timer
 * shows. startService captures the service intent the plug-in sends, checks its action and builds
 * the service from it. The tests poll the notification manager because entries fire from the
 * service's Timer. They then cancel that timer so nothing fires later.
 */
package com.torvilia.unityplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.unity3d.player.UnityPlayer;

import java.util.Calendar;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class PushNotificationServiceTest {
	/**
	 * Every date and time field is -1. The four format arguments fill in only id, open, title and
	 * text.
	 */
	private static final String ENTRY = "{\"id\":%d,\"open\":%b,\"yy\":-1,\"mm\":-1,\"dd\":-1,\"week\":-1,\"hour\":-1,\"minute\":-1,\"title\":\"T%d\",\"text\":\"X%d\"}";
	private Activity activity;

	@Before
	public void startAsUnityDoes() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		UnityPlayer.currentActivity = activity;
		SystemUtilsOperation.init();
	}

	private PushNotificationService startService(String json) {
		Application app = RuntimeEnvironment.getApplication();
		new SystemUtilsOperation().startPushNotificationService(json);
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(SystemUtilsOperation.PNS_ACTION, started.getAction());
		// Uses flags 0 and start id 1. The JSON arrives in the intent that the plug-in built.
		return Robolectric.buildService(PushNotificationService.class, started).create().startCommand(0, 1).get();
	}

	@Test
	public void showsEachOpenEntryOnce() throws Exception {
		String json = "{\"local\":[" + String.format(ENTRY, 7, true, 7, 7) + "," + String.format(ENTRY, 8, false, 8, 8) + "]}";
		PushNotificationService service = startService(json);
		NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		ShadowNotificationManager shadowNm = shadowOf(nm);
		// Waits up to 100 times 20 ms, and stops as soon as the first notification appears.
		for (int i = 0; i < 100 && shadowNm.size() == 0; i++) {
			Thread.sleep(20);
		}
		service._timer.cancel();
		// Only entry 7, which has open true, is shown. Entry 8 is closed.
		assertEquals(1, shadowNm.size());
		Notification shown = shadowNm.getNotification(7);
		assertEquals("T7", shadowOf(shown).getContentTitle());
		assertEquals("X7", shadowOf(shown).getContentText());
		assertEquals(activity.getClass().getName(),
			shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());

		// After clearing, firing every entry by hand must show nothing, so a shown entry does not
		// show twice and the closed entry stays hidden.
		nm.cancelAll();
		for (PushNotificationService.NotificationDataObject entry : service._listNotifications) {
			entry.fire();
		}
		assertEquals(0, shadowNm.size());

		new SystemUtilsOperation().stopPushNotificationService();
		assertEquals(SystemUtilsOperation.PNS_ACTION, shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getAction());
	}

	@Test
	public void afternoonHourMatchesAndAStartAgainReplacesTheSchedule() throws Exception {
		TimeZone zone = TimeZone.getDefault();
		int utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
		// Picks the offset that makes the local hour 18. For UTC hour 3, (18 - 3 + 36) % 24 - 12 =
		// -9, and 3 - 9 wraps to 18. For UTC hour 20 the offset is -2. Offsets stay within -12 to
		// +11.
		TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+d", (18 - utcHour + 36) % 24 - 12)));
		try {
			// The hour field gets the current local hour, which the zone above makes 18.
			String entry = String.format(ENTRY, 9, true, 9, 9).replace("\"hour\":-1", "\"hour\":" + Calendar.getInstance().get(Calendar.HOUR_OF_DAY));
			String json = "{\"local\":[" + entry + "]}";
			PushNotificationService service = startService(json);
			ShadowNotificationManager shadowNm = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE));
			for (int i = 0; i < 100 && shadowNm.size() == 0; i++) {
				Thread.sleep(20);
			}
			assertEquals(1, shadowNm.size());

			Timer first = service._timer;
			// A second start with the same JSON in the jsText extra must replace the timer and the
			// list, not add to them.
			service.onStartCommand(new Intent().putExtra("jsText", json), 0, 2);
			service._timer.cancel();
			assertEquals(1, service._listNotifications.size());
			// Timer.schedule throws IllegalStateException on a cancelled timer, which shows that
			// the restart cancelled the first one.
			assertThrows(IllegalStateException.class, () -> first.schedule(new TimerTask() { public void run() {} }, 0));
		} finally {
			TimeZone.setDefault(zone);
		}
	}

	@Test
	public void entryMissingAKeyStartsNoTimer() {
		// An entry without the date, time and text keys leaves the service with no timer.
		PushNotificationService service = startService("{\"local\":[{\"id\":1,\"open\":true}]}");
		assertNull(service._timer);
	}
}
