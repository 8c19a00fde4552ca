/*
 * Declares GET and POST calls that hand their outcome to a listener instead of returning it.
 */
package com.zenlavia.libnetwork;

public interface APHttpClient {
	public void doGet(String url,  APHttpRequest request, APHttpListener listener);
	public void doPost(String url,  APHttpRequest request, APHttpListener listener) ;
}
