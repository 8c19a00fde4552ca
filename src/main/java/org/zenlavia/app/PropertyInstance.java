package org.zenlavia.app;

/**
 * What the host hands the framework at start: its properties and the bundle locations
 * ("file:/path") to install, and to install and start, once the framework is up.
 */
public interface PropertyInstance {
	String getProperty(String key);

	void setProperty(String key, String value);

	String[] AutoInstall();

	String[] AutoStart();

	boolean Debug();
}
