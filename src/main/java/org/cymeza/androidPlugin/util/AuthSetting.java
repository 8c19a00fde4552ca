package org.cymeza.androidPlugin.util;

/**
 * The result of the business authorisation (BusinessAuthManager stores suc here when the host's
 * authorisation entry checks out) and the framework's handler switches, each on when its getter
 * gives 9. This class holds state only; it checks nothing and grants nothing.
 */
public class AuthSetting {

	/** The value stored when the authorisation succeeded. */
	public static final int suc = 1;

	/**
	 * true makes the error message the business one (see manager.error).
	 */
	public static boolean Business = false;

	private static AuthSetting instance = null;

	private volatile int isAuth = 0;

	private AuthSetting() {
	}

	public static synchronized AuthSetting getInstance() {
		if (instance == null) {
			instance = new AuthSetting();
		}
		return instance;
	}

	public int getIsAuth() {
		return isAuth;
	}

	public void setIsAuth(int isAuth) {
		this.isAuth = isAuth;
	}

	/** Shortcut intents of bundles are pointed at the host's proxy activity. */
	public static class ShortcutHandler {
		static int value = 9;

		public static int getShortcutHandler() {
			return value;
		}
	}

	/** Bundles' NotificationManager calls go through MyINotificationManager. */
	public static class NotificationHandler {
		static int value = 9;

		public static int getNotificationHandler() {
			return value;
		}
	}

	/** Bundles get a ContentResolver that maps authorities to bundle providers. */
	public static class ContentProviderHandler {
		static int value = 9;

		public static int getContentProviderHandler() {
			return value;
		}
	}

	/** Bundle services are started and bound through the host's zenlaviaService. */
	public static class ServiceHandler {
		static int value = 9;

		public static int getServiceHandler() {
			return value;
		}
	}

	/** Bundle contexts hand out their own package manager. */
	public static class UseMyPackageManager {
		static int value = 9;

		public static int getUseMyPackageManager() {
			return value;
		}
	}

	/**
	 * Off: a bundle reports the host's package name (bundles run in the host's package); 9: its
	 * own.
	 */
	public static class DefaultBundlePackageName {
		static int value = 0;

		public static int getDefaultBundlePackageName() {
			return value;
		}
	}
}
