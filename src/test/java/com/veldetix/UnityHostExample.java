/*
 * Runs the whole bridge under Robolectric against a local AdServer and prints what happens: a
 * session, an ad loaded with custom parameters, shown and closed, then a push that is tapped and a
 * further load, and finally every call the server received. finishJobs follows each step because
 * calls run on the executor and their results reach the UI thread through the main looper.
 */
package com.veldetix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.ViewGroup;

import com.veldetix.ads.UnityHost;
import com.veldetix.ads.VeldeTixView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import adserver.AdServer;

// The start: does the Unity host's part, then calls the bridge as a Unity script would.
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
	@Test
	public void run() throws Exception {
		// Makes Log output, such as a rejected push, visible on stdout.
		ShadowLog.stream = System.out;
		AdServer server = new AdServer();
		Activity activity = UnityHost.start(server);
		ViewGroup content = activity.findViewById(android.R.id.content);

		VeldeTixActivity bridge = VeldeTixActivity.instance();
		bridge.init("example-api-key");
		bridge.setCustomParameter(1, true);
		bridge.setCustomParameter(2, 42);
		bridge.setInAppPurchaseCount(3);
		bridge.startSession();
		bridge.loadAd(1);
		// The ad reaches loadedRequest only after this, so calling showAd earlier would find
		// nothing to show.
		UnityHost.finishJobs();
		bridge.showAd();
		UnityHost.finishJobs();
		System.out.println("shown over the activity: " + content.getChildAt(0));
		bridge.closeAd();
		// closeAd detached the view, so this prints 0.
		System.out.println("views over the activity after close: " + content.getChildCount());
		System.out.println("test device id: " + bridge.getTestDeviceId());

		// the app's push receiver gets a message, and the user taps its notification
		VeldeTixView.handlePushNotification(activity, "{\"push_notification_id\":7,\"push_notification_content_id\":70,"
				+ "\"message\":\"A new ad is waiting\",\"url\":\"" + server.url() + "/promotions/7\"}", Activity.class);
		Activity pushActivity = UnityHost.tapNotification(activity, 7);
		System.out.println("notification tapped: " + pushActivity.getIntent() + " " + pushActivity.getIntent().getExtras());
		System.out.println("push activity started: " + shadowOf(pushActivity).getNextStartedActivity());
		// As the bridge test checks, the first ad request after this push carries
		// push_notification_content_id=70.
		bridge.loadAd(2);
		UnityHost.finishJobs();
		for(String call : server.calls) System.out.println("ad server got: " + call);
		server.stop();
	}
}
