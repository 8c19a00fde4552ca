/*
 * Publishes the lifecycle callback registry service and relays each activity lifecycle event to
 * the registered callbacks. It also keeps a persisted stack of plugin activities whose state was
 * saved. The constructor reads the previous process id and the saved stack from ACache, then
 * stores the current pid. For activities loaded by MyPluginClassLoader, save-state pushes an
 * entry, resume removes the newest matching entry, destroy marks it destroyed, and the next create
 * purges marked entries. pop and getActivity turn an entry back into a Class.
 * mActivityLifecycleCallbacks serves as the lock for the callback list, while la is accessed
 * without a lock.
 */
package org.bramevo.zenlavia.osgi;

import android.app.Activity;
import android.content.res.Configuration;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.zenlavia.ActivityLifecycle.SaveActivity;
import org.zenlavia.ActivityLifecycle.localActivity;
import org.zenlavia.Bundle.Activity.BundleActivityLifecycleCallbacks;
import org.zenlavia.Bundle.Activity.RegActivityLifecycleCallbacks;
import org.cymeza.androidPlugin.util.ACache;
import org.cymeza.util.print.printStackTrace;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleEvent;
import org.osgi.framework.BundleException;
import org.osgi.framework.ServiceRegistration;
import org.osgi.framework.SynchronousBundleListener;
import org.bramevo.zenlavia.BundleImpl;
import org.bramevo.zenlavia.BundleInfo;
import org.bramevo.zenlavia.Oscar;
import org.bramevo.moduleloader.ModuleClassLoader;
import org.bramevo.moduleloader.MyPluginClassLoader;

