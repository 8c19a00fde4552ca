/*
 * Lets code running inside plugin bundles temporarily present a given Application as the process's
 * initial application and system context, then put the originals back. start registers this object
 * as the ProxyInitApplication service and reads ActivityThread's mInitialApplication and
 * mSystemContext by reflection, keeping both as the values to restore. InAppliction writes the
 * given Application into mInitialApplication and installs that Application's innermost base
 * context as mSystemContext. OutAppliction writes the saved pair back. The swapped flag ties the
 * two calls together: repeated InAppliction calls keep the first saved context, and OutAppliction
 * re-arms the capture.
 */
package org.bramevo.zenlavia.osgi;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;

import org.zenlavia.Bundle.ProxyInitApplication;
import org.cymeza.util.Reflict.RefInvoke;
import org.bramevo.moduleloader.Smith;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.bramevo.zenlavia.Oscar;

public class ProxyInitApplicationImp implements BundleActivator,ProxyInitApplication
{

	/**
	 * Filled only by start and never by InAppliction, so OutAppliction always restores the
	 * application seen at start, or null if start never read it.
	 */
	private Application mInitialApplication = null;
	/**
	 * Context that OutAppliction writes back; taken in start and again by the first InAppliction
	 * after each restore.
	 */
	private Object mSystemContext;
	/** True from InAppliction until OutAppliction. */
	private boolean swapped = false;
	private ServiceRegistration m_reg = null;
	
	private Oscar oscar = null;
	
	/**
	 * Default class name; the constructor replaces it with the canonical name of Oscar's system
	 * ContextImpl class, which names the class whose mPackageManager field InAppliction writes.
	 */
	private String ContextImplClassName = "android.app.ContextImpl";
	
	public ProxyInitApplicationImp(Oscar oscar)
	{
		this.oscar = oscar;
		ContextImplClassName = oscar.getSystemContextImpl().getClass().getCanonicalName();
	}
	
	public void start(BundleContext context) throws Exception
	{
		// The service is registered before the reflective reads, so it stays registered even if a
		// read fails; the three caught exceptions are only printed, leaving the saved fields null.
		m_reg = context.registerService(ProxyInitApplication.class.getName(), this, null);
		try
		{
			Object activityThread = oscar.getActivityThread();
			Smith<Object> smInitialApplication = new Smith<Object>(activityThread,"mInitialApplication");
			mInitialApplication = (Application)smInitialApplication.get();
			
			Smith<Object> smSystemContext = new Smith<Object>(activityThread,"mSystemContext");
			mSystemContext = smSystemContext.get();
			
			
		} catch (IllegalArgumentException e)
		{
			e.printStackTrace();
			
		} catch (NoSuchFieldException e)
		{
			e.printStackTrace();
			
		} catch (IllegalAccessException e)
		{
			e.printStackTrace();
		}
	}
	public void stop(BundleContext context) throws Exception
	{
		m_reg.unregister();
	}
	
	/**
	 * Returns false on any of the three caught reflection failures. Writes made before the failing
	 * step, such as mInitialApplication, stay in effect.
	 */
	@Override
	public boolean InAppliction(Application appliction) 
	{
		try
		{
			Object activityThread = oscar.getActivityThread();
			Smith<Object> smInitialApplication = new Smith<Object>(activityThread,"mInitialApplication");
			smInitialApplication.set(appliction);
			
			Smith<Object> smSystemContext = new Smith<Object>(activityThread,"mSystemContext");
			// Saves the current system context unless an earlier InAppliction's swap is still in
			// place, so OutAppliction restores the one from before the first InAppliction.
			if (!swapped)
				mSystemContext = smSystemContext.get();
			
			
			Context baseContext = appliction;
			// Unwraps nested ContextWrappers down to the innermost non-wrapper context; e.g.
			// Application → ContextImpl takes one step. The loop stops early if a wrapper's base
			// is null.
			while (baseContext instanceof ContextWrapper) 
			{
				Context b = ((ContextWrapper) baseContext).getBaseContext();
				if (b != null) 
				{
					baseContext = b;
				} 
				else
				{
					break;
				}
			}
			
			// The base context's mPackageManager is set to the application's package manager
			// before that context becomes the system context.
			RefInvoke.setFieldOjbect(ContextImplClassName, "mPackageManager", baseContext, appliction.getPackageManager());
			smSystemContext.set(baseContext);
			// Marks the swap so a second InAppliction before OutAppliction leaves the saved
			// original context untouched.
			swapped = true;
		} catch (IllegalArgumentException e)
		{
			e.printStackTrace();
			return false;
		} catch (NoSuchFieldException e)
		{
			e.printStackTrace();
			return false;
		} catch (IllegalAccessException e)
		{
			e.printStackTrace();
			return false;
		}
		// Reached only when every reflection step succeeded.
		return true;
	}

	@Override
	public boolean OutAppliction() 
	{
		try
		{
			Object activityThread = oscar.getActivityThread();
			Smith<Object> smInitialApplication = new Smith<Object>(activityThread,"mInitialApplication");
			smInitialApplication.set(mInitialApplication);
			
			Smith<Object> smSystemContext = new Smith<Object>(activityThread,"mSystemContext");
			smSystemContext.set(mSystemContext);
			// Cleared only after both writes succeed; the next InAppliction then captures the
			// current system context again.
			swapped = false;
		} catch (IllegalArgumentException e)
		{
			e.printStackTrace();
			return false;
		} catch (NoSuchFieldException e)
		{
			e.printStackTrace();
			return false;
		} catch (IllegalAccessException e)
		{
			e.printStackTrace();
			return false;
		}
		return true;
	}
}
