package org.bramevo.moduleloader;

import org.bramevo.zenlavia.manager.ClassHandler;

/**
 * One revision of a bundle: its id is "bundleId.revision", its classes come from the file at path.
 */
public class Module {
	private final String id;
	private final String path;
	private final ClassLoader host;
	private final ClassHandler handler;
	private ModuleClassLoader loader;

	public Module(String id, String path, ClassLoader host, ClassHandler handler) {
		this.id = id;
		this.path = path;
		this.host = host;
		this.handler = handler;
	}

	public String getId() {
		return id;
	}

	public String getPath() {
		return path;
	}

	public ClassHandler getClassHandler() {
		return handler;
	}

	public synchronized ModuleClassLoader getClassLoader() {
		if (loader == null) {
			loader = new ModuleClassLoader(this, host);
		}
		return loader;
	}

	/** Drops the class loader and closes the file; the next getClassLoader opens it again. */
	public synchronized void close() {
		if (loader != null) {
			loader.close();
			loader = null;
		}
	}
}
