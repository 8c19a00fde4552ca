package org.zenlavia.Bundle.dispatch;

import java.net.URI;
import java.util.HashMap;

/**
 * The service ProcessorManager publishes: a URI names a Processor class of a bundle, and each call
 * runs a new instance of it.
 */
public interface ProcessorService {
    /**
     * timeout in seconds; 0 or less never times out.
     */
    void call(URI uri, HashMap<String, Object> parameter, WorkerCallback callback, int timeout);

    void register(long bundle_id, URI uri, String processor);

    void unregister(long bundle_id, URI uri, String processor);
}
