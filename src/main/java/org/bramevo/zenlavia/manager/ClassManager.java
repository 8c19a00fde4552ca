/*
 * Composite ClassHandler that forwards each request to its registered handlers in insertion order.
 */
package org.bramevo.zenlavia.manager;

import java.util.ArrayList;
import java.util.List;

import org.bramevo.moduleloader.Module;

/**
 * 加载Class代理
 * 
 *
 */
public class ClassManager implements ClassHandler{
	
	private List<ClassHandler> handlers=new ArrayList<ClassHandler>();

	/**
	 * The first handler whose isHandler accepts the name decides the result, even when its
	 * loadClass returns null; later handlers are not tried.
	 */
	public Object loadClass(Module m_module, String name) {
		for(int i=0;i< handlers.size();i++)
		{
			ClassHandler h=handlers.get(i);
			if(h.isHandler(m_module, name))
			{
				return h.loadClass(m_module, name);
			}
		}
		return null;
	}

	/**
	 * Claims every name; the real selection happens inside loadClass.
	 */
	public boolean isHandler(Module m_module, String name) {
		return true;
	}

	public void addHandler(ClassHandler handler)
	{
		// A handler already present, judged by equals, is not added again, so it is never asked
		// twice per lookup.
		if(!handlers.contains(handler))
		{
			handlers.add(handler);
		}
	}
	
	public void removeHandler(ClassHandler handler)
	{
		handlers.remove(handler);
	}
	
	public void clearHandler()
	{
		handlers.clear();
	}


	/**
	 * Unlike loadClass, every handler is asked in order regardless of isHandler, and the first
	 * non-null class wins; null means none substituted one.
	 */
	public Class loadClassFinish(Module m_module, Class sclass) {
		for(int i=0;i< handlers.size();i++)
		{
			ClassHandler h=handlers.get(i);
			Class o= h.loadClassFinish(m_module, sclass);
			if(o!=null)
			{
				return o;
			}
		}
		return null;
	}

}
