package org.bramevo.moduleloader;

/**
 * Defines a bundle's own classes from its file. Every lookup a bundle class makes goes to its father,
 * the module's ModuleClassLoader, which decides between the host's classes and the bundle's own.
 */
public class MyPluginClassLoader extends PlugPathClassLoader {
	private final ModuleClassLoader father;

	public MyPluginClassLoader(String path, ModuleClassLoader father) {
		super(path, father);
		this.father = father;
	}

	public ModuleClassLoader getFather() {
		return father;
	}

	@Override
	protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
		return father.loadClass(name);
	}

	/** The bundle's own class, defined from the file once; null when the file doesn't hold it. */
	synchronized Class<?> loadOwnClass(String name) throws ClassNotFoundException {
		Class<?> c = findLoadedClass(name);
		if (c == null && hasClass(name)) {
			c = findClass(name);
		}
		return c;
	}

	java.net.URL getOwnResource(String name) {
		return findResource(name);
	}
}
