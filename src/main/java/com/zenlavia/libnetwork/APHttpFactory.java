/*
 * Supplies an HTTP client and wraps a given listener into one suited to that client.
 */
package com.zenlavia.libnetwork;

public interface APHttpFactory {
	public APHttpClient getHttpClient();
	public APHttpListener getHttpListener(APHttpListener apHttpListener);
}
