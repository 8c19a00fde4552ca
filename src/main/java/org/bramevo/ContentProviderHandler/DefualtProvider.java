/*
 * Maps a requested provider authority to the authority actually resolved.
 */
package org.bramevo.ContentProviderHandler;

public interface DefualtProvider {

	/**
	 * 统一获得auth路线
	 */
	String getAuthority(String authority);

}
