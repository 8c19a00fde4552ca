/*
 * Stand-in bundle: the MiLaucher plug-in that MyApplication.AutoStart copies from the assets and the
 * framework auto-starts. The real one is an Android plug-in apk; dex can't be loaded on the JVM host,
 * so this bundle is a plain jar of JVM classes with its OSGi headers (see build.sh).
 */
package com.example.milaucher;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public class Activator implements BundleActivator {
    @Override
    public void start(BundleContext context) throws Exception {
        Bundle bundle = context.getBundle();
        System.err.println("MiLaucher started: " + bundle.getSymbolicName() + " " + bundle.getVersion()
                + " (bundle " + bundle.getBundleId() + " of " + context.getBundles().length + ")");
    }

    @Override
    public void stop(BundleContext context) throws Exception {
        System.err.println("MiLaucher stopped");
    }
}
