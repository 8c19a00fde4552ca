/*
 * Stand-in plug-in "Hello" for the stand-in plug-in server (stubs/pluginserver): a JVM-class bundle
 * whose activator registers a dispatch Processor for zenlavia://hello/greet and an RPC object for
 * zenlavia://hello/rpc. Built in two versions (see ../versions and build-plugins.sh) so the server has
 * a diff to offer.
 */
package com.example.plug.hello;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.zenlavia.Bundle.bundlerpc.BundleRPCAgent;
import org.zenlavia.Bundle.dispatch.DispatchAgent;

public class Activator implements BundleActivator {
    public static final String GREET_URI = "zenlavia://hello/greet";
    public static final String RPC_URI = "zenlavia://hello/rpc";

    @Override
    public void start(BundleContext context) throws Exception {
        new DispatchAgent(context).register(context, GREET_URI, GreetProcessor.class);
        new BundleRPCAgent(context).register(context, RPC_URI, HelloRPC.class);
        System.err.println("Hello plug-in " + Version.NAME + " started");
    }

    @Override
    public void stop(BundleContext context) throws Exception {
        System.err.println("Hello plug-in " + Version.NAME + " stopped");
    }
}
