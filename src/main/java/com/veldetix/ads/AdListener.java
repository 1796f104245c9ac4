/*
 * Callbacks VeldeTixView makes around one ad: before loading, after loading, on tap, and on close.
 */
package com.veldetix.ads;

public interface AdListener {
	public void OnAdWillLoad(VeldeTixView adView);
	@Deprecated
	public void onAdClicked(VeldeTixView adView);
	public void onAdClosed(VeldeTixView adView);
	public void onAdLoaded(VeldeTixView adView);
}
