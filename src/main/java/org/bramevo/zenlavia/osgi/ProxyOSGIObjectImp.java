/*
 * Maps an arbitrary object to the OSGi bundle that owns its class, based on which class loader
 * defined it, and offers this lookup as the ProxyOSGIObject service between start and stop.
 * Objects from other loaders resolve to bundle 0.
 */
package org.bramevo.zenlavia.osgi;

import org.zenlavia.Bundle.ProxyOSGIObject;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.bramevo.zenlavia.BundleInfo;
import org.bramevo.zenlavia.Oscar;
import org.bramevo.moduleloader.ModuleClassLoader;
import org.bramevo.moduleloader.MyPluginClassLoader;

/**
 * Finds the bundle whose class loader loaded a given object's class.
 */
public class ProxyOSGIObjectImp implements BundleActivator,ProxyOSGIObject
{
	private ServiceRegistration m_reg = null;
	private Oscar oscar = null;
	
	public ProxyOSGIObjectImp(Oscar oscar)
	{
		this.oscar = oscar;
	}
	
	public void start(BundleContext context) throws Exception
	{
		m_reg = context.registerService(ProxyOSGIObject.class.getName(), this, null);
	}
	public void stop(BundleContext context) throws Exception
	{
		m_reg.unregister();
	}
	
	@Override
	public Bundle getBundleByObject(Object o) 
	{
		// A null argument throws NullPointerException here.
		ClassLoader mcl = o.getClass().getClassLoader();
		// A plugin loader is resolved through its parent module loader from getFather. The module
		// id is then mapped to a bundle id by BundleInfo.
		if (mcl instanceof MyPluginClassLoader)
		{
			ModuleClassLoader mcl1 = ((MyPluginClassLoader)mcl).getFather();
			return oscar.getBundle(BundleInfo.getBundleIdFromModuleId(mcl1.getM_module().getId()));
		}
		if (mcl instanceof ModuleClassLoader)
		{
			ModuleClassLoader mcl1 = ((ModuleClassLoader)mcl);
			return oscar.getBundle(BundleInfo.getBundleIdFromModuleId(mcl1.getM_module().getId()));
		}
		
		// Fallback for classes from any other loader, such as platform classes: bundle 0.
		return oscar.getBundle(0);
	}

}
