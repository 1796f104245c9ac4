/*
 * Bridges calls from the Unity side to the shared ad view. A singleton, created on first use,
 * forwards each call onto the Unity activity's UI thread, where it fetches the one shared ad view
 * and invokes the matching method. Only init passes the API key to sharedAdView; every later call
 * uses the overload that takes the activity alone. All methods except getTestDeviceId post their
 * work with runOnUiThread, so they return before that work runs, and posted calls run in the order
 * they were posted.
 */
package com.veldetix;

import android.util.Log;

import com.veldetix.ads.AdException;
import com.veldetix.ads.AdExceptionListener;
import com.veldetix.ads.VeldeTixView;
import com.veldetix.ads.AdListener;
import com.unity3d.player.UnityPlayer;

public class VeldeTixActivity {
	/**
	 * Created on the first instance() call and reused by every later call.
	 */
	static private VeldeTixActivity _instance;
	static public VeldeTixActivity instance()
	{
		Log.d("Unity", ">>INSTACE CREATE<<");
	  if (_instance==null)
	  {  _instance=new VeldeTixActivity();
	  }
	  return _instance;
	}
	/**
	 * Private, so instance() is the only way to get an object of this class.
	 */
	private VeldeTixActivity () {}
	
	
	
	/**
	 * Posts the setup and returns at once, so the INIT END log line can appear before the
	 * listeners are attached.
	 */
	public void init(final String apiKey)
	  {
		Log.d("Unity", ">>VELDETIX INIT<<");
		
		UnityPlayer.currentActivity.runOnUiThread(
				new Runnable() {
				    public void run() {
				    	VeldeTixView adView = VeldeTixView.sharedAdView(UnityPlayer.currentActivity, apiKey);
						// Ad errors are only logged at verbose level with their code and text, so
						// nothing is reported back to the Unity side.
						adView.setAdExceptionListener(new AdExceptionListener() {
							@Override
							public void onExceptionCaught(AdException e) {
								// exceptions are only logged
								Log.v("Unity", e.getType()+":"+e.getLocalizedMessage());
							}
						});
						// Every callback is empty, so ad lifecycle events are received but ignored
						// here.
						adView.setAdListener(new AdListener() {

							@Override
							public void OnAdWillLoad(VeldeTixView adView) {
							}
							
							@Override
							@Deprecated
							public void onAdClicked(VeldeTixView adView) {
								//when user click ad
							}						
	
							@Override
							public void onAdClosed(VeldeTixView adView) {
								//when layer pop-up closed
							}
	
							@Override
							public void onAdLoaded(VeldeTixView adView) {
							}						
						});
				    }
				}  
			);	
		
		Log.d("Unity", ">>VELDETIX INIT END<<");
	  }
	
	
	
	
	public void startSession()
	  {
		Log.d("Unity", ">>VELDETIX START SESSION<<");
		UnityPlayer.currentActivity.runOnUiThread(
				new Runnable() {
				    public void run() {
						VeldeTixView.sharedAdView(UnityPlayer.currentActivity).startSession();
				    }
				}  
			);	
	  }
	
	public void loadAd() 
	  {
		Log.d("Unity", ">>VELDETIX LOAD<<");
		// Delegates with event index 0, and only this overload writes the LOAD log line.
		this.loadAd(0);
	  }
	
	/**
	 * Unlike the other entry points this overload logs nothing itself, so a call made with an
	 * explicit index leaves no LOAD line in the log.
	 */
	public void loadAd(final int eventIndex)
	  {
		UnityPlayer.currentActivity.runOnUiThread(
				new Runnable() {
				    public void run() {
		               VeldeTixView.sharedAdView(UnityPlayer.currentActivity).loadAd(eventIndex);
				    }
				}  
			);	
	  }
	
	public void showAd()
	  {
		Log.d("Unity", ">>VELDETIX SHOW<<");
		UnityPlayer.currentActivity.runOnUiThread(
				new Runnable() {
				    public void run() {
						VeldeTixView.sharedAdView(UnityPlayer.currentActivity).showAd();
				    }
				}  
			);	
	  }
	
	public void closeAd()
	  { 
		Log.d("Unity", ">>VELDETIX CLOSE<<");
		UnityPlayer.currentActivity.runOnUiThread(
				new Runnable() {
				    public void run() {
						VeldeTixView.sharedAdView(UnityPlayer.currentActivity).closeAd();
				    }
				}  
			);	
	  }
	
	public void setTimeoutInterval(final int timeoutInterval) 
	  {
		UnityPlayer.currentActivity.runOnUiThread(
				new Runnable() {
				    public void run() {
				    	VeldeTixView.sharedAdView(UnityPlayer.currentActivity).setTimeoutInterval(timeoutInterval);
				    }
				}  
			);	
	  }
	
	public void setInAppPurchaseCount(final int count)
	  {
		UnityPlayer.currentActivity.runOnUiThread(
				new Runnable() {
				    public void run() {
				    	VeldeTixView.sharedAdView(UnityPlayer.currentActivity).setInAppPurchaseCount(count);
				    }
				}  
			);	
		 
	  }
	
	public String getTestDeviceId() 
	  {
		// Runs on the calling thread and returns the value directly, instead of posting to the UI
		// thread like the other methods.
		return VeldeTixView.sharedAdView(UnityPlayer.currentActivity).getTestDeviceId();
	  }

	/**
	 * The boolean and int overloads are chosen at compile time by the argument type, and each
	 * forwards to the matching overload on the view.
	 */
	public void setCustomParameter(final int index, final boolean value) 
	  {
		UnityPlayer.currentActivity.runOnUiThread(
				new Runnable() {
				    public void run() {
				    	VeldeTixView.sharedAdView(UnityPlayer.currentActivity).setCustomParameter(index, value);
				    }
				}  
			);	
		
	  }
	
	public void setCustomParameter(final int index, final int value) 
	  {
		UnityPlayer.currentActivity.runOnUiThread(
				new Runnable() {
				    public void run() {
				    	VeldeTixView.sharedAdView(UnityPlayer.currentActivity).setCustomParameter(index, value);
				    }
				}  
			);	
		
		
	  }
	

}