public class ActivityLifecycleCallbacksManager implements BundleActivator,BundleActivityLifecycleCallbacks {
	public static final String TAG ="ActivityLifecycle";
	static public printStackTrace logger=new printStackTrace(TAG,Log.ERROR);
	private Oscar oscar=null;
	private ACache acache=null;
	private ServiceRegistration m_reg = null;
	private RegActivityLifecycleCallbacks imp=null;
	private String acache_SaveInstanceState="acache_SaveInstanceState";
	private String acache_perpid="acache_perpid";
	private localActivity la=null;
	private int pid=-1;
	/**
	 * Pid stored by the previous construction, or -1 when none was stored or it could not be
	 * parsed.
	 */
	private int perpid=-1;
	private ArrayList<BundleLifecycleCallback>	mActivityLifecycleCallbacks = new ArrayList<BundleLifecycleCallback>();
	public ActivityLifecycleCallbacksManager(Oscar oscar) {
		this.oscar=oscar;
		acache=ACache.get(oscar.getAppContext());
		pid = android.os.Process.myPid();
		try{
			String o=acache.getAsString(acache_perpid);
			if(o!=null&&!o.equals(""))
			perpid=Integer.parseInt(o);
		}catch(Exception e){
			logger.logger(Log.DEBUG, e, "");
			acache.put(acache_perpid, "-1");
		}
		// Stores the current pid so the next construction reads it as perpid.
		acache.put(acache_perpid, ""+pid);
		try{
			// If the stored object cannot be read, the entry is reset and la falls back to a new
			// empty localActivity below.
			Object o=acache.getAsObject(acache_SaveInstanceState);
			if(o!=null)
			la=(localActivity)o;			
		}catch(Exception e){
			logger.logger(Log.DEBUG, e, "");
			acache.put(acache_SaveInstanceState, "");
		}
		if(la==null){
			la=new localActivity();
		}
	}
	@Override
	public void start(BundleContext context) throws Exception {
		imp=new RegActivityLifecycleCallbacksImp();
		m_reg = context.registerService(RegActivityLifecycleCallbacks.class.getName(),imp, null);		
	    // The listener is synchronous, so callbacks owned by a bundle are dropped during delivery
	    // of its uninstall, stop or update event. All three branches do the same removal.
	    context.addBundleListener( new SynchronousBundleListener(){
			@Override
			public void bundleChanged(BundleEvent e) {
				  if (BundleEvent.UNINSTALLED == e.getType()) {
					  // Matches are collected first, then removed in a second locked pass.
					  // Callbacks registered with BundleID 0 are only dropped by events for bundle
					  // id 0.
					  List<BundleLifecycleCallback> bbs=getBundleLifecycleCallback(e.getBundle().getBundleId());
					  synchronized(mActivityLifecycleCallbacks){
						  for(int i=0;i<bbs.size();i++){
							  mActivityLifecycleCallbacks.remove(bbs.get(i));
						  }
					  }	   
	              } else if (BundleEvent.STOPPED == e.getType()) {
	            	  List<BundleLifecycleCallback> bbs=getBundleLifecycleCallback(e.getBundle().getBundleId());
					  synchronized(mActivityLifecycleCallbacks){
						  for(int i=0;i<bbs.size();i++){
							  mActivityLifecycleCallbacks.remove(bbs.get(i));
						  }
					  }	  
	              }else if (BundleEvent.UPDATED == e.getType()) {
	            	  List<BundleLifecycleCallback> bbs=getBundleLifecycleCallback(e.getBundle().getBundleId());
					  synchronized(mActivityLifecycleCallbacks){
						  for(int i=0;i<bbs.size();i++){
							  mActivityLifecycleCallbacks.remove(bbs.get(i));
						  }
					  }	
	              }
			}	   
	    });
	}
	@Override
	public void stop(BundleContext context) throws Exception {
		m_reg.unregister();
	}
	/**
	 * Takes the most recently saved entry. The removal changes la in memory only and reaches the
	 * cache when a later method persists la. Returns null when the stack is empty, the bundle is
	 * unknown or the class is not found.
	 */
	public Class pop(){
		if(la.getActivitys().size()>0){
			SaveActivity sa1=la.getActivitys().get(la.getActivitys().size()-1);
			la.getActivitys().remove(sa1);
			return getActivity(sa1);
		}else
			return null;
	}
	public void removeAll(){
		la.getActivitys().clear();
		acache.put(acache_SaveInstanceState, la);
	}
	/**
	 * Keeps entries made by this process or the previous one and persists the result. For example,
	 * with pid 200 and perpid 150, entries with pids 150 and 200 stay and one with pid 90 is
	 * dropped.
	 */
	public void remove2ProPid(){
    	// Iterates backwards so removals do not shift indices that are still to be visited.
    	for(int i=la.getActivitys().size()-1;i>=0;i--){
    		SaveActivity sa1=la.getActivitys().get(i);
    		if(sa1.getPid()!=pid&&sa1.getPid()!=perpid)
    			la.getActivitys().remove(sa1);
    	}
    	acache.put(acache_SaveInstanceState, la);
	}
	/**
	 * Compares by toString from newest to oldest, so it returns the most recent equal entry or
	 * null.
	 */
	private SaveActivity getSaveActivity(SaveActivity sa){
		for(int i=0;i<la.getActivitys().size();i++){
			SaveActivity sa1=la.getActivitys().get(la.getActivitys().size()-1-i);
			if(sa1.toString().equals(sa.toString())){
				return sa1;
			}
		}
		return null;
	}
	/**
	 * Purges in memory only; the change is persisted by the next add or remove.
	 */
	private void removeSaveActivityisDestroyed(){
		for(int i=la.getActivitys().size()-1;i>=0;i--){
			SaveActivity sa1=la.getActivitys().get(i);
			if(sa1.isDestroyed()){
				la.getActivitys().remove(sa1);
			}
		}
	}
	/**
	 * Removes only the newest equal entry and persists. Nothing is written when no entry matches.
	 */
	private void removeSaveActivity(SaveActivity sa){
		for(int i=0;i<la.getActivitys().size();i++){
			SaveActivity sa1=la.getActivitys().get(la.getActivitys().size()-1-i);
			if(sa1.toString().equals(sa.toString())){
				la.getActivitys().remove(sa1);
				localSaveInstanceState();
				return ;
			}
		}
		return ;
	}
	private void addSaveActivity(SaveActivity sa){
		la.getActivitys().add(sa);
		localSaveInstanceState();
	}
	public void printSaveInstanceState(){
	}
	private void localSaveInstanceState(){
    	acache.put(acache_SaveInstanceState, la);
	}
	/**
	 * Resolves the bundle by symbolic name and starts it if it is not ACTIVE. A start failure is
	 * only printed, and loading is still tried through the current module's class loader. Returns
	 * null if the bundle is missing or the class is not found.
	 */
	public Class getActivity(SaveActivity sa){
		BundleImpl bundle=oscar.getBundleBySymbolicName(sa.getBundlename());
		Class cclass=null;
		if(bundle!=null){
			if(bundle.getState()!=Bundle.ACTIVE)
				try {
					bundle.start();
				} catch (BundleException e) {
					e.printStackTrace();
				}		
			try {
				cclass=bundle.getInfo().getCurrentModule().getClassLoader().loadClass(sa.getActivityname());
			} catch (ClassNotFoundException e) {		
				e.printStackTrace();
			}
		}
		return cclass;
	}
	/**
	 * Pairs a callback with its owning bundle id, which stays 0 when the owner cannot be found
	 * through a plugin class loader.
	 */
	class BundleLifecycleCallback{
		long BundleID=0;
		BundleActivityLifecycleCallbacks callback=null;
	}
	/**
	 * Returns a fresh list, so the caller can remove from the field without iterating it.
	 */
	private List<BundleLifecycleCallback> getBundleLifecycleCallback(long bundleid){
		List<BundleLifecycleCallback> bbs=new ArrayList<BundleLifecycleCallback>();
		synchronized(mActivityLifecycleCallbacks){
			for(int i=0;i<mActivityLifecycleCallbacks.size();i++){
				BundleLifecycleCallback bb=mActivityLifecycleCallbacks.get(i);
				 if(bb.BundleID==bundleid){
					bbs.add(bb);
				}
			}
		}
		return bbs;
	}
	private BundleLifecycleCallback getBundleLifecycleCallback(long bundleid,BundleActivityLifecycleCallbacks callback){
		synchronized(mActivityLifecycleCallbacks){
			for(int i=0;i<mActivityLifecycleCallbacks.size();i++){
				BundleLifecycleCallback bb=mActivityLifecycleCallbacks.get(i);
				 if(bb.BundleID==bundleid&&bb.callback.equals(callback)){
					return bb;
				}
			}
		}
		return null;
	}
	/**
	 * Matches by equals alone and ignores the bundle id.
	 */
	private BundleLifecycleCallback getBundleLifecycleCallback(BundleActivityLifecycleCallbacks callback){
		synchronized(mActivityLifecycleCallbacks){
			for(int i=0;i<mActivityLifecycleCallbacks.size();i++){
				BundleLifecycleCallback bb=mActivityLifecycleCallbacks.get(i);
				 if(bb.callback.equals(callback)){
					return bb;
				}
			}
		}
		return null;
	}
	class RegActivityLifecycleCallbacksImp implements RegActivityLifecycleCallbacks{
		@Override
		public void registerActivityLifecycleCallbacks(BundleActivityLifecycleCallbacks callback) {
			synchronized(mActivityLifecycleCallbacks){
				// A callback equal to one already registered is ignored, whichever bundle
				// registers it.
				BundleLifecycleCallback bCallback=getBundleLifecycleCallback(callback);
				 if(bCallback!=null)
					return;
				 bCallback=new BundleLifecycleCallback();
				 bCallback.callback=callback;			 
				 // The owner is found from the plugin loader's father module id. Callbacks from
				 // other loaders keep BundleID 0.
				 ClassLoader mcl= callback.getClass().getClassLoader();
				 if (mcl instanceof MyPluginClassLoader) {
					ModuleClassLoader mcl1 = ((MyPluginClassLoader) mcl).getFather();
					BundleImpl bundle = (BundleImpl) oscar.getBundle(BundleInfo.getBundleIdFromModuleId(mcl1.getM_module().getId()));
					if(bundle!=null){
						bCallback.BundleID=bundle.getBundleId();
					}					
				}			 
				 mActivityLifecycleCallbacks.add(bCallback);
			}		
		}
		@Override
		public void unregisterActivityLifecycleCallbacks(BundleActivityLifecycleCallbacks callback) {
			synchronized(mActivityLifecycleCallbacks){
				BundleLifecycleCallback bb=getBundleLifecycleCallback(callback);
				if(bb!=null)
					mActivityLifecycleCallbacks.remove(bb);			
				else
					mActivityLifecycleCallbacks.remove(callback);	
			}		
		}
		public void unregisterActivityLifecycleCallbacks(long bundleid,BundleActivityLifecycleCallbacks callback) {
			synchronized(mActivityLifecycleCallbacks){
				mActivityLifecycleCallbacks.remove(getBundleLifecycleCallback(bundleid,callback));			
			}		
		}		
	}

