package org.osgi.framework;

/** A handle on a registered service: who registered it and under which properties. */
public interface ServiceReference {
    Object getProperty(String key);

    Bundle getBundle();
}
