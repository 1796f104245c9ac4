/*
 * Short-lived, transparent fullscreen activity opened from a push notification. It sends the user
 * either to a click URL in a viewer or to a target activity class passed in the intent, then
 * finishes itself and tells the ad view the push was run.
 */
package com.veldetix.ads;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

public class VeldeTixPushActivity extends Activity implements VeldeTixPrivate {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().setBackgroundDrawableResource(android.R.color.transparent);

		// A non-null click URL takes priority over the target class.
		String clickUrl = getIntent().getStringExtra("ad_fresca_click_url");
		@SuppressWarnings("unchecked")
		Class<? extends Activity> targetClass = (Class<? extends Activity>)getIntent().getSerializableExtra("ad_fresca_target_class");

		try {
			Intent intent;
			if(clickUrl != null) {
				intent = new Intent(Intent.ACTION_VIEW, Uri.parse(clickUrl));
			}
			else {
				intent = new Intent(this, targetClass);
			}
			// SINGLE_TOP with CLEAR_TOP reuses a running instance of the target and drops the
			// activities above it, instead of stacking a new copy.
			intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}
		catch(Exception e) {
			// A launch failure is only logged, and the activity still finishes and still reports
			// the run.
			Log.w(TAG, e.getMessage());
		}
		finish();
		VeldeTixView.handlePushNotificationRun();
	}
}
