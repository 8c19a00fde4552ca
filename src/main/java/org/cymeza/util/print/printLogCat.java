package org.cymeza.util.print;

import android.util.Log;

/**
 * Static logging by class: the tag is the simple name of the class that logs.
 */
public class printLogCat {

	public static final String TAG = "printLogCat";

	public static void error(Class<?> clazz, String msg) {
		Log.e(tag(clazz), "" + msg);
	}

	public static void debug(Class<?> clazz, String msg) {
		Log.d(tag(clazz), "" + msg);
	}

	/**
	 * A line with no class to name it, written at info level under TAG.
	 */
	public static void printlnWriter(String msg) {
		Log.i(TAG, "" + msg);
	}

	private static String tag(Class<?> clazz) {
		return clazz == null ? TAG : clazz.getSimpleName();
	}
}
