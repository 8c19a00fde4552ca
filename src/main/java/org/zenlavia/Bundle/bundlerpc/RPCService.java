package org.zenlavia.Bundle.bundlerpc;

import java.net.URI;

/**
 * The service RPCManager publishes: a URI names a processor class of a bundle, and a call gets a
 * new instance of it behind a proxy of the caller's interface.
 */
public interface RPCService {
    <T> T syncCall(URI uri, Class<T> rpc) throws Throwable;

    <T> void asynCall(URI uri, Class<T> rpc, RPCCallback<T> callback);

    void register(long bundle_id, URI uri, String processor);

    void unregister(long bundle_id, URI uri, String processor);

    void register(long bundle_id, URI uri, Class rpc_processor);

    void unregister(long bundle_id, URI uri, Class rpc_processor);
}
