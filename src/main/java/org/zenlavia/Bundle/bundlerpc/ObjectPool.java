package org.zenlavia.Bundle.bundlerpc;

import java.io.Serializable;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.zenlavia.app.FrameworkFactory;

/**
 * Carries an object where only Serializable values can go (an Intent extra): the object stays in
 * RPCManager's object pool and only its key is serialized. popObject takes it out of the pool, so
 * it can be taken once.
 */
public class ObjectPool<T> implements Serializable {

    private static final long serialVersionUID = 1L;

    private final int key;

    public ObjectPool(T object) {
        key = getRequest().putObjectPool(object);
    }

    /**
     * The pooled object, removed from the pool; null once it has been taken.
     */
    @SuppressWarnings("unchecked")
    public T popObject() {
        return (T) getRequest().popObjectPool(key);
    }

    private static Request getRequest() {
        BundleContext context = FrameworkFactory.getInstance().getFrame().getSystemBundleContext();
        ServiceReference reference = context.getServiceReference(Request.class.getName());
        Request request = reference == null ? null : (Request) context.getService(reference);
        if (request == null) {
            throw new IllegalStateException(Request.class.getName() + " is not registered");
        }
        return request;
    }
}
