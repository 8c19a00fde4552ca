package org.zenlavia.Bundle.bundlerpc;

import java.net.URI;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

/**
 * A bundle's handle on the framework's RPCService: registers its processor classes under URIs and
 * gets proxies of other bundles' processors as its own interfaces.
 */
public class BundleRPCAgent {

    private final BundleContext context;

    public BundleRPCAgent(BundleContext context) {
        this.context = context;
    }

    /**
     * Registers processor for url as a processor of context's bundle, which loads the class at
     * each call. A url that is already registered keeps its first processor.
     */
    public void register(BundleContext context, String url, Class processor) throws Exception {
        getService().register(context.getBundle().getBundleId(), URI.create(url), processor.getName());
    }

    /**
     * Starts the processor's bundle if needed and returns a new processor instance behind a proxy
     * of rpc. Throws when nothing is registered for url.
     */
    public <T> T syncCall(String url, Class<T> rpc) throws Throwable {
        return getService().syncCall(URI.create(url), rpc);
    }

    /**
     * As syncCall, with the proxy (or the failure) given to callback on the main thread.
     */
    public <T> void asynCall(String url, Class<T> rpc, RPCCallback<T> callback) {
        URI uri = null;
        try {
            uri = URI.create(url);
            getService().asynCall(uri, rpc, callback);
        } catch (Exception e) {
            callback.Exception(uri, e);
        }
    }

    private RPCService getService() throws Exception {
        ServiceReference reference = context.getServiceReference(RPCService.class.getName());
        RPCService service = reference == null ? null : (RPCService) context.getService(reference);
        if (service == null) {
            throw new Exception(RPCService.class.getName() + " is not registered");
        }
        return service;
    }
}
