package org.zenlavia.Bundle.dispatch;

import java.net.URI;

/**
 * The caller's side of a dispatch call: the processor's reply, the end of the wait, or why the
 * call could not be made.
 */
public interface WorkerCallback {
    void reply(URI uri, Object... replyObj) throws Exception;

    void timeout(URI uri) throws Exception;

    void Exception(URI uri, Throwable exception);
}
