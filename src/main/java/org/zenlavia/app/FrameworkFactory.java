package org.zenlavia.app;

import android.content.Context;

import org.bramevo.zenlavia.Oscar;
import org.osgi.framework.Bundle;

/**
 * The process's framework: start creates Oscar, hands it the properties and starts it; getFrame gives
 * the running framework as a FrameworkInstance.
 */
public class FrameworkFactory {
	private static FrameworkFactory instance = null;
	private Oscar oscar = null;

	public static synchronized FrameworkFactory getInstance() {
		if (instance == null) {
			instance = new FrameworkFactory();
		}
		return instance;
	}

	/**
	 * Starts the framework for context's application with property (null: properties kept in the
	 * default SharedPreferences). A framework already running for the same application is kept.
	 */
	public synchronized FrameworkInstance start(PropertyInstance property, Context context) throws Exception {
		Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		if (oscar != null && oscar.getFrameworkStatus() == Bundle.ACTIVE && oscar.getAppContext() == app) {
			return oscar.getZenlaviaProxy();
		}
		if (oscar != null) {
			oscar.shutdown();
		}
		Oscar o = new Oscar();
		o.start(null, context, property, null);
		oscar = o;
		return oscar.getZenlaviaProxy();
	}

	/** The running framework, or null before start. */
	public synchronized FrameworkInstance getFrame() {
		return oscar == null ? null : oscar.getZenlaviaProxy();
	}
}
