/*
 * Carries an integer error code alongside the usual exception message, taking its codes and
 * default texts from the constants interface it implements. Wrapping another exception keeps it as
 * the cause and sets the code to the unknown-error value. A bare code looks up its default text,
 * and a code with a message keeps the caller's text unchanged.
 */
package com.veldetix.ads;

public class AdException extends Exception implements VeldeTixPrivate {
	private static final long serialVersionUID = 1L;
	private int type;
	
	public AdException(Exception e) {
		super(e);
		this.type = UNKOWN_ERROR;
	}
	/**
	 * getErrorMessage is static so it can be called inside super(...), before the instance exists.
	 */
	public AdException(int type){
		super(getErrorMessage(type));
		this.type = type;
	}
	public AdException(int type, String message) {
		super(message);
		this.type = type;
	}
	
	public int getType(){
		return type;
	}
	
	/**
	 * Any code without a case, including -1 itself, falls through to the unknown-error text.
	 * Example: AD_TIMEOUT, which is 10, returns the timeout text.
	 */
	private static String getErrorMessage(int type){
		String message = UNKOWN_ERROR_MSG;
		switch(type){
		case NO_APIKEY:
			message = NO_APIKEY_MSG;
			break;
		case NO_ACTIVITY:
			message = NO_ACTIVITY_MSG;
			break;
		case NO_NETWORK_STATUS:
			message = NO_NETWORK_STATUS_MSG;
			break;
		case NO_INTERNET_CONNECTION:
			message = NO_INTERNET_CONNECTION_MSG;
			break;
		case NO_DEVICE_ID:
			message = NO_DEVICE_ID_MSG;
			break;
		case AD_TIMEOUT:
			message = AD_TIMEOUT_MSG;
			break;
		case AD_IMPRESSION_EXPIRED:
			message = AD_IMPRESSION_EXPIRED_MSG;
			break;
		case INVALID_ADREQEST_IMPRESSION:
			message = INVALID_ADREQEST_IMPRESSION_MSG;
			break;
		case INVALID_ADREQEST_IMAGE:
			message = INVALID_ADREQEST_IMAGE_MSG;
			break;
		case INVALID_ADREQEST_DISPLAYED:
			message = INVALID_ADREQEST_DISPLAYED_MSG;
			break;
		case INVALID_ADREQEST_CLICKED:
			message = INVALID_ADREQEST_CLICKED_MSG;
			break;
		case INVALID_ADREQEST_ACTIVE:
			message = INVALID_ADREQEST_ACTIVE_MSG;
			break;
		case INVALID_SESSION_REQUEST:
			message = INVALID_SESSION_REQUEST_MSG;
			break;
		case NO_APP_VERSION:
			message = NO_APP_VERSION_MSG;
			break;
		case INVALID_PUSH_RUN_REQUEST:
			message = INVALID_PUSH_RUN_REQUEST_MSG;
			break;			
		default:
			break;
		}
		return message;
	}
}
