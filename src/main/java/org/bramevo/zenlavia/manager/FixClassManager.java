/*
 * Process-wide singleton holding host class-name patterns; FixClassManager tests a class name
 * against them, and an entry ending in ".*" matches by prefix. The constructor is public, so
 * instances can also exist outside getInstance.
 */
package org.bramevo.zenlavia.manager;

import java.util.ArrayList;
import java.util.List;

/**
 * 修复Class管理器
 *
 */
public class FixClassManager {

	private static FixClassManager _instance = null;
	
	public static synchronized FixClassManager getInstance()
	{
		if(_instance==null)
		{
			_instance = new FixClassManager();
		}
		return _instance;
	}
	private List<String> fixclass = new ArrayList<String>();
	/**
	 * 可修改，可支持 *号通配
	 */
	public FixClassManager() {
		fixclass.add("org.zenlavia.ActivityLifecycle.*");
		fixclass.add("org.zenlavia.app.*");
		fixclass.add("org.zenlavia.Bundle.*");
		fixclass.add("org.osgi.service.*");
		fixclass.add("org.osgi.framework.*");
	} 

	/**
	 * 验证是否在列表中
	 * @param classname
	 * @return
	 */
	public boolean FixHostClass(String classname) {
		// Example: "org.osgi.framework.Bundle" matches "org.osgi.framework.*" because it starts
		// with "org.osgi.framework"; no trailing dot is kept, so "org.osgi.frameworkX" matches
		// too.
		for(String clazz : fixclass) {
			if(clazz.endsWith(".*")) {
				clazz = clazz.replace(".*","");
				if(classname.startsWith(clazz))
					return true;
			} else {
				return classname.equals(clazz);
			}
		}
		return false;
	}

}
