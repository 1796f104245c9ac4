/*
 * Process-wide holder for two in-memory caches: ad requests keyed by event index, and ad bitmaps
 * keyed by the file-name part of their path. Callers reach the single instance through
 * getSharedCache. The bitmap table keeps at most two entries and evicts one when a new name
 * arrives. clearImage recycles every cached bitmap before emptying the table, and getImage reports
 * an entry whose bitmap has been recycled as missing and drops it.
 */
package com.veldetix.ads;

import android.graphics.Bitmap;

import java.util.Enumeration;
import java.util.Hashtable;

class VeldeTixCache  implements VeldeTixPrivate
{
    // construct
	public VeldeTixCache() {
		super();
		requestCacheTable = new Hashtable<Integer, VeldeTixRequest>();
	    imageCacheTable = new Hashtable<String, Bitmap>();
	}
	
	// singleton pattern
	private static VeldeTixCache instance;
	/**
	 * Not synchronized itself; each Hashtable call is synchronized on its own table.
	 */
	public static VeldeTixCache getSharedCache() {
		   if(instance == null) instance = new VeldeTixCache();
		   return instance;
	    }
	
	private final int imageLimitCount = 2;
	private Hashtable<Integer, VeldeTixRequest> requestCacheTable;
    private Hashtable<String, Bitmap> imageCacheTable;
    
	public VeldeTixRequest getRequest(int eventIndex) {
		if(requestCacheTable == null) requestCacheTable =  new Hashtable<Integer, VeldeTixRequest>();
		VeldeTixRequest request = null;
		try {
			request = requestCacheTable.get(eventIndex);
		} catch (Exception e) {
			request = null;
		}
		return request;
	}
	
	public void setRequest(VeldeTixRequest cachedAdRequest, int eventIndex) {
		try {
			requestCacheTable.put(eventIndex, cachedAdRequest);
		} catch (Exception e) {
			
		}
	}
	
	public void removeRequest(int eventIndex) {
		try {
			requestCacheTable.remove(eventIndex);
		} catch (Exception e) {
			
		}
	}

	public Bitmap getImage(String imagePath) {
    	// Keys by the text after the last '/', so "a/b/ad.png" and "c/ad.png" share the key
    	// "ad.png". A path with no '/' gives lastIndexOf -1 and uses the whole string.
    	String filename = imagePath.substring(imagePath.lastIndexOf('/')+1, imagePath.length());
    	Bitmap adImage = imageCacheTable.get(filename);
        // check image recycled
        if(adImage!=null && adImage.isRecycled()) {
        	removeImage(filename);
        	adImage = null;
        }
    	return adImage;
    }
	
	public void setImage(String imagePath, Bitmap adImage) {
		String filename = imagePath.substring(imagePath.lastIndexOf('/')+1, imagePath.length());
		// A name already present is left as it is, so a second bitmap for the same file name is
		// not stored. With two entries present, the entry removed is the first key the Hashtable
		// enumeration yields, which does not follow insertion order.
		if(!imageCacheTable.containsKey(filename)){
			// limit cache
			if(imageCacheTable.size() >= imageLimitCount) removeImage(imageCacheTable.keys().nextElement());
			// put image in table
			imageCacheTable.put(filename, adImage);
		}
	}
	
	private void removeImage(String filename){
		imageCacheTable.remove(filename);
	}
	
	public void clearRequest() {
		requestCacheTable.clear();
	}
	
	public void clearImage() {
		// Each bitmap is recycled before the table is cleared, so any other holder of one is left
		// with a recycled bitmap.
		Enumeration<Bitmap> e = imageCacheTable.elements();
		while (e.hasMoreElements()) {
		     e.nextElement().recycle();
		}
		imageCacheTable.clear();
	}
	
	public void clearAll() {
		clearRequest();
		clearImage();
	}
}
