/*
 * Plain data for one push notification, which counts as used once an ad has been requested.
 */
package com.veldetix.ads;

class VeldeTixPushToken {
	public String rawJson;
	public int push_notification_id;
	public boolean isAdRequested;
	public int push_notification_content_id;

	public boolean isUsed() {
		return isAdRequested;
	}
}