	/**
	 * Snapshots under the lock and dispatches outside it, so a callback that registers or
	 * unregisters during dispatch does not disturb the loop. Returns null when the list is empty.
	 */
	private Object[] collectActivityLifecycleCallbacks() {
		Object[] callbacks = null;
		synchronized (mActivityLifecycleCallbacks) {
			if (mActivityLifecycleCallbacks.size() > 0) {
				callbacks = mActivityLifecycleCallbacks.toArray();
			}
		}
		return callbacks;
	}
	@Override
	public void onActivityStarting(Bundle bundle, String activityName) {
		Object[] callbacks = collectActivityLifecycleCallbacks();
		if (callbacks != null) {
			for (int i = 0; i < callbacks.length; i++) {
				// Only this event swallows callback failures. In the other events an exception
				// from one callback skips the rest and propagates.
				try{
					((BundleLifecycleCallback) callbacks[i]).callback.onActivityStarting(bundle,activityName);
				}catch(Throwable ex){
					
				}
			}
		}
	}
	@Override
	public void onActivityCreated(Activity activity,android.os.Bundle savedInstanceState) {
		// Purges destroyed entries before the bundle is told about the new activity.
		removeSaveActivityisDestroyed();
		ClassLoader mcl= activity.getClass().getClassLoader();
		 if (mcl instanceof MyPluginClassLoader) {
			ModuleClassLoader mcl1 = ((MyPluginClassLoader) mcl).getFather();
			BundleImpl bundle = (BundleImpl) oscar.getBundle(BundleInfo.getBundleIdFromModuleId(mcl1.getM_module().getId()));
			if(bundle!=null)
				bundle.ActivityCreated(activity);
		 }
		Object[] callbacks = collectActivityLifecycleCallbacks();
		if (callbacks != null) {
			for (int i = 0; i < callbacks.length; i++) {
				((BundleLifecycleCallback) callbacks[i]).callback.onActivityCreated(activity, savedInstanceState);
			}
		}
	}

