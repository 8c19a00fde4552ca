/*
 * Routes requests addressed by URI to processor classes that bundles register, and returns their
 * replies to the caller's WorkerCallback. register records which bundle and class name serve a
 * URI. call moves onto the main thread, starts that bundle, loads and constructs the processor
 * through the bundle's class loader, stores the callback under the processor's hash code and hands
 * the processor the request. The processor answers through reply with that hash code as its
 * message ID, and a delayed checktimeout reports a timeout for any callback left unanswered. Both
 * collections are guarded by locking on themselves.
 */
package org.bramevo.zenlavia.osgi;

import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.Constructor;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;

import org.zenlavia.Bundle.dispatch.NotFoundException;
import org.zenlavia.Bundle.dispatch.Processor;
import org.zenlavia.Bundle.dispatch.ProcessorService;
import org.zenlavia.Bundle.dispatch.Request;
import org.zenlavia.Bundle.dispatch.RunException;
import org.zenlavia.Bundle.dispatch.WorkerCallback;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.framework.StartCallback;
import org.bramevo.zenlavia.BundleImpl;
import org.bramevo.zenlavia.Oscar;

public class ProcessorManager  implements BundleActivator,ProcessorService,Request{

	
	/**
	 * Registered processors, at most one per combination of scheme, host and path.
	 */
	private ArrayList<mProcessor> mProcessors=new ArrayList<mProcessor>();
	/**
	 * Pending callbacks keyed by the processor instance's hash code, which reply receives as
	 * msgid.
	 */
	private HashMap<Integer,mCallback> mcallbacks=new HashMap<Integer,mCallback>();
	private ServiceRegistration m_reg = null;
	private ServiceRegistration m_reg_r = null;
	private BundleContext context;
	
	
	private Oscar m_oscar=null;
	private Handler handler=null;
	public ProcessorManager(Oscar oscar){
		this.m_oscar=oscar;
		// Bound to the app's main looper, so posted replies and timeout checks run on the main
		// thread.
		handler= new Handler(m_oscar.getAppContext().getMainLooper());
	}

	public void start(BundleContext context) throws Exception {
	 
		this.context=context;
		m_reg=context.registerService(ProcessorService.class.getName(), this, null);
		m_reg_r=context.registerService(Request.class.getName(), this, null);
	}

	public void stop(BundleContext context) throws Exception {
		m_reg.unregister();
		m_reg_r.unregister();
	}
	


	public void call(final URI uri,final HashMap<String,Object> parameter,final WorkerCallback callback, final int timeout){
		// Off the main thread the call is posted, so callOnMain always runs on the main thread.
		if(Looper.myLooper()!=Looper.getMainLooper()){
			handler.post(new Runnable() {
				@Override
				public void run() {
					callOnMain(uri, parameter, callback, timeout);
				}
			});
		}else{
			callOnMain(uri, parameter, callback, timeout);
		}
	}
	
	private void callOnMain(final URI uri,final HashMap<String,Object> parameter,final WorkerCallback callback, final int timeout){
		
		final mProcessor processor=getProcessor(uri);
		if(processor==null){
			callback.Exception(uri, new NotFoundException(uri.toString()));
			return;
		}else{
			Bundle b=context.getBundle(processor.bundle_id);
			if(b==null){
				callback.Exception(uri, new RunException("plug not found"));
			}else{
				final BundleImpl bundle=(BundleImpl)b;
				
				// The processor is created in onSuccess, after the bundle reports that it has
				// started. A failed start goes straight to the callback.
				bundle.start(new StartCallback() {
					
					@Override
					public void onSuccess(Bundle b) {
						Processor processer=null;
						try {
							// The class is loaded by name through the bundle's current module
							// class loader and must have a public constructor that takes a
							// BundleContext.
							Class c_processor=bundle.getInfo().getCurrentModule().getClassLoader().loadClass(processor.processor);
							Constructor constructor = c_processor.getConstructor(new Class[]{BundleContext.class});
							
							processer=(Processor)constructor.newInstance(bundle.getInfo().getContext());
							
							if(!Processor.class.isAssignableFrom(processer.getClass())){
								throw new RunException(processer.getClass().getName()+" must extends"+ Processor.class.getName());
							}
		                    processer.setRequest(ProcessorManager.this);
		                    // The callback is stored before Receive, so a reply sent during
		                    // Receive already finds it.
		                    synchronized (mcallbacks) {
								mCallback cb=new mCallback();
								cb.time=(int) (System.currentTimeMillis() / 1000);
								cb.callback=callback;
								cb.uri=uri;
								cb.timeout=timeout;
								mcallbacks.put(processer.hashCode(), cb);
		                    }
		                    processer.Receive(uri, parameter);
		                    
						} catch (ClassNotFoundException e) {
							// processer is still null if loading or construction failed, and then
							// there is no entry to remove.
							if(processer!=null){
								synchronized (mcallbacks) { mcallbacks.remove(processer.hashCode()); }
							}
							callback.Exception(uri, e);
						} catch (InstantiationException e) {
							if(processer!=null){
								synchronized (mcallbacks) { mcallbacks.remove(processer.hashCode()); }
							}
							callback.Exception(uri, e);
						} catch (IllegalAccessException e) {
							if(processer!=null){
								synchronized (mcallbacks) { mcallbacks.remove(processer.hashCode()); }
							}
							callback.Exception(uri, e);
						} catch (Exception e) {
							if(processer!=null){
								synchronized (mcallbacks) { mcallbacks.remove(processer.hashCode()); }
							}
							callback.Exception(uri, e);
						} 
						// Scheduled even after a failure, in which case checktimeout finds no
						// entry for this call. For example, a timeout of 5 schedules a check after
						// 5000 ms.
						if(timeout>0){
							handler.postDelayed(new Runnable() {
								
								@Override
								public void run() {
									checktimeout();
								}
							}, timeout*1000);
						}
					}
					
					@Override
					public void onFail(final Bundle bundle, final Throwable throwable) {
						callback.Exception(uri,throwable);
					}
				});
			}
		}
	}

