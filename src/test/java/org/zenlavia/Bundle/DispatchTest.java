/*
 * Before each test, starts the framework on the Robolectric application and registers
 * TestProcessor for a URI through a fresh DispatchAgent. Each test then calls URIs and records
 * what a WorkerCallback hears. The assertions run right after call returns, so they expect the
 * callback to have fired by then.
 */
package org.zenlavia.Bundle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.example.zenlavia.MyApplication;
import com.example.zenlavia.TestProcessor;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osgi.framework.BundleContext;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.zenlavia.Bundle.dispatch.DispatchAgent;
import org.zenlavia.Bundle.dispatch.NotFoundException;
import org.zenlavia.Bundle.dispatch.WorkerCallback;
import org.zenlavia.app.FrameworkFactory;

/**
 * The dispatch job: a URI registered for TestProcessor is answered with its reply; one that is
 * not registered fails with NotFoundException.
 */
@RunWith(RobolectricTestRunner.class)
public class DispatchTest {

    private DispatchAgent agent;
    private BundleContext context;
    /**
     * Events are kept in arrival order: a reply becomes one string and a failure is stored as the
     * Throwable itself.
     */
    private final List<Object> heard = new ArrayList<Object>();

    private final WorkerCallback callback = new WorkerCallback() {
        public void reply(URI uri, Object... replyObj) {
            heard.add(uri.getPath() + " " + Arrays.asList(replyObj));
        }

        public void timeout(URI uri) {
            heard.add("timeout");
        }

        public void Exception(URI uri, Throwable exception) {
            heard.add(exception);
        }
    };

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The framework has to be running before its system bundle context can be fetched for the
        // agent.
        FrameworkFactory.getInstance().start(MyApplication.getInstance(app), app);
        context = FrameworkFactory.getInstance().getFrame().getSystemBundleContext();
        agent = new DispatchAgent(context);
        agent.register(context, "zenlavia://dispatchtest/hello", TestProcessor.class);
    }

    @Test
    public void registeredUriGetsTheProcessorsReply() {
        HashMap<String, Object> parameter = new HashMap<String, Object>();
        parameter.put("ss", "value");
        // Only the URI path goes into the recorded string, so the query ?ss=1 does not appear.
        agent.call("zenlavia://dispatchtest/hello?ss=1", parameter, callback, 5);
        // A reply of "success" from /hello becomes "/hello [success]", and the list prints it
        // inside outer brackets.
        assertEquals("[/hello [success]]", heard.toString());
    }

    @Test
    public void unknownUriFailsWithNotFound() {
        agent.call("zenlavia://dispatchtest/nothing", new HashMap<String, Object>(), callback);
        assertEquals(1, heard.size());
        assertTrue(heard.get(0) instanceof NotFoundException);
        // The exception's message is the full URI as called.
        assertEquals("zenlavia://dispatchtest/nothing", ((NotFoundException) heard.get(0)).getMessage());
    }

    @Test
    public void uriWithoutHostGetsItsProcessorsReply() throws Exception {
        // The empty authority leaves the URI with no host, while getPath still gives /nohost.
        agent.register(context, "zenlavia:///nohost", TestProcessor.class);
        agent.call("zenlavia:///nohost", new HashMap<String, Object>(), callback);
        assertEquals("[/nohost [success]]", heard.toString());
    }
}
