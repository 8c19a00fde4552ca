/*
 * Registers one object as both the RPC service and the request service when start is called, and
 * keeps a registry mapping URIs to a bundle id and a processor given as a Class or a class name. A
 * call looks up the URI, starts the bundle if needed, takes the processor class, creates a new
 * instance and returns a ProxyRPC proxy typed to the caller's interface. syncCall does this on the
 * calling thread and throws on failure; asynCall moves to the main looper and reports through an
 * RPCCallback. start must run first, since every call reads the stored bundle context.
 */
package org.bramevo.zenlavia.osgi.rpc;

import android.os.Handler;
import android.os.Looper;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;

import org.zenlavia.Bundle.bundlerpc.RPCCallback;
import org.zenlavia.Bundle.bundlerpc.RPCService;
import org.zenlavia.Bundle.bundlerpc.Request;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.framework.StartCallback;
import org.bramevo.zenlavia.BundleImpl;
import org.bramevo.zenlavia.Oscar;

public class RPCManager implements BundleActivator,RPCService,Request {

    /**
     * Guarded by its own monitor; lookups iterate over a copy from collectProcessors, never the
     * live list.
     */
    private ArrayList<mProcessor> mProcessors = new ArrayList<mProcessor>();
    /**
     * Keys are the values putObjectPool returns, normally the object's hashCode; every access
     * locks the map itself.
     */
    private HashMap<Integer,Object> objectPool = new HashMap<Integer,Object>();
    private ServiceRegistration m_reg = null;
    private ServiceRegistration m_reg_r = null;
    private BundleContext context;
    private Oscar m_oscar=null;

    public RPCManager(Oscar m_oscar){
        this.m_oscar = m_oscar;
        // asynCall posts to this handler to reach the main thread, so the application context must
        // exist at construction.
        handler = new Handler(m_oscar.getAppContext().getMainLooper());
    }
    public void start(BundleContext context) throws Exception {
        this.context = context;
        // The same instance is published under both names, so either reference reaches this
        // registry and the object pool.
        m_reg = context.registerService(RPCService.class.getName(), this, null);
        m_reg_r = context.registerService(Request.class.getName(), this, null);
    }

    public void stop(BundleContext context) throws Exception {
        m_reg.unregister();
        m_reg_r.unregister();
    }

    @Override
    public <T> T syncCall(URI uri, Class<T> rpc) throws Throwable {
        final mProcessor processor = getProcessor(uri);
        if(processor == null){
            throw new  Exception("not found "+uri.toString());
        }

        Bundle b = context.getBundle(processor.bundle_id);
        if(b==null) throw new  Exception("plug not found");
        BundleImpl bundle = (BundleImpl)b;
        if(bundle.getState() != Bundle.ACTIVE) {
            bundle.start();
        }
        Class rpc_processor=null;
        // A Class given at registration is used directly; otherwise the stored name is loaded from
        // the bundle.
        if(processor.c_processor != null) rpc_processor=processor.c_processor;
        else rpc_processor = bundle.getInfo().getCurrentModule().getClassLoader().loadClass(processor.processor);

        if(rpc_processor != null) {
            // A new processor per call; Class.newInstance needs an accessible no-argument
            // constructor.
            Object rpc_obj = rpc_processor.newInstance();
            // Adapts the processor, loaded by the bundle, to the caller's interface rpc, which may
            // come from another loader.
            Object proxy_rpc = ProxyRPC.createProxy(rpc_obj, rpc);
            return (T)proxy_rpc;
        }
        return null;
    }

    private Handler handler = null;
    @Override
    public <T> void asynCall(final URI uri, final Class<T> rpc, final RPCCallback<T> callback) {
        // Off the main thread the work is posted; on it callOnMain runs at once, so lookup and
        // bundle start always run on the main thread.
        if(Looper.myLooper()!=Looper.getMainLooper()){
            handler.post(new Runnable() {
                @Override
                public void run() {
                         callOnMain(uri,rpc,callback);
                }
            });
        }else {
          callOnMain(uri,rpc,callback);
        }

    }

    @Override
    public int putObjectPool(final Object object) {
        synchronized (objectPool){
            // Objects are keyed by hashCode; a distinct object already under that key moves this
            // one on to the next free key, and the key it is under is returned.
            int key = object.hashCode();
            while (objectPool.containsKey(key) && objectPool.get(key) != object) key++;
            // Example: hashCode 42, with key 42 held by another object and 43 free, stores the
            // object under 43 and returns 43; putting it again stops at 43 and returns 43 without
            // a new entry. The object must not be null.
            objectPool.put(key, object);
            return key;
        }
    }
    @Override
    public Object getObjectPool(int hashCode){
        synchronized (objectPool){
            // Null for an unknown key; after a collision the key is the one putObjectPool
            // returned, not the hashCode.
            if(objectPool.containsKey(hashCode)) {
                return objectPool.get(hashCode);
            }
            return null;
        }
    }
    @Override
    public Object popObjectPool(int hashCode){
        synchronized (objectPool){
            // Read and removal share one lock, so of two pops on the same key only one gets the
            // object.
            if(objectPool.containsKey(hashCode)) {
                Object o= objectPool.get(hashCode);
                objectPool.remove(hashCode);
                return o;
            }
            return null;
        }
    }
    @Override
    public void removeObjectPool(int hashCode){
        synchronized (objectPool){
            if(objectPool.containsKey(hashCode)){
                objectPool.remove(hashCode);
            }
        }
    }

