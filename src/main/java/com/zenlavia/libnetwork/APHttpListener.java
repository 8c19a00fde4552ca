/*
 * Success and failure callbacks, each given a status code, a response object and a text message.
 */
package com.zenlavia.libnetwork;

public interface APHttpListener {
	public void onSuccess(final int statusCode, final   APHttpResponse response, final String message);
	public void onFailure(final int statusCode,final  APHttpResponse response,final String message);
}
