package org.zenlavia.Bundle.dispatch;

import java.net.URI;
import java.util.HashMap;

import org.osgi.framework.BundleContext;

/**
 * A bundle's handler of a URI. ProcessorManager makes one instance per call through the
 * (BundleContext) constructor, hands it the Request that takes replies, then calls Receive.
 */
public abstract class Processor {

    protected final BundleContext context;
    private Request request = null;

    public Processor(BundleContext context) {
        this.context = context;
    }

    public abstract void Receive(URI uri, HashMap<String, Object> parameter);

    /**
     * The key the caller's callback waits under: this instance's hashCode, as ProcessorManager
     * stores it.
     */
    public int getMsgId() {
        return hashCode();
    }

    public void setRequest(Request request) {
        this.request = request;
    }

    /**
     * Answers the call that made this instance; false when there is no waiting call any more.
     */
    public boolean reply(Object... replyObj) {
        return request != null && request.reply(getMsgId(), replyObj);
    }
}
