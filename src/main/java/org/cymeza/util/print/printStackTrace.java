package org.cymeza.util.print;

import android.util.Log;

import org.bramevo.zenlavia.osgi.LoggerManager;

/**
 * A logger for one TAG. A record whose level is at least the level given to the constructor is
 * written to logcat; every record is also handed to the LoggerService listeners that registered
 * with LoggerManager for LoggerManager.module.
 */
public class printStackTrace {

	private final String TAG;
	private final int level;
	/**
	 * true: logcat gets the whole stack trace; false: only the Throwable's own line.
	 */
	private final boolean showStack;

	public printStackTrace(String TAG, int level) {
		this(TAG, level, true);
	}

	public printStackTrace(String TAG, int level, boolean showStack) {
		this.TAG = TAG;
		this.level = level;
		this.showStack = showStack;
	}

	/**
	 * @param level a android.util.Log level (2 VERBOSE … 6 ERROR)
	 * @param t     may be null
	 * @param msg   any object; a Class or a String in the callers
	 */
	public void logger(int level, Throwable t, Object msg) {
		String text = msg == null ? "" : (msg instanceof Class ? ((Class<?>) msg).getName() : msg.toString());
		if (level >= this.level) {
			String line = text;
			if (t != null) {
				line = (text.length() > 0 ? text + "\n" : "")
						+ (showStack ? Log.getStackTraceString(t) : t.toString());
			}
			Log.println(level, TAG, line);
		}
		try {
			LoggerManager.getInstance().logger(LoggerManager.module, TAG, level, t, text);
		} catch (Throwable e) {
			// a listener's failure must not turn a log call into an error of the caller
		}
	}
}