	private void checktimeout() {

		int time=(int) (System.currentTimeMillis() / 1000);
		synchronized (mcallbacks) {
			Iterator<Map.Entry<Integer,mCallback>> it = mcallbacks.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<Integer,mCallback> entry = it.next();
				// An entry expires once the elapsed seconds reach its timeout. An entry stored at
				// 100 with timeout 5 expires when time is 105.
				if(entry.getValue().timeout>0&&
						entry.getValue().timeout<=(time-entry.getValue().time)){
					// Removed through the iterator before notifying, so a later reply for this
					// entry returns false.
					it.remove();
					try {
						entry.getValue().callback.timeout(entry.getValue().uri);
					} catch (Exception e) {
						e.printStackTrace();
					}
				 
				}
			}
		}
	}
	
	public boolean reply(final int msgid,final Object... replyObj){
		 
		synchronized (mcallbacks) {
			for (final Map.Entry<Integer,mCallback> entry : mcallbacks.entrySet()) {
				// Returning right after the removal ends the loop before the changed map is
				// iterated again.
				if(entry.getKey()==msgid){
					mcallbacks.remove(entry.getKey());
					// Like call, this delivers the reply on the main thread. A second reply with
					// the same ID returns false.
					if(Looper.myLooper()!=Looper.getMainLooper()){
						handler.post(new Runnable() {
							@Override
							public void run() {
								try {
									entry.getValue().callback.reply(entry.getValue().uri, replyObj);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						});
					}else{
						try {
							entry.getValue().callback.reply(entry.getValue().uri, replyObj);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					return true;
				}
			}
		}
		return false;
	}
	
	public void register(final long bundle_id,final URI uri,final String processor){
		
		mProcessor mp=getProcessor(uri);
		if(mp!=null){
			return;
		}else{
			mProcessor processor1=new mProcessor();
			processor1.bundle_id=bundle_id;
			processor1.uri=uri;
			processor1.processor=processor;
			synchronized (mProcessors) {
				// Checked again under the lock, so two concurrent registers for one URI add only
				// one entry, and the first registration wins.
				if(getProcessor(uri)==null)
					mProcessors.add(processor1);
			}
		}
		
	}
	
	public void unregister(final long bundle_id,final URI uri,final String processor){

		mProcessor processor1=getProcessor(uri);
		if(processor1==null)return;
		synchronized (mProcessors) {
			mProcessors.remove(processor1);
		}
	}
	
	private mProcessor getProcessor(URI uri)
    {
    	Object[] objs=collectProcessors();
    	for(Object obj:objs){
    		mProcessor processor=(mProcessor)obj;
    		
    		if(processor.uri!=null &&
    			Objects.equals(processor.uri.getScheme(), uri.getScheme())&&
    			Objects.equals(processor.uri.getHost(), uri.getHost())&&
    			Objects.equals(processor.uri.getPath(), uri.getPath()))
    		{
    			return processor;
    		}
    	}
    	return null;
    }
	
	
	private Object[] collectProcessors() {
		Object callbacks[] =new Object[]{};
		synchronized (mProcessors) {
			if (mProcessors.size() > 0) {
				callbacks = mProcessors.toArray();
			}
		}
		return callbacks;
	}
	
	
    class mCallback{
    	public int time;
    	/**
    	 * callOnMain replaces this default with the caller's timeout, where zero or less means no
    	 * timeout.
    	 */
    	public int timeout=5;
    	public URI uri;
    	public WorkerCallback callback;
    }
    class mProcessor{
    	public long bundle_id;
    	public URI uri;
    	public String processor;
    }
}
