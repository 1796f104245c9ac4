/*
 * Holds one ad the server returned, with the time it was loaded, so that VeldeTixCache can keep it
 * per event index until it expires.
 */
package com.veldetix.ads;

import android.os.SystemClock;

// one loaded ad, kept by VeldeTixCache per event index
class VeldeTixRequest implements VeldeTixPrivate {
	public String id;
	public String imageUrl;
	public String clickUrl;
	public int eventIndex;
	/**
	 * Set when the object is built, on the elapsed-time clock, so changing the wall clock does not
	 * change an ad's age.
	 */
	public long loadedAt = SystemClock.elapsedRealtime();

	public boolean isExpired() {
		// kCachedRequestTimeout is counted in minutes and turned into milliseconds here; an ad
		// served again from the cache keeps this same loadedAt.
		return SystemClock.elapsedRealtime() - loadedAt > kCachedRequestTimeout * 60 * 1000L;
	}
}