	@Override
	public void onActivityStarted(Activity activity) {
	
		Object[] callbacks = collectActivityLifecycleCallbacks();
		if (callbacks != null) {
			for (int i = 0; i < callbacks.length; i++) {
				((BundleLifecycleCallback) callbacks[i]).callback.onActivityStarted(activity);
			}
		}
	}

	@Override
	public void onActivityResumed(Activity activity) {
		ClassLoader mcl= activity.getClass().getClassLoader();
		 if (mcl instanceof MyPluginClassLoader) {
			ModuleClassLoader mcl1 = ((MyPluginClassLoader) mcl).getFather();
			BundleImpl bundle = (BundleImpl) oscar.getBundle(BundleInfo.getBundleIdFromModuleId(mcl1.getM_module().getId()));
			if(bundle!=null){
				SaveActivity sa=new SaveActivity(pid, bundle.getSymbolicName(), activity);
				// A resumed activity no longer needs restoring, so its newest entry is removed and
				// the stack persisted.
				removeSaveActivity(sa);
			}
		 }
		Object[] callbacks = collectActivityLifecycleCallbacks();
		if (callbacks != null) {
			for (int i = 0; i < callbacks.length; i++) {
				((BundleLifecycleCallback) callbacks[i]).callback.onActivityResumed(activity);
			}
		}
	}

