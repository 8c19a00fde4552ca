/*
 * Publishes this object as the FrameworkInstance service while its bundle activator runs, and
 * forwards each FrameworkInstance method to oscar. Bundle id 0 is treated as the system bundle.
 */
package org.bramevo.zenlavia.osgi;

import android.content.Context;
import android.util.DisplayMetrics;

import java.util.List;

import org.zenlavia.app.AsyncCallBack;
import org.zenlavia.app.FrameworkInstance;
import org.zenlavia.app.PropertyInstance;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.bramevo.zenlavia.BundleImpl;
import org.bramevo.zenlavia.Oscar;

/**
 * Publishes this object as the FrameworkInstance service and forwards calls to oscar. Both start
 * overloads start oscar, as FrameworkFactory does.
 */
public class ZenlaviaProxy implements BundleActivator,FrameworkInstance {
	private ServiceRegistration m_reg =null;
	private Oscar oscar=null;
	public ZenlaviaProxy(Oscar oscar) {
		this.oscar=oscar;
	}
	@Override
	public void start(BundleContext context) throws Exception {		
		m_reg = context.registerService(FrameworkInstance.class.getName(),this, null);
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		m_reg.unregister();
	}
	@Override
	public void start(List activatorList, Context appContext,
			PropertyInstance property, DisplayMetrics metrics)
			throws Exception {
		oscar.start(activatorList, appContext, property, metrics);
	}
	/**
	 * Exceptions from oscar.start go to callback.onFail and are not thrown. onSuccess is called
	 * only when start returns normally, and it receives this proxy.
	 */
	@Override
	public void start(List activatorList, Context appContext,
			PropertyInstance property, DisplayMetrics metrics,
			AsyncCallBack callback) throws Exception {
		try {
			oscar.start(activatorList, appContext, property, metrics);
		} catch (Exception e) {
			callback.onFail(e);
			return;
		}
		callback.onSuccess(this);
	}
	@Override
	public void shutdown() {
		oscar.shutdown();
		
	}
	@Override
	public int getFrameworkStatus() {
		return oscar.getFrameworkStatus();
	}
	@Override
	public Bundle getSystemBundle() {
		// Id 0 is looked up as the system bundle.
		return oscar.getBundle(0);
	}
	@Override
	public BundleContext getSystemBundleContext() {
		// The cast to BundleImpl gives access to the bundle info's context. It fails if bundle 0
		// is another Bundle type or absent.
		BundleImpl bundle=(BundleImpl)oscar.getBundle(0);
		return bundle.getInfo().getContext();
	}
	@Override
	public void setMetrics(DisplayMetrics metrics) {
		oscar.setMetrics(metrics);
	}
}
