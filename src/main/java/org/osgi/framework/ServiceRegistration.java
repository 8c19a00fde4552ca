/*
 * Handle returned by registerService; unregister removes that service from the registry.
 */
package org.osgi.framework;

public interface ServiceRegistration {
    void unregister();
}
