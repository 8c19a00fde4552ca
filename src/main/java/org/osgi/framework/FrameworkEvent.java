/*
 * Event for a FrameworkListener, typed STARTED, STOPPED or ERROR, carrying the bundle concerned
 * and an exception cause.
 */
package org.osgi.framework;

import java.util.EventObject;

public class FrameworkEvent extends EventObject {
    public static final int STARTED = 0x00000001;
    public static final int ERROR = 0x00000002;
    public static final int STOPPED = 0x00000040;

    private final Bundle bundle;
    private final int type;
    /**
     * Stored as given, so it may be null.
     */
    private final Throwable throwable;

    public FrameworkEvent(int type, Bundle bundle, Throwable throwable) {
        // EventObject throws IllegalArgumentException on a null source, so bundle is required.
        super(bundle);
        this.type = type;
        this.bundle = bundle;
        this.throwable = throwable;
    }

    public Bundle getBundle() {
        return bundle;
    }

    public int getType() {
        return type;
    }

    public Throwable getThrowable() {
        return throwable;
    }
}
