// Stand-in for the Unity engine's UnityPlayer: the engine itself can't be had here.
// It keeps the current activity and logs each message that the game would receive.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {

	public static final String TAG = "Unity";

	public static Activity currentActivity;

	/**
	 * Only logs "object.method(message)" under TAG. Unity itself delivers the call to the named
	 * game object.
	 */
	public static void UnitySendMessage(String gameObject, String method, String message) {
		Log.i(TAG, gameObject + "." + method + "(" + message + ")");
	}
}