	@Override
	public void onActivityPaused(Activity activity) {
	
		Object[] callbacks = collectActivityLifecycleCallbacks();
		if (callbacks != null) {
			for (int i = 0; i < callbacks.length; i++) {
				((BundleLifecycleCallback) callbacks[i]).callback.onActivityPaused(activity);
			}
		}
	}

	@Override
	public void onActivityStopped(Activity activity) {
	
		Object[] callbacks = collectActivityLifecycleCallbacks();
		if (callbacks != null) {
			for (int i = 0; i < callbacks.length; i++) {
				((BundleLifecycleCallback) callbacks[i]).callback.onActivityStopped(activity);
			}
		}
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity,android.os.Bundle outState) {
		try{
			if(activity.getResources().getConfiguration().orientation==Configuration.ORIENTATION_LANDSCAPE||
					activity.getResources().getConfiguration().orientation==Configuration.ORIENTATION_PORTRAIT)
				;
		}catch(Exception ex){
			
		}
		ClassLoader mcl= activity.getClass().getClassLoader();
		 if (mcl instanceof MyPluginClassLoader) {
			ModuleClassLoader mcl1 = ((MyPluginClassLoader) mcl).getFather();
			BundleImpl bundle = (BundleImpl) oscar.getBundle(BundleInfo.getBundleIdFromModuleId(mcl1.getM_module().getId()));
			if(bundle!=null){
				// The entry records the current pid, the bundle's symbolic name and the activity,
				// and it is persisted at once by addSaveActivity.
				SaveActivity sa=new SaveActivity(pid, bundle.getSymbolicName(), activity);
				addSaveActivity(sa);
			}
		 }
		printSaveInstanceState();
		Object[] callbacks = collectActivityLifecycleCallbacks();
		if (callbacks != null) {
			for (int i = 0; i < callbacks.length; i++) {
				((BundleLifecycleCallback) callbacks[i]).callback.onActivitySaveInstanceState(activity,outState);
			}
		}
	}

	@Override
	public void onActivityDestroyed(Activity activity) {
	
		ClassLoader mcl= activity.getClass().getClassLoader();
		 if (mcl instanceof MyPluginClassLoader) {
			ModuleClassLoader mcl1 = ((MyPluginClassLoader) mcl).getFather();
			BundleImpl bundle = (BundleImpl) oscar.getBundle(BundleInfo.getBundleIdFromModuleId(mcl1.getM_module().getId()));
			if(bundle!=null){
				SaveActivity sa=new SaveActivity(pid, bundle.getSymbolicName(), activity);
				// Marks the entry instead of removing it. It stays in the stack until the next
				// onActivityCreated purge.
				SaveActivity sa1=getSaveActivity(sa);
				if(sa1!=null)
				sa1.setDestroyed(true);
				bundle.ActivityDestroyed(activity);
			}
		 }
		printSaveInstanceState();
		Object[] callbacks = collectActivityLifecycleCallbacks();
		if (callbacks != null) {
			for (int i = 0; i < callbacks.length; i++) {
				((BundleLifecycleCallback) callbacks[i]).callback.onActivityDestroyed(activity);
			}
		}
	}
}
