package org.cymeza.androidPlugin.util;

import org.osgi.framework.BundleContext;

/**
 * Records that an authorisation failed: BusinessAuthManager stores suc here when the host is not
 * authorised, and ZenlaviaRunManager shows the error and shuts the framework down when it finds
 * suc. State only: nothing here clears or skips that.
 */
public class AuthERRORSetting {

	/** The value meaning "the authorisation failed". */
	public static final int suc = 1;

	private static AuthERRORSetting instance = null;

	private volatile int isAuth = 0;

	private AuthERRORSetting() {
	}

	public static synchronized AuthERRORSetting getInstance() {
		if (instance == null) {
			instance = new AuthERRORSetting();
		}
		return instance;
	}

	public int getIsAuth() {
		return isAuth;
	}

	/**
	 * @param context the context of the bundle whose check stores the value (not needed to store it)
	 */
	public void setIsAuth(BundleContext context, int isAuth) {
		this.isAuth = isAuth;
	}
}
