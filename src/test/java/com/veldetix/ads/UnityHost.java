/*
 * Does what the Unity host would do for the bridge, and stands in for the user's taps on a
 * notification: it points calls at the local server, starts an activity with a device id, drains
 * the executor and the UI queue, and opens VeldeTixPushActivity from a posted notification.
 */
package com.veldetix.ads;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.os.Looper;
import android.provider.Settings;

import com.unity3d.player.UnityPlayer;

import org.robolectric.Robolectric;

import adserver.AdServer;

// the Unity host's part and the user's taps, for the start and the tests
public class UnityHost {
	// the ad-server stand-in as base URL; Unity's activity; a device id
	public static Activity start(AdServer server) {
		System.setProperty("veldetix.base_url", server.url());
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		UnityPlayer.currentActivity = activity;
		// Without an ANDROID_ID, every call fails with NO_DEVICE_ID.
		Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
		return activity;
	}

	// waits for the server calls, then runs what they handed to the UI thread
	public static void finishJobs() throws Exception {
		// The executor runs one task at a time, so waiting for an empty task means every earlier
		// call, including an image fetch, has finished; idling then runs what those calls posted
		// to the UI thread.
		VeldeTixView.executor.submit(() -> {}).get();
		shadowOf(Looper.getMainLooper()).idle();
	}

	// taps the push's notification
	public static Activity tapNotification(Activity activity, int pushId) {
		Notification notification = shadowOf(activity.getSystemService(NotificationManager.class)).getNotification(pushId);
		// Rebuilds the activity from the intent saved in the notification's PendingIntent; only
		// create runs.
		return Robolectric.buildActivity(VeldeTixPushActivity.class, shadowOf(notification.contentIntent).getSavedIntent()).create().get();
	}
}
