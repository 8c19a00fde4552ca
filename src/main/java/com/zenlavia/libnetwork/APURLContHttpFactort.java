/*
 * Provides one lazily built factory that hands out HTTP clients and adapts listeners to string
 * responses. getInstance uses double-checked locking on the volatile field, so concurrent first
 * callers still get a single instance. getHttpClient creates a new client on each call, so callers
 * do not share connection state; a constructor failure returns null.
 */
package com.zenlavia.libnetwork;

import java.io.IOException;

public class APURLContHttpFactort implements APHttpFactory {
	private static volatile APURLContHttpFactort mInstance;
	private APURLContHttpClient httpClient;
	private APURLContHttpFactort(){
		try {
			httpClient = new APURLContHttpClient();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static APURLContHttpFactort getInstance() {
	    if (null == mInstance) {
	        synchronized (APURLContHttpFactort.class) {  
	            if (null == mInstance) {
	            	mInstance = new APURLContHttpFactort();
	            }
	        }
	    }
	    return mInstance;
	}
	
	
	@Override
	public APHttpClient getHttpClient() {
		try {
			return new APURLContHttpClient();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	

	@Override
	public APHttpListener getHttpListener(final APHttpListener apHttpListener) {
		// Lets the given raw listener receive the body as an APSimpleHttpResponse through its own
		// raw callbacks.
		return new APSimpleHttpListener(){

			@Override
			public void onSuccess(int statusCode,
					APSimpleHttpResponse response, String message) {
				apHttpListener.onSuccess(statusCode, response, message);
			}

			@Override
			public void onFailure(int statusCode,
					APSimpleHttpResponse response, String message) {
				apHttpListener.onFailure(statusCode, response, message);
			}
			
		};
	}
	
	/**
	 * The response type that listeners from getHttpListener deliver.
	 */
	public Class getResponsTypeClass(){
		return APSimpleHttpResponse.class;
	}
	

}
