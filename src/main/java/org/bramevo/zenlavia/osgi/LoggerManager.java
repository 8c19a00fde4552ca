/*
 * Fans log calls out to listeners that bundles register. The class has one lazily created
 * instance, which publishes itself under both the LoggerServiceListener and LoggerService names
 * and forwards each logger call to every registered listener whose module string equals the script
 * argument. Listener records live in a hash set guarded by its own lock. Dispatch works on an
 * array copy, and an exception from one listener is printed and does not stop the rest. stop
 * clears all registrations.
 */
package org.bramevo.zenlavia.osgi;

import java.util.HashSet;
import java.util.Set;

import org.zenlavia.Bundle.Throwable.LoggerService;
import org.zenlavia.Bundle.Throwable.LoggerServiceListener;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

public class LoggerManager implements BundleActivator, LoggerService,LoggerServiceListener {
	/**
	 * Built once when the class loads, from the current time in milliseconds, so its value differs
	 * from run to run.
	 */
	public static final String module = "zenlavia"+System.currentTimeMillis();
	
	private static LoggerManager _instance=null;
	/**
	 * Synchronized so that concurrent first calls still create only one instance.
	 */
	public static synchronized LoggerManager getInstance(){
		if(_instance==null){
			_instance=new LoggerManager();
		}
		return _instance;
	}
	private LoggerManager(){
		
	}
	
	private ServiceRegistration 	m_reg=null;
	private ServiceRegistration 	m_reg_logger=null;
	public void start(BundleContext context) throws Exception {
		m_reg=context.registerService(LoggerServiceListener.class.getName(), this, null);
		m_reg_logger=context.registerService(LoggerService.class.getName(), this, null);
	}

	public void stop(BundleContext context) throws Exception {
		m_reg.unregister();
		m_reg_logger.unregister();
		set.clear();
	}
	
	/**
	 * A registration record. Two records are equal only when bundle ID, module and listener all
	 * match.
	 */
	class listener{
		public long bundleid;
		public String module;
		public LoggerService listener;
		@Override
		public boolean equals(Object object) 
		{
			if(object == null)return false;
			if(object == this) return true;
			if(!(object instanceof listener))return false;
			listener other = (listener) object;
	        if(other.bundleid == this.bundleid && other.module.equals(this.module) && other.listener.equals(this.listener) )
	            return true;
	        else 
	            return false;
	    }
		// Must agree with equals so that HashSet lookups (e.g. remove) find the entry
		@Override
		public int hashCode() {
			// Module is left out of the hash, which still gives equal records equal hashes. For
			// example, bundle ID 5 gives 5*31=155 plus the listener's hash.
			return (int) (bundleid ^ (bundleid >>> 32)) * 31 + (listener == null ? 0 : listener.hashCode());
		}
	}
	
	private Set<listener> set=new HashSet<listener>();
	public void registerOnLoggerListener(BundleContext context,String module,LoggerService loggerListener){
		if(context==null||module==null||loggerListener==null){
			return ;
		}
		listener l=new listener();
		l.bundleid=context.getBundle().getBundleId();
		l.module=module;
		l.listener=loggerListener;
		synchronized (set) {
			// Adding an equal record again leaves the set unchanged, so a repeated registration
			// keeps one entry.
			set.add(l);
		}
	}
	
	public void unregisterOnLoggerListener(BundleContext context,String module,LoggerService loggerListener){
		if(context==null||module==null||loggerListener==null){
			return ;
		}
		// A new record equal to the registered one is enough for the set to find and remove it.
		listener l=new listener();
		l.bundleid=context.getBundle().getBundleId();
		l.module=module;
		l.listener=loggerListener;
		synchronized (set) {
			set.remove(l);
		}
	}
	
	
	private Object[] collectListeners() {
		Object[] os =null;
		synchronized (set) {
			// The copy lets listeners register or unregister from inside a callback without
			// disturbing the dispatch loop.
			os = set.toArray();
		}
		return os;
	}
	
	
	@Override
	public void logger(String script, String TAG, int Level,String stackTrace, String msg) {
		Object[] listeners = collectListeners();
		if (listeners != null) {
			for (int i = 0; i < listeners.length; i++) {
				listener l=(listener)listeners[i];
				// script must equal the module given at registration, and a null script matches no
				// listener.
				if(l.module.equals(script)){
					try{
						l.listener.logger(script, TAG, Level, stackTrace, msg);
					}catch(Throwable ex){
						ex.printStackTrace();
					}
				}
			}
		}
	}

	@Override
	public void logger(String script, String TAG, int Level,
			Throwable stackTrace, String msg) {
		Object[] listeners = collectListeners();
		if (listeners != null) {
			for (int i = 0; i < listeners.length; i++) {
				listener l=(listener)listeners[i];
				if(l.module.equals(script)){
					try{
						l.listener.logger(script, TAG, Level, stackTrace, msg);
					}catch(Throwable ex){
						ex.printStackTrace();
					}
				}
			}
		}
	}


}
