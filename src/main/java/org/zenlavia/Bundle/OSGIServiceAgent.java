package org.zenlavia.Bundle;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

/**
 * Looks a service up by its class through a BundleContext. With cache the service found is kept
 * while it stays registered; with nocache every getService looks it up again, so a service
 * registered later is found.
 */
public class OSGIServiceAgent<T> {
	public static final int nocache = 0;
	public static final int cache = 1;

	private final BundleContext context;
	private final Class<T> clazz;
	private final int mode;
	private T service;
	private ServiceReference cached;

	public OSGIServiceAgent(BundleContext context, Class<T> clazz) {
		this(context, clazz, nocache);
	}

	public OSGIServiceAgent(BundleContext context, Class<T> clazz, int mode) {
		this.context = context;
		this.clazz = clazz;
		this.mode = mode;
	}

	/** The service, or null when none is registered under the class's name. */
	@SuppressWarnings("unchecked")
	public T getService() {
		if (mode == cache && service != null && cached.getBundle() != null) {
			return service;
		}
		ServiceReference reference = context.getServiceReference(clazz.getName());
		if (reference == null) {
			return null;
		}
		T found = (T) context.getService(reference);
		if (mode == cache) {
			service = found;
			cached = reference;
		} else {
			context.ungetService(reference);
		}
		return found;
	}
}
