package org.zenlavia.Bundle.Throwable;

import org.osgi.framework.BundleContext;

/**
 * The service through which bundles receive the log entries of a module.
 */
public interface LoggerServiceListener {
    void registerOnLoggerListener(BundleContext context, String module, LoggerService loggerListener);

    void unregisterOnLoggerListener(BundleContext context, String module, LoggerService loggerListener);
}