    /**
     * Failures never escape: each failure path ends in callback.Exception, and on success
     * callback.reply receives the proxy.
     */
    private void callOnMain(final URI uri, final Class rpc, final RPCCallback callback) {
        final mProcessor processor = getProcessor(uri);
        if(processor == null){
            callback.Exception(uri, new Exception("not found "+uri.toString()));
            return;
        }

        Bundle b = context.getBundle(processor.bundle_id);
        if(b==null) {
            callback.Exception(uri, new Exception("plug not found"));
            return;
        }
        final BundleImpl bundle = (BundleImpl)b;
        // Called whatever the bundle's state; loading, instantiation and proxying happen only once
        // onSuccess runs.
        bundle.start(new StartCallback() {
            @Override
            public void onSuccess(Bundle b) {
                try {
                    Class rpc_processor=null;
                    if(processor.c_processor != null) rpc_processor=processor.c_processor;
                    else rpc_processor = bundle.getInfo().getCurrentModule().getClassLoader().loadClass(processor.processor);
                    if(rpc_processor != null) {
                        Object rpc_obj = rpc_processor.newInstance();
                        Object proxy_rpc = ProxyRPC.createProxy(rpc_obj, rpc);
                        callback.reply(uri, proxy_rpc);
                    }else
                        callback.Exception(uri, new Exception("processor not found"));
                    return ;
                } catch (ClassNotFoundException e) {
                    callback.Exception(uri, e);
                }catch(InstantiationException e) {
                    callback.Exception(uri, e);
                }catch(IllegalAccessException e) {
                    callback.Exception(uri, e);
                }catch(Exception e) {
                    callback.Exception(uri, e);
                }
            }

            @Override
            public void onFail(Bundle bundle, Throwable throwable) {
                callback.Exception(uri, throwable);
                return ;
            }
        });
    }
    @Override
    public void register(long bundle_id, URI uri, String processor) {
        // A URI already matched by scheme, host and path keeps its first registration; a later
        // one, even from another bundle, is dropped silently.
        mProcessor  m_processor = getProcessor(uri);
        //已注册
        if(m_processor != null)
            return ;
        m_processor = new mProcessor();
        m_processor.bundle_id = bundle_id;
        m_processor.uri = uri;
        m_processor.processor = processor;

        synchronized (mProcessors) {
            // getProcessor locks mProcessors again inside collectProcessors; Java monitors are
            // reentrant, so the nested lock does not block.
            if (getProcessor(uri) == null) {
                mProcessors.add(m_processor);
            }
        }
    }
    @Override
    public void unregister(long bundle_id, URI uri, String processor) {
        // Removal goes by URI match alone; bundle_id and processor are not compared.
        mProcessor  m_processor = getProcessor(uri);
        //未注册
        if(m_processor == null)
            return ;

        synchronized (mProcessors) {
            mProcessors.remove(m_processor);
        }
    }
    @Override
    public void register(long bundle_id, URI uri, Class rpc_processor) {
        mProcessor  m_processor = getProcessor(uri);
        //已注册
        if(m_processor != null)
            return ;
        m_processor = new mProcessor();
        m_processor.bundle_id = bundle_id;
        m_processor.uri = uri;
        m_processor.c_processor = rpc_processor;
        // The name is stored too, but calls prefer c_processor, so this class is never reloaded
        // from the bundle.
        m_processor.processor = rpc_processor.getName();

        synchronized (mProcessors) {
            if (getProcessor(uri) == null) {
                mProcessors.add(m_processor);
            }
        }
    }
    @Override
    public void unregister(long bundle_id, URI uri, Class rpc_processor) {
        mProcessor  m_processor = getProcessor(uri);
        //未注册
        if(m_processor == null)
            return ;

        synchronized (mProcessors) {
            mProcessors.remove(m_processor);
        }
    }

    /**
     * Matches on scheme, host and path only; query and fragment are ignored. A part that both
     * URIs lack (null) counts as equal.
     */
    private mProcessor getProcessor(URI uri){
        Object[] processors = collectProcessors();
        for(Object p:processors) {
            mProcessor processor = (mProcessor)p;
            if(processor.uri != null) {
                if (Objects.equals(processor.uri.getScheme(), uri.getScheme())
                    &&Objects.equals(processor.uri.getHost(), uri.getHost())
                    &&Objects.equals(processor.uri.getPath(), uri.getPath())) {
                    return processor;
                }
            }
        }
        return null;
    }
    private Object[] collectProcessors() {
        // Stays empty rather than null when nothing is registered, so callers loop without a
        // check.
        Object[] callbacks = new Object[]{};
        // Make a copy of the processor list.
        synchronized (mProcessors) {
            if (mProcessors.size() > 0) {
                callbacks = mProcessors.toArray();
            }
        }
        return callbacks;
    }
    /**
     * Uses identity equality; register looks a URI up again under the lock before adding it.
     */
    class mProcessor{
        public long bundle_id;
        public URI uri;
        /**
         * Class name loaded through the bundle's current module loader when c_processor is null.
         */
        public String processor;
        public Class c_processor;
    }
}
