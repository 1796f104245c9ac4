/*
 * Drives the bridge as Unity would, against a local AdServer, and asserts on the exact calls the
 * server records and on what reaches the screen, the started intents and the log. Each test starts
 * a new server and activity, and setUp resets the static settings that a test may change.
 * finishJobs after each step lets queued calls and their UI posts finish before asserting.
 */
package com.veldetix.ads;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Looper;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.Button;

import com.veldetix.VeldeTixActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.List;

import adserver.AdServer;

// the bridge as Unity calls it, against the ad-server stand-in
@RunWith(RobolectricTestRunner.class)
public class UnityBridgeTest implements VeldeTixPrivate {
	/**
	 * The prefix params builds for key key-1, device device-1 and this app's version; every
	 * recorded call body starts with it.
	 */
	private static final String COMMON = "api_key=key-1&device_id=device-1&app_version=1.1.2&os_type=2&sdk_version=1.1.2";
	private final VeldeTixActivity bridge = VeldeTixActivity.instance();
	private AdServer server;
	private Activity activity;

	@Before
	public void setUp() throws Exception {
		server = new AdServer();
		activity = UnityHost.start(server);
		// The cache is shared, so an ad cached by one test would otherwise be served without a
		// call in the next.
		VeldeTixCache.getSharedCache().clearRequest();
		bridge.init("key-1");
		// The failure test lowers the timeout to 1 second, so the default is restored here.
		bridge.setTimeoutInterval(kTotalLoadTimeout);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private ViewGroup content() {
		return activity.findViewById(android.R.id.content);
	}

	private void loadAd(int eventIndex) throws Exception {
		bridge.loadAd(eventIndex);
		UnityHost.finishJobs();
	}

	// the bridge logs what reaches the exception listener
	private void assertReported(int type) {
		// Compares the latest "Unity" log line with "type:message" for the expected type.
		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Unity");
		assertEquals(type + ":" + new AdException(type).getMessage(), logs.get(logs.size() - 1).msg);
	}

	@Test
	public void sessionAndAdAreReportedAndTheAdIsShownAndOpenedOnTap() throws Exception {
		bridge.startSession();
		bridge.setCustomParameter(1, true);
		bridge.setCustomParameter(2, 7);
		bridge.setInAppPurchaseCount(3);
		loadAd(4);
		// The executor runs one task at a time, so the session queued first is recorded first,
		// followed by the ad request, the image GET and the impression.
		assertEquals("POST /app_sessions " + COMMON, server.calls.get(0));
		// AdServer decodes the body, so the brackets appear literally, and the TreeMap puts index
		// 1 before 2.
		assertTrue(server.calls.get(1).startsWith("POST /ad_requests " + COMMON + "&event_index=4&in_app_purchase_count=3&custom_parameters[1]=true&custom_parameters[2]=7"));
		bridge.showAd();
		UnityHost.finishJobs();
		// Index 3, because calls[2] is the image GET.
		assertEquals("POST /ad_impressions " + COMMON + "&ad_request_id=1", server.calls.get(3));
		// content's child is the VeldeTixView, whose child is the frame holding the image at 0 and
		// Close at 1.
		ViewGroup frame = (ViewGroup) ((ViewGroup) content().getChildAt(0)).getChildAt(0);
		assertEquals("Close", ((Button) frame.getChildAt(1)).getText());
		frame.getChildAt(0).performClick();
		UnityHost.finishJobs();
		assertEquals("POST /ad_impressions/clicked " + COMMON + "&ad_request_id=1", server.calls.get(4));
		assertEquals(server.url() + "/ads/1", shadowOf(activity).getNextStartedActivity().getDataString());
		// The click also closed the ad.
		assertEquals(0, content().getChildCount());
	}

	@Test
	public void cachedAdLoadsWithoutACallAndExpiresAfterTheCacheTimeout() throws Exception {
		loadAd(5);
		loadAd(5);
		// The second load is a cache hit, so only the first request and its image reach the
		// server.
		assertEquals(2, server.calls.size());
		bridge.showAd();
		// The view is added synchronously; only the impression call waits on the executor.
		assertEquals(1, content().getChildCount());
		bridge.closeAd();
		assertEquals(0, content().getChildCount());

		loadAd(6);
		// Idling the main looper advances SystemClock past kCachedRequestTimeout minutes, so ad 6
		// is expired when showAd checks it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(kCachedRequestTimeout + 1));
		bridge.showAd();
		UnityHost.finishJobs();
		assertReported(AD_IMPRESSION_EXPIRED);
		assertEquals(0, content().getChildCount());
	}

	@Test
	public void failedChecksAndCallsReachTheExceptionListener() throws Exception {
		bridge.init("");
		loadAd(1);
		// The empty key fails in params, before anything is queued, so nothing is sent.
		assertReported(NO_APIKEY);
		assertTrue(server.calls.isEmpty());

		bridge.init("key-1");
		server.stop();
		// With the server stopped, the connection is refused and the ad request's failType is
		// reported.
		loadAd(1);
		assertReported(INVALID_ADREQEST_IMPRESSION);

		// A socket that is bound but never answers, so the read waits out the 1-second timeout.
		try(ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			System.setProperty("veldetix.base_url", "http://127.0.0.1:" + silent.getLocalPort());
			bridge.setTimeoutInterval(1);
			loadAd(1);
			assertReported(AD_TIMEOUT);
		}

		// By this point the base URL still names the closed socket, but startSession fails the
		// device-id check before any call is made.
		Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, null);
		bridge.startSession();
		UnityHost.finishJobs();
		assertReported(NO_DEVICE_ID);
	}

	@Test
	public void pushOpensItsUrlOrTargetReportsTheRunAndTagsTheNextAdRequestAlone() throws Exception {
		// A push with no url opens the target class when tapped.
		VeldeTixView.handlePushNotification(activity, "{\"push_notification_id\":8,\"push_notification_content_id\":80,\"message\":\"news\"}", Activity.class);
		assertEquals(Activity.class.getName(), shadowOf(UnityHost.tapNotification(activity, 8)).getNextStartedActivity().getComponent().getClassName());
		VeldeTixView.handlePushNotification(activity, "{\"push_notification_id\":7,\"push_notification_content_id\":70,"
				+ "\"message\":\"news\",\"url\":\"http://promotions.test/7\"}", Activity.class);
		assertEquals("http://promotions.test/7", shadowOf(UnityHost.tapNotification(activity, 7)).getNextStartedActivity().getDataString());
		loadAd(8);
		loadAd(9);
		// calls[0] is the run for push 8 and calls[1] the run for push 7; loadAd(8) at calls[2]
		// carries content id 70, its image is calls[3], and loadAd(9) at calls[4] carries no
		// content id.
		assertEquals("POST /push_notifications " + COMMON + "&push_notification_id=7", server.calls.get(1));
		assertTrue(server.calls.get(2).endsWith("&push_notification_content_id=70"));
		assertFalse(server.calls.get(4).contains("push_notification_content_id"));
	}

	@Test
	public void cacheKeepsTwoImagesByFileName() {
		VeldeTixCache cache = new VeldeTixCache();
		// Three images stored; the lookup by a different host finds 3.png, so images are matched
		// by file name, and exactly one of the first two remains.
		for(int i = 1; i <= 3; i++) cache.setImage("http://a.test/" + i + ".png", Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
		assertNotNull(cache.getImage("http://b.test/3.png"));
		assertTrue(cache.getImage("1.png") == null ^ cache.getImage("2.png") == null);
	}
}
