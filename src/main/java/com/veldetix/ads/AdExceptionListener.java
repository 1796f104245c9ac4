/*
 * Callback that receives every AdException a VeldeTixView reports, always on the UI thread.
 */
package com.veldetix.ads;

public interface AdExceptionListener {
	public void onExceptionCaught(AdException e);
}
