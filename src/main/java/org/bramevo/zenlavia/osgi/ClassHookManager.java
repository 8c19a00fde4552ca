/*
 * Collects ClassHook callbacks that bundles register through the ClassHookService this class
 * publishes. As a ClassHandler for module loading, it asks those hooks in registration order
 * whether they handle a class name, and the first hook that does loads the class. Each lookup
 * copies the hook list under its lock and then iterates the copy, so hooks can be added or removed
 * while a lookup runs.
 */
package org.bramevo.zenlavia.osgi;

import java.util.ArrayList;

import org.zenlavia.Bundle.ClassHook;
import org.zenlavia.Bundle.ClassHookService;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.bramevo.zenlavia.manager.ClassHandler;
import org.bramevo.moduleloader.Module;

public class ClassHookManager
		implements BundleActivator, ClassHookService, ClassHandler {
	/**
	 * Hooks in registration order with no duplicates, guarded by synchronizing on the list itself.
	 */
	private ArrayList<ClassHook> mClassHookCallbacks;
	private ServiceRegistration m_reg = null;
	
	public ClassHookManager() {
		mClassHookCallbacks = new ArrayList<ClassHook>();
	}
	

	public void start(BundleContext context) throws Exception {
		m_reg=context.registerService(ClassHookService.class.getName(), this, null);
	}

	public void stop(BundleContext context) throws Exception {
		m_reg.unregister();
	}

	@Override
	public boolean isHandler(Module module, String name) {
		boolean ishandler = false;
		// The loop stops at the first hook that claims the name. With no hooks registered, the
		// result stays false.
		Object[] hooks = collectClassHookCallbacks();
		if (hooks != null) {
			for (int i = 0; i < hooks.length; i++) {
				ishandler = ((ClassHook) hooks[i]).isHandler(name);
				if (ishandler) {
					break;
				}
			}
		}
		return ishandler;
	}

	@Override
	public Class loadClassFinish(Module module, Class clazz) {
		return null;
	}

	@Override
	public Object loadClass(Module module, String name) {
		ClassHook hook;
		boolean ishandler = false;
		Object[] hooks = collectClassHookCallbacks();
		if (hooks != null) {
			for (int i = 0; i < hooks.length; i++) {
				hook = ((ClassHook) hooks[i]);
				ishandler = hook.isHandler(name);
				if (ishandler) {
					// Only the first hook that claims the name loads the class, and later hooks
					// are not asked even if this returns null.
					return hook.loadClass(name);
				}
			}
		}
		return null;
	}

	@Override
	public void registerHook(BundleContext context,ClassHook hook) {
		synchronized (mClassHookCallbacks) {
			// contains compares with equals, so registering the same hook twice keeps one entry.
			if (!mClassHookCallbacks.contains(hook))
				mClassHookCallbacks.add(hook);
		}
	}

	@Override
	public void unregisterHook(BundleContext context, ClassHook hook) {
		synchronized (mClassHookCallbacks) {
			mClassHookCallbacks.remove(hook);
		}
	}

	private Object[] collectClassHookCallbacks() {
		Object callbacks[] = null;
		synchronized (mClassHookCallbacks) {
			if (mClassHookCallbacks.size() > 0) {
				// Returns null instead of an empty array when there are no hooks, and both callers
				// check for it.
				callbacks = mClassHookCallbacks.toArray();
			}
		}
		return callbacks;
	}
}
