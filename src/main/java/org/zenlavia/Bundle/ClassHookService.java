package org.zenlavia.Bundle;

import org.osgi.framework.BundleContext;

/** Registers class hooks; the first registered hook that handles a name answers. */
public interface ClassHookService {
	void registerHook(BundleContext context, ClassHook hook);

	void unregisterHook(BundleContext context, ClassHook hook);
}
