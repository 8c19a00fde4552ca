/*
 * Offers the StartDialog service, which points a dialog's layout inflater at the calling bundle's
 * MyFactory so inflation inside the dialog goes through that bundle's factory.
 */
package org.bramevo.zenlavia.osgi;

import android.app.Dialog;

import org.zenlavia.Bundle.StartDialog;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.bramevo.LayoutInflater.MyFactory;
import org.bramevo.zenlavia.BundleImpl;

public class StartDialogManager implements BundleActivator,StartDialog
{
	private ServiceRegistration m_reg = null;
	public StartDialogManager()
	{
		
	}
	public void start(BundleContext context) throws Exception
	{
		m_reg = context.registerService(StartDialog.class.getName(), this, null);
	}
	public void stop(BundleContext context) throws Exception
	{
		m_reg.unregister();
	}
	@Override
	public Dialog StartDialog(BundleContext context,Dialog mDialog) 
	{
		// Assumes the framework's BundleImpl; the bundle is the one owning the passed context.
		BundleImpl bundle = (BundleImpl)context.getBundle();
		MyFactory mf = bundle.getInfo().getFactory();
		// The factory is created lazily and stored in the bundle's BundleInfo. Later dialogs from
		// the same bundle then reuse it.
		if (mf==null)
		{
			mf = new MyFactory(bundle.getInfo().getAndroidContext());
			bundle.getInfo().setFactory(mf);
		}
		// Android's LayoutInflater.setFactory throws IllegalStateException if that inflater
		// already has a factory, so each dialog should pass through here once.
		mDialog.getLayoutInflater().setFactory(mf);
		return mDialog;
	}
}
