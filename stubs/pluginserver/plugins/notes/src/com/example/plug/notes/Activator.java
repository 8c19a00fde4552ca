/*
 * Stand-in plug-in "Notes" for the stand-in plug-in server (stubs/pluginserver): a JVM-class bundle
 * that only reports its start and stop.
 */
package com.example.plug.notes;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public class Activator implements BundleActivator {
    @Override
    public void start(BundleContext context) throws Exception {
        System.err.println("Notes plug-in " + context.getBundle().getVersion() + " started");
    }

    @Override
    public void stop(BundleContext context) throws Exception {
        System.err.println("Notes plug-in stopped");
    }
}
