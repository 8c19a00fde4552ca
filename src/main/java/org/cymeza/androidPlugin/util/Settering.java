package org.cymeza.androidPlugin.util;

/**
 * Framework-wide switches. openTheme is set by ThemeAuthManager's check and read by ThemeManager
 * and check2apk; it is off until that check turns it on.
 */
public class Settering {

	private static Settering instance = null;

	private volatile boolean openTheme = false;

	private Settering() {
	}

	public static synchronized Settering getInstance() {
		if (instance == null) {
			instance = new Settering();
		}
		return instance;
	}

	public boolean isOpenTheme() {
		return openTheme;
	}

	public void setOpenTheme(boolean openTheme) {
		this.openTheme = openTheme;
	}
}
