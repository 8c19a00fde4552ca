/*
 * Stands in as a ContentResolver that hands every provider acquire, release and failure callback
 * to the resolver of the base context through reflection. Before acquiring, it asks the
 * DefualtProvider service, obtained through the service agent on each call, to rewrite the
 * authority. A plugin authority thus resolves to the host proxy provider, while other names pass
 * through unchanged. Reflection failures are logged at VERBOSE and turn into null or false, and
 * release and death callbacks take the provider object as given.
 */
package org.bramevo.ContentProviderHandler;

import android.content.ContentResolver;
import android.content.Context;
import android.content.IContentProvider;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.zenlavia.Bundle.OSGIServiceAgent;
import org.cymeza.util.Reflict.RefInvoke;
import org.cymeza.util.print.printStackTrace;
import org.osgi.framework.BundleContext;

public class ContentResolverImp extends ContentResolver {
	public final static String TAG="cResolver";
	public static printStackTrace logger=new printStackTrace(TAG,Log.ERROR);
	/**
	 * Context whose resolver performs every forwarded call; distinct from the context handed to
	 * super.
	 */
	private Context base=null;
	private OSGIServiceAgent<DefualtProvider> agent = null;
	public ContentResolverImp(Context base,Context context,BundleContext bundleContext) {
		super(context);
		this.base=base;
		// Service agent for DefualtProvider, the interface ContentProviderManager registers itself
		// under when it starts.
		agent = new OSGIServiceAgent<DefualtProvider>(bundleContext, DefualtProvider.class);
	}	
	/**
	 * Returns null if the lookup throws, in which case authorities are forwarded unchanged.
	 */
	private DefualtProvider getDefualtProvider(){
		try {		
			return agent.getService();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	@Override
	protected IContentProvider acquireProvider(Context context, String name) {
		DefualtProvider defualtprovider=this.getDefualtProvider();
		if(defualtprovider!=null){
			name=defualtprovider.getAuthority(name);
		}
		// The method is looked up on the base resolver on every call and made accessible so
		// reflection can call it from outside its class; a null lookup makes this method return
		// null.
		Method method=RefInvoke.getDeclaredMethod(base.getContentResolver(), "acquireProvider", new Class[]{Context.class,String.class});
		if(method!=null){		
			method.setAccessible(true);
			try {
				// An exception thrown inside the base resolver arrives wrapped in
				// InvocationTargetException and, like the other failures, is logged and turned
				// into null.
				return (IContentProvider) method.invoke(base.getContentResolver(), new Object[]{context,name});
			} catch (IllegalArgumentException e) {
				logger.logger(Log.VERBOSE, e,base.getContentResolver().getClass());
				return null;
			} catch (IllegalAccessException e) {
				logger.logger(Log.VERBOSE, e,base.getContentResolver().getClass());
				return null;
			} catch (InvocationTargetException e) {
				logger.logger(Log.VERBOSE, e,base.getContentResolver().getClass());
				return null;
			}
		}else{
			return null;
		}
	}
	@Override
	protected IContentProvider acquireExistingProvider(Context context,
			String name) {
		// Same authority rewriting as acquireProvider, so existing-provider lookups of plugin
		// names also land on the host proxy.
		DefualtProvider defualtprovider=this.getDefualtProvider();
		if(defualtprovider!=null){
			name=defualtprovider.getAuthority(name);
		}
		Method method=RefInvoke.getDeclaredMethod(base.getContentResolver(), "acquireExistingProvider", new Class[]{Context.class,String.class});
		if(method!=null){
			method.setAccessible(true);
			try {
				return (IContentProvider) method.invoke(base.getContentResolver(), new Object[]{ context,name});
			} catch (IllegalArgumentException e) {
				logger.logger(Log.VERBOSE, e,base.getContentResolver().getClass());
				return null;
			} catch (IllegalAccessException e) {
				logger.logger(Log.VERBOSE, e,base.getContentResolver().getClass());
				return null;
			} catch (InvocationTargetException e) {
				logger.logger(Log.VERBOSE, e,base.getContentResolver().getClass());
				return null;
			}
		}else{
			return null;
		}
	}
	@Override
	public boolean releaseProvider(IContentProvider provider) {
		Method method=RefInvoke.getDeclaredMethod(base.getContentResolver(), "releaseProvider", new Class[]{IContentProvider.class});
		if(method!=null){
			method.setAccessible(true);
			try {
				// The Boolean from invoke is unboxed for the return value.
				return (Boolean) method.invoke(base.getContentResolver(), new Object[]{provider});
			} catch (IllegalArgumentException e) {
				logger.logger(Log.VERBOSE, e,base.getContentResolver().getClass());
				return false;
			} catch (IllegalAccessException e) {
				logger.logger(Log.VERBOSE, e,base.getContentResolver().getClass());
				return false;
			} catch (InvocationTargetException e) {
				logger.logger(Log.VERBOSE, e,base.getContentResolver().getClass());
				return false;
			}
		}else{
			return false;
		}
	}
	@Override
	protected IContentProvider acquireUnstableProvider(Context context,
			String name) {
		// Unstable acquisition gets the same authority mapping as the stable paths.
		DefualtProvider defualtprovider=this.getDefualtProvider();
		if(defualtprovider!=null){
			name=defualtprovider.getAuthority(name);
		}
		Method method=RefInvoke.getDeclaredMethod(base.getContentResolver(), "acquireUnstableProvider", new Class[]{Context.class,String.class});
		if(method!=null){
			method.setAccessible(true);
			try {
				return (IContentProvider) method.invoke(base.getContentResolver(), new Object[]{ context,name});
			} catch (IllegalArgumentException e) {
				logger.logger(Log.VERBOSE, e,base.getContentResolver().getClass());
				return null;
			} catch (IllegalAccessException e) {
				logger.logger(Log.VERBOSE, e,base.getContentResolver().getClass());
				return null;
			} catch (InvocationTargetException e) {
				logger.logger(Log.VERBOSE, e,base.getContentResolver().getClass());
				return null;
			}
		}else{
			return null;
		}
	}
	@Override
	public boolean releaseUnstableProvider(IContentProvider icp) {
		// Forwards to the base resolver's releaseUnstableProvider the same way releaseProvider
		// does, with false on any failure.
		Method method=RefInvoke.getDeclaredMethod(base.getContentResolver(), "releaseUnstableProvider", new Class[]{IContentProvider.class});
		if(method!=null){
			method.setAccessible(true);
			try {
				return (Boolean) method.invoke(base.getContentResolver(), new Object[]{icp});
			} catch (IllegalArgumentException e) {
				logger.logger(Log.VERBOSE, e,base.getContentResolver().getClass());
				return false;
			} catch (IllegalAccessException e) {
				logger.logger(Log.VERBOSE, e,base.getContentResolver().getClass());
				return false;
			} catch (InvocationTargetException e) {
				logger.logger(Log.VERBOSE, e,base.getContentResolver().getClass());
				return false;
			}
		}else{
			return false;
		}
	}
	@Override
	public void unstableProviderDied(IContentProvider icp) {
		Method method=RefInvoke.getDeclaredMethod(base.getContentResolver(), "unstableProviderDied", new Class[]{IContentProvider.class});
		if(method!=null){
			method.setAccessible(true);
			try {
				method.invoke(base.getContentResolver(), new Object[]{icp});
			} catch (IllegalArgumentException e) {
				logger.logger(Log.VERBOSE, e,base.getContentResolver().getClass());
			} catch (IllegalAccessException e) {
				logger.logger(Log.VERBOSE, e,base.getContentResolver().getClass());
			} catch (InvocationTargetException e) {
				logger.logger(Log.VERBOSE, e,base.getContentResolver().getClass());
			}
		}
	}
	@Override
	public void appNotRespondingViaProvider(IContentProvider icp) {
		Method method=RefInvoke.getDeclaredMethod(base.getContentResolver(), "appNotRespondingViaProvider", new Class[]{IContentProvider.class});
		if(method!=null){
			method.setAccessible(true);
			try {
				method.invoke(base.getContentResolver(), new Object[]{icp});
			} catch (IllegalArgumentException e) {
				logger.logger(Log.VERBOSE, e,base.getContentResolver().getClass());
			} catch (IllegalAccessException e) {
				logger.logger(Log.VERBOSE, e,base.getContentResolver().getClass());
			} catch (InvocationTargetException e) {
				logger.logger(Log.VERBOSE, e,base.getContentResolver().getClass());
			}
		}
	}

}
