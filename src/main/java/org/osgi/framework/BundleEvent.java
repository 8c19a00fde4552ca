/*
 * Event handed to a BundleListener, pairing the changed bundle, which is also the event's source,
 * with one of the change types below.
 */
package org.osgi.framework;

import java.util.EventObject;

public class BundleEvent extends EventObject {
    /**
     * Each type is a distinct single bit, so several types can be combined into one int mask.
     */
    public static final int INSTALLED = 0x00000001;
    public static final int STARTED = 0x00000002;
    public static final int STOPPED = 0x00000004;
    public static final int UPDATED = 0x00000008;
    public static final int UNINSTALLED = 0x00000010;
    public static final int RESOLVED = 0x00000020;
    public static final int UNRESOLVED = 0x00000040;
    public static final int STARTING = 0x00000080;
    public static final int STOPPING = 0x00000100;

    private final Bundle bundle;
    private final int type;

    public BundleEvent(int type, Bundle bundle) {
        super(bundle);
        this.bundle = bundle;
        this.type = type;
    }

    public Bundle getBundle() {
        return bundle;
    }

    public int getType() {
        return type;
    }
}
