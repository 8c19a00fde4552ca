/*
 * start must run before stop, because stop unregisters the registration that start stored.
 * InitSuccess asks Oscar on each call, while Version returns a fixed literal.
 */
package org.bramevo.zenlavia.osgi;

import org.zenlavia.Bundle.ProxyZenlaviaConfig;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.bramevo.zenlavia.Oscar;

/**
 * Publishes itself as the ProxyZenlaviaConfig service and reports version and init state from
 * Oscar.
 */
public class ProxyZenlaviaConfigImp implements BundleActivator,ProxyZenlaviaConfig{

	private ServiceRegistration m_reg = null;
	private Oscar oscar = null;
	public ProxyZenlaviaConfigImp(Oscar oscar){
		this.oscar=oscar;
	}
	
	@Override
	public void start(BundleContext context) throws Exception {
		m_reg=context.registerService(ProxyZenlaviaConfig.class.getName(), this, null);
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		m_reg.unregister();
	}
	
	@Override
	public String Version() {
		 
		// A literal in code, not read from Oscar or from bundle metadata.
		return "3.9.1";
	}

	@Override
	public boolean InitSuccess() {
		 
		return oscar.checkInitSuccess();
	}

}
