/*
 * Declares what a bundle can ask of the framework: services are registered under a class name,
 * found by that name as a ServiceReference, then fetched with getService and released with
 * ungetService.
 */
package org.osgi.framework;

import java.io.InputStream;
import java.util.Dictionary;

/** A bundle's view of the framework: its bundles, the service registry and the listeners. */
public interface BundleContext {
    Bundle getBundle();

    Bundle getBundle(long id);

    Bundle[] getBundles();

    Bundle installBundle(String location) throws BundleException;

    /**
     * Takes the bundle's content from in rather than from location.
     */
    Bundle installBundle(String location, InputStream in) throws BundleException;

    void addBundleListener(BundleListener listener);


    void addFrameworkListener(FrameworkListener listener);


    ServiceRegistration registerService(String clazz, Object service, Dictionary properties);

    ServiceReference getServiceReference(String clazz);

    Object getService(ServiceReference reference);

    boolean ungetService(ServiceReference reference);
}
