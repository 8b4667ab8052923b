// Stand-in for Unity's engine class com.unity3d.player.UnityPlayer, which Unity supplies at run time.
// It is not Unity: it only holds the activity that Unity makes current and logs each message that
// the plug-in sends to a game object, so that the example and the tests can read what Unity would receive.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
	/**
	 * Null here until assigned, unlike Unity, which sets it.
	 */
	public static Activity currentActivity = null;

	public static void UnitySendMessage(String gameObject, String method, String message) {
		Log.i("UnitySendMessage", gameObject + "." + method + "(" + message + ")");
	}
}
