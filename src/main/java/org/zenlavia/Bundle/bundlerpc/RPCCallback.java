package org.zenlavia.Bundle.bundlerpc;

import java.net.URI;

/**
 * Answer of RPCService.asynCall, given on the main thread: the proxy of the processor, or why
 * there is none.
 */
public interface RPCCallback<T> {
    void reply(URI uri, T rpc);

    void Exception(URI uri, Throwable throwable);
}
