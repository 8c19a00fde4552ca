package org.zenlavia.Bundle.dispatch;

import java.net.URI;
import java.util.HashMap;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

/**
 * A bundle's handle on the framework's ProcessorService and dispatch Request: registers its
 * Processor classes under URIs, calls URIs, and replies to calls.
 */
public class DispatchAgent {

    private final BundleContext context;

    public DispatchAgent(BundleContext context) {
        this.context = context;
    }

    /**
     * Registers processor for uri as a processor of context's bundle, which loads the class at
     * each call. A uri that is already registered keeps its first processor.
     */
    public void register(BundleContext context, String uri, Class<? extends Processor> processor) throws RunException {
        getService(ProcessorService.class).register(context.getBundle().getBundleId(), URI.create(uri),
                processor.getName());
    }

    public void unregister(BundleContext context, String uri, Class<? extends Processor> processor) throws RunException {
        getService(ProcessorService.class).unregister(context.getBundle().getBundleId(), URI.create(uri),
                processor.getName());
    }

    /**
     * call with no timeout: the callback waits for the processor's reply.
     */
    public void call(String uri, HashMap<String, Object> parameter, WorkerCallback callback) {
        call(uri, parameter, callback, 0);
    }

    /**
     * Runs the processor registered for uri (scheme, host and path; the query is the processor's)
     * with parameter. callback gets its reply, timeout after timeout seconds without one (0 or
     * less: never), or Exception: NotFoundException when nothing is registered for uri.
     */
    public void call(String uri, HashMap<String, Object> parameter, WorkerCallback callback, int timeout) {
        URI u = null;
        try {
            u = URI.create(uri);
            getService(ProcessorService.class).call(u, parameter, callback, timeout);
        } catch (Exception e) {
            callback.Exception(u, e);
        }
    }

    /**
     * Replies to the call waiting under msgid (a Processor's getMsgId()); false when none waits.
     */
    public boolean reply(int msgid, Object... replyObj) {
        try {
            return getService(Request.class).reply(msgid, replyObj);
        } catch (RunException e) {
            return false;
        }
    }

    private <T> T getService(Class<T> type) throws RunException {
        ServiceReference reference = context.getServiceReference(type.getName());
        Object service = reference == null ? null : context.getService(reference);
        if (service == null) {
            throw new RunException(type.getName() + " is not registered");
        }
        return type.cast(service);
    }
}
