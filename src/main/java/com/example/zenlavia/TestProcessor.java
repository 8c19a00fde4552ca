package com.example.zenlavia;

import java.net.URI;
import java.util.HashMap;

import org.zenlavia.Bundle.dispatch.DispatchAgent;
import org.zenlavia.Bundle.dispatch.Processor;
import org.osgi.framework.BundleContext;

/**
 * 自定义的类继承Processor，实现Receive方法，对收到的消息进行处理并回复
 */
public class TestProcessor extends Processor {
    private DispatchAgent agent = null;
    public TestProcessor(BundleContext ctx) {
        super(ctx);
        agent = new DispatchAgent(ctx);
    }

    /**
     * Prints the URI path and query, then replies twice: "success" through the DispatchAgent under
     * getMsgId(), and "sss" through the inherited reply.
     */
    @Override
    public void Receive(URI uri, HashMap<String, Object> parameter) {
        System.err.println(uri.getPath());
        System.err.println(uri.getQuery());
        parameter.get("ss");
        agent.reply(getMsgId(), "success");
        reply("sss");
    }

}
