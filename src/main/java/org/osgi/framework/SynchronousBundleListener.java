package org.osgi.framework;

/** A BundleListener called on the thread that changes the bundle, before the change goes on. */
public interface SynchronousBundleListener extends BundleListener {
}
