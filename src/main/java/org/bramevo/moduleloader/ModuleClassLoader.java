package org.bramevo.moduleloader;

import java.net.URL;

import org.bramevo.zenlavia.manager.ClassHandler;
import org.bramevo.zenlavia.manager.FixClassManager;

/**
 * The class loader of one module (a bundle revision). Host API classes (FixClassManager) come from the
 * host, then class hooks may answer (not about the loads they make themselves), then the bundle's own
 * classes from its file, then the host's.
 */
public class ModuleClassLoader extends ClassLoader {
	private final Module m_module;
	private final ClassLoader host;
	private final MyPluginClassLoader plugin;
	/** Set on a thread while the class handlers run on it. */
	private static final ThreadLocal<Boolean> handlerRunning = new ThreadLocal<Boolean>();

	public ModuleClassLoader(Module module, ClassLoader host) {
		super(host);
		this.m_module = module;
		this.host = host;
		// a module without a file (the system bundle's) loads the host's classes only
		this.plugin = module.getPath() == null ? null : new MyPluginClassLoader(module.getPath(), this);
	}

	public Module getM_module() {
		return m_module;
	}

	@Override
	protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
		if (FixClassManager.getInstance().FixHostClass(name)) {
			return host.loadClass(name);
		}
		ClassHandler handler = m_module.getClassHandler();
		// the loads a class hook makes while it runs (its own code's, java.* included) skip the hooks
		if (handler != null && handlerRunning.get() == null) {
			handlerRunning.set(Boolean.TRUE);
			try {
				Object o = handler.isHandler(m_module, name) ? handler.loadClass(m_module, name) : null;
				if (o instanceof Class) {
					return (Class<?>) o;
				}
			} finally {
				handlerRunning.remove();
			}
		}
		Class<?> c = plugin == null ? null : plugin.loadOwnClass(name);
		if (c != null) {
			if (handler != null) {
				Class<?> fixed = handler.loadClassFinish(m_module, c);
				if (fixed != null) {
					return fixed;
				}
			}
			return c;
		}
		return host.loadClass(name);
	}

	@Override
	public URL getResource(String name) {
		URL url = plugin == null ? null : plugin.getOwnResource(name);
		return url != null ? url : host.getResource(name);
	}

	public void close() {
		if (plugin != null) {
			plugin.close();
		}
	}
}
