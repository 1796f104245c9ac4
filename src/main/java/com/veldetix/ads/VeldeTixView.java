/*
 * Shows a full-screen ad over an Android activity and reports every step to the ad server. loadAd
 * either serves a cached ad or posts a request; on one background thread it then fetches and
 * decodes the image, and on the UI thread it stores both in VeldeTixCache and tells the
 * AdListener. showAd takes that ad out of the cache, lays its image and a Close button over the
 * activity, and reports the impression; a tap reports a click, opens the click URL and closes the
 * ad. Every server call passes through call, which first adds the common parameters and sends any
 * failure to the AdExceptionListener. A push handled by handlePushNotification leaves a token
 * whose content id tags the following ad request.
 */
package com.veldetix.ads;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class VeldeTixView extends FrameLayout implements VeldeTixPrivate {
	// server calls run here, one after another, off the UI thread
	static final ExecutorService executor = Executors.newSingleThreadExecutor();
	/**
	 * The one current instance; handlePushNotificationRun reports nothing until some activity has
	 * asked for it.
	 */
	private static VeldeTixView sharedView;
	/**
	 * The most recent push, replaced by each new one; loadAd adds its content id while
	 * VeldeTixPushToken's isUsed is false, and marks it requested.
	 */
	private static VeldeTixPushToken pushToken;

	// key, listeners and settings outlive the view, which is made anew for each activity
	private static String apiKey;
	private static AdListener adListener;
	private static AdExceptionListener adExceptionListener;
	/**
	 * In seconds; http applies it separately to the connect and to each read, multiplying by 1000.
	 */
	private static int timeoutInterval = kTotalLoadTimeout;
	private static int inAppPurchaseCount;
	/**
	 * A TreeMap, so parameters are sent in ascending index order, and setting an index again
	 * replaces its value.
	 */
	private static Map<Integer, String> customParameters = new TreeMap<>();
	private final Activity activity;
	/**
	 * Set by adLoaded and cleared by showAd, so each loaded ad is shown at most once, and a newer
	 * load replaces an ad that was never shown.
	 */
	private VeldeTixRequest loadedRequest;

	/**
	 * Runs on the executor thread with the whole response body; an AdException it throws goes to
	 * fail.
	 */
	private interface Answer {
		void run(byte[] answer) throws AdException;
	}

	private VeldeTixView(Activity activity) {
		super(activity);
		this.activity = activity;
	}

	// singleton pattern
	public static VeldeTixView sharedAdView(Activity activity) {
		// The activity is compared by identity; a new view for another activity starts with no
		// loaded ad.
		if(sharedView == null || sharedView.activity != activity) sharedView = new VeldeTixView(activity);
		return sharedView;
	}

	/**
	 * The key is static and is checked by every call, so it must be set before startSession or
	 * loadAd.
	 */
	public static VeldeTixView sharedAdView(Activity activity, String apiKey) {
		VeldeTixView.apiKey = apiKey;
		return sharedAdView(activity);
	}

	public void setAdListener(AdListener adListener) {
		VeldeTixView.adListener = adListener;
	}

	public void setAdExceptionListener(AdExceptionListener adExceptionListener) {
		VeldeTixView.adExceptionListener = adExceptionListener;
	}

	public void setTimeoutInterval(int timeoutInterval) {
		VeldeTixView.timeoutInterval = timeoutInterval;
	}

	public void setInAppPurchaseCount(int count) {
		inAppPurchaseCount = count;
	}

	/**
	 * Values are sent as text, for example true becomes "true" and 42 becomes "42"; only the key
	 * is URL-encoded.
	 */
	public void setCustomParameter(int index, boolean value) {
		customParameters.put(index, "" + value);
	}

	public void setCustomParameter(int index, int value) {
		customParameters.put(index, "" + value);
	}

	/**
	 * Also sent as device_id with every call; a null or empty id stops every call with
	 * NO_DEVICE_ID.
	 */
	public String getTestDeviceId() {
		return Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	public void startSession() {
		// No extra parameters and no Answer, so the response is ignored and only a failure is
		// reported.
		call(kSessionURL, "", INVALID_SESSION_REQUEST, null);
	}

	public void loadAd(final int eventIndex) {
		// Fires before any check, so it is also called for a cached ad and for a load that then
		// fails.
		if(adListener != null) adListener.OnAdWillLoad(this);
		final VeldeTixCache cache = VeldeTixCache.getSharedCache();
		VeldeTixRequest cached = cache.getRequest(eventIndex);
		// A cached ad is used only while it is unexpired and its image is still in the cache; then
		// no call is made, and onAdLoaded runs at once on the caller's thread.
		if(cached != null && !cached.isExpired() && cache.getImage(cached.imageUrl) != null) {
			adLoaded(cached);
			return;
		}
		// For example, event 4 with purchase count 3 and parameters 1→true and 2→7 gives
		// "&event_index=4&in_app_purchase_count=3&custom_parameters%5B1%5D=true&custom_parameters%5B2%5D=7".
		String params = "&event_index=" + eventIndex + "&in_app_purchase_count=" + inAppPurchaseCount;
		for(Map.Entry<Integer, String> parameter : customParameters.entrySet()) {
			params += "&" + Uri.encode("custom_parameters[" + parameter.getKey() + "]") + "=" + parameter.getValue();
		}
		if(pushToken != null && !pushToken.isUsed()) {
			params += "&push_notification_content_id=" + pushToken.push_notification_content_id;
			// This is marked before the call is queued, so it stays marked even if the call then
			// fails.
			pushToken.isAdRequested = true;
		}
		call(kRequestURL, params, INVALID_ADREQEST_IMPRESSION, answer -> {
			final VeldeTixRequest request = new VeldeTixRequest();
			try {
				JSONObject json = new JSONObject(new String(answer, "UTF-8"));
				request.id = json.getString("id");
				request.imageUrl = json.getString("image_url");
				request.clickUrl = json.getString("click_url");
				request.eventIndex = eventIndex;
			} catch (Exception e) {
				throw new AdException(INVALID_ADREQEST_IMPRESSION);
			}
			// A GET with no body, run inside the same executor task, so calls queued later wait
			// for the image; a timeout reports AD_TIMEOUT, and any other I/O failure reports
			// INVALID_ADREQEST_IMAGE.
			byte[] data = http(kHttpMethodGET, request.imageUrl, null, INVALID_ADREQEST_IMAGE);
			final Bitmap image = BitmapFactory.decodeByteArray(data, 0, data.length);
			// decodeByteArray gives null for bytes that are not an image.
			if(image == null) throw new AdException(INVALID_ADREQEST_IMAGE);
			// The cache and the listener are touched only on the UI thread, and the ad is cached
			// only once its image has decoded.
			activity.runOnUiThread(() -> {
				cache.setRequest(request, eventIndex);
				cache.setImage(request.imageUrl, image);
				adLoaded(request);
			});
		});
	}

	private void adLoaded(VeldeTixRequest request) {
		loadedRequest = request;
		if(adListener != null) adListener.onAdLoaded(this);
	}

	// shows the loaded ad as a layer over the activity
	public void showAd() {
		final VeldeTixRequest request = loadedRequest;
		if(request == null) return;
		loadedRequest = null;
		VeldeTixCache cache = VeldeTixCache.getSharedCache();
		// The ad is removed before the expiry check, so neither a shown ad nor an expired one is
		// served from the cache again, and the next loadAd for that index calls the server.
		cache.removeRequest(request.eventIndex);
		// Age counts from the first load, so an ad kept past kCachedRequestTimeout minutes before
		// showAd is never shown.
		if(request.isExpired()) {
			fail(new AdException(AD_IMPRESSION_EXPIRED));
			return;
		}
		LinearLayout frame = new LinearLayout(activity);
		frame.setOrientation(LinearLayout.VERTICAL);
		frame.setBackgroundColor(Color.parseColor(kDefaultBarColor));
		frame.setPadding(kFrameMargin, kFrameMargin, kFrameMargin, kFrameMargin);
		ImageView image = new ImageView(activity);
		image.setImageBitmap(cache.getImage(request.imageUrl));
		image.setOnClickListener(v -> adClicked(request));
		frame.addView(image);
		Button close = new Button(activity);
		close.setText("Close");
		close.setOnClickListener(v -> closeAd());
		frame.addView(close);
		// The view is reused from one ad to the next, so the previous frame is cleared first.
		removeAllViews();
		addView(frame, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		// addContentView throws if the view already has a parent, so it is detached from any
		// earlier one.
		if(getParent() != null) ((ViewGroup) getParent()).removeView(this);
		activity.addContentView(this, new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		// Queued after the view is on screen; a failure here does not take the ad down.
		call(kImpressionURL, "&ad_request_id=" + request.id, INVALID_ADREQEST_DISPLAYED, null);
	}

	private void adClicked(VeldeTixRequest request) {
		// Posts to the impression path plus kClickedURL, for example /ad_impressions/clicked.
		call(kImpressionURL + kClickedURL, "&ad_request_id=" + request.id, INVALID_ADREQEST_CLICKED, null);
		if(adListener != null) adListener.onAdClicked(this);
		activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(request.clickUrl)));
		// Always closes after a tap, so onAdClosed follows onAdClicked.
		closeAd();
	}

	public void closeAd() {
		// onAdClosed is called even when no ad was on screen.
		if(getParent() != null) ((ViewGroup) getParent()).removeView(this);
		if(adListener != null) adListener.onAdClosed(this);
	}

	// an app's push receiver hands the message on: its tap starts VeldeTixPushActivity
	public static void handlePushNotification(Context context, String rawJson, Class<? extends Activity> targetClass) {
		// If push_notification_id, push_notification_content_id or message is missing, the
		// JSONException is only logged: no notification is posted and the earlier token stays.
		try {
			JSONObject json = new JSONObject(rawJson);
			VeldeTixPushToken token = new VeldeTixPushToken();
			token.rawJson = rawJson;
			token.push_notification_id = json.getInt("push_notification_id");
			token.push_notification_content_id = json.getInt("push_notification_content_id");
			Intent intent = new Intent(context, VeldeTixPushActivity.class);
			// "url" is optional; with no url the extra is null.
			intent.putExtra("ad_fresca_click_url", json.optString("url", null));
			intent.putExtra("ad_fresca_target_class", targetClass);
			NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			// A channel with TAG as its id and name, created again for each push; this needs API
			// 26 or later.
			manager.createNotificationChannel(new NotificationChannel(TAG, TAG, NotificationManager.IMPORTANCE_DEFAULT));
			// The push id is the notification id, so a later push with the same id replaces the
			// earlier notification.
			manager.notify(token.push_notification_id, new Notification.Builder(context, TAG)
					.setSmallIcon(android.R.drawable.ic_dialog_info)
					.setContentTitle(context.getPackageManager().getApplicationLabel(context.getApplicationInfo()))
					.setContentText(json.getString("message"))
					.setContentIntent(PendingIntent.getActivity(context, token.push_notification_id, intent,
							PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
					.setAutoCancel(true)
					.build());
			// Kept only once the notification has been posted.
			pushToken = token;
		} catch (JSONException e) {
			Log.w(TAG, e.getMessage());
		}
	}

	// reports that the user opened the push notification
	static void handlePushNotificationRun() {
		if(sharedView == null || pushToken == null) return;
		// Reports the id of the most recent push handled.
		sharedView.call(kPushRunURL, "&push_notification_id=" + pushToken.push_notification_id, INVALID_PUSH_RUN_REQUEST, null);
	}

	private void fail(final AdException e) {
		// Always posted to the UI thread, even from it, so the listener runs after the failing
		// call has returned.
		activity.runOnUiThread(() -> {
			if(adExceptionListener != null) adExceptionListener.onExceptionCaught(e);
		});
	}

	// checks what every call needs, then posts it off the UI thread
	private void call(String path, String params, final int failType, final Answer answer) {
		// Built on the caller's thread, so a failed check queues nothing and makes no request.
		final String body;
		try {
			body = params(params);
		} catch (AdException e) {
			fail(e);
			return;
		}
		executor.execute(() -> {
			try {
				// The base URL is read at each call, so setting the veldetix.base_url property
				// redirects calls made afterwards.
				byte[] data = http(kHttpMethodPOST, System.getProperty("veldetix.base_url", kBaseURL) + path, body, failType);
				if(answer != null) answer.run(data);
			} catch (AdException e) {
				fail(e);
			}
		});
	}

	/**
	 * Checks key, network, device id and app version in that order, and the first that fails
	 * decides the error; params must start with "&" because it is appended after sdk_version.
	 */
	private String params(String params) throws AdException {
		if(apiKey == null || apiKey.length() == 0) throw new AdException(NO_APIKEY);
		NetworkInfo network = ((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		if(network == null || !network.isConnected()) throw new AdException(NO_INTERNET_CONNECTION);
		String deviceId = getTestDeviceId();
		if(deviceId == null || deviceId.length() == 0) throw new AdException(NO_DEVICE_ID);
		String appVersion = null;
		try {
			appVersion = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		if(appVersion == null) throw new AdException(NO_APP_VERSION);
		return "api_key=" + Uri.encode(apiKey) + "&device_id=" + Uri.encode(deviceId) + "&app_version=" + Uri.encode(appVersion)
				+ "&os_type=" + kOSTypeAndorid + "&sdk_version=" + kSDKVersion + params;
	}

	private byte[] http(String method, String url, String body, int failType) throws AdException {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setRequestMethod(method);
			connection.setRequestProperty("User-Agent", kUserAgent);
			// For example, an interval of 1 gives 1000 ms each for the connect and for every read.
			connection.setConnectTimeout(timeoutInterval * 1000);
			connection.setReadTimeout(timeoutInterval * 1000);
			if(body != null) {
				// POST calls write the UTF-8 body; GET passes null and sends none.
				connection.setDoOutput(true);
				connection.getOutputStream().write(body.getBytes("UTF-8"));
			}
			// HttpURLConnection throws an IOException here for an error status, so any status of
			// 400 or more is reported as failType.
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			// Reads until read returns -1 and returns the whole body, even when it is empty.
			for(int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
			return out.toByteArray();
		} catch (SocketTimeoutException e) {
			throw new AdException(AD_TIMEOUT);
		} catch (IOException e) {
			throw new AdException(failType);
		}
	}
}
