package com.example.plug.hello;

import java.net.URI;
import java.util.HashMap;

import org.osgi.framework.BundleContext;
import org.zenlavia.Bundle.dispatch.Processor;

/** Replies "hello <name> from <version>" to a call of zenlavia://hello/greet. */
public class GreetProcessor extends Processor {
    public GreetProcessor(BundleContext context) {
        super(context);
    }

    @Override
    public void Receive(URI uri, HashMap<String, Object> parameter) {
        // A missing map or name key yields "hello null".
        Object name = parameter == null ? null : parameter.get("name");
        reply("hello " + name + " from " + Version.NAME);
    }
}
