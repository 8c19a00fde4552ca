/*
 * Contract for per-module class-loading hooks: isHandler claims a name, loadClass supplies it, and
 * loadClassFinish may substitute an already loaded class.
 */
package org.bramevo.zenlavia.manager;

import org.bramevo.moduleloader.Module;

public interface ClassHandler {
	public Object loadClass(Module m_module, String name);
	public Class loadClassFinish(Module m_module, Class clazz);
	/**
	 * 是否能使用该class loader加载
	 */
	public boolean isHandler(Module m_module, String name);
}
