package com.example.zenlavia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import java.util.ArrayList;
import java.lang.reflect.UndeclaredThrowableException;
import java.util.List;

import org.bramevo.zenlavia.osgi.rpc.ProxyRPC;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osgi.framework.BundleContext;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.zenlavia.Bundle.bundlerpc.BundleRPCAgent;
import org.zenlavia.Bundle.bundlerpc.ObjectPool;
import org.zenlavia.Bundle.bundlerpc.functions.Action1;
import org.zenlavia.Bundle.bundlerpc.functions.Action2;
import org.zenlavia.app.FrameworkFactory;

/**
 * The RPC job: ProcessorRPC registered at zenlavia://login and called as testrpc, whose callbacks
 * take UserBean and logoutcallback where ProcessorRPC gives bUserBean and blogoutcallback.
 */
@RunWith(RobolectricTestRunner.class)
public class RPCTest {

    private testrpc rpc;
    private BundleRPCAgent agent;
    /**
     * Collects what the test's callbacks receive in call order, so one toString comparison checks
     * both content and order.
     */
    private final List<String> heard = new ArrayList<String>();

    @Before
    public void setUp() throws Throwable {
        Application app = RuntimeEnvironment.getApplication();
        // The framework must be running before the next line reads its system bundle context;
        // getFrame can give null otherwise.
        FrameworkFactory.getInstance().start(MyApplication.getInstance(app), app);
        BundleContext context = FrameworkFactory.getInstance().getFrame().getSystemBundleContext();
        agent = new BundleRPCAgent(context);
        agent.register(context, "zenlavia://login", ProcessorRPC.class);
        // syncCall looks up the processor registered on the line above and returns a proxy
        // implementing testrpc; an unregistered URI makes it throw, as the last test shows.
        rpc = agent.syncCall("zenlavia://login", testrpc.class);
    }

    @Test
    public void loginCallbackGetsUserAndItsReplyReachesTheProcessor() {
        // The reply handed to this callback is itself a callback made on the processor side;
        // calling it sends the user and "ok" back to the processor, which logs them under
        // blogoutcallback.
        rpc.login(1, new Action2<UserBean, Action2<UserBean, String>>() {
            @Override
            public void call(UserBean userBean, Action2<UserBean, String> reply) {
                heard.add(userBean.getUserName());
                reply.call(userBean, "ok");
            }
        });
        assertEquals("[MyUserBean]", heard.toString());
        // The processor logged the user name and the reply joined by a colon, giving
        // MyUserBean:ok.
        assertEquals("MyUserBean:ok", lastLog("blogoutcallback"));
    }

    @Test
    public void logoutAndShareAnswerThroughTheCallersInterfaces() {
        rpc.logout(new UserBean() {
            public String getUserName() {
                return "alice";
            }

            public void setUserName(String ss) {
            }
        }, new logoutcallback() {
            public void callback(UserBean userBean, String ss) {
                heard.add(userBean.getUserName() + " " + ss);
            }
        });
        rpc.share("title", new Action2<UserBean, String>() {
            public void call(UserBean userBean, String s) {
                heard.add(userBean.getUserName() + " " + s);
            }
        }, new Action1<Throwable>() {
            public void call(Throwable throwable) {
                heard.add(throwable.getMessage());
            }
        });
        // In order: logout's answer with the test's own user, then share's success call, then
        // share's error call with the throwable's message, each delivered through the caller's
        // types.
        assertEquals("[alice logout success, fssss 12345, not find weibo]", heard.toString());
    }

    @Test
    public void mainActivityCallbackTravelsToLoginActivityOnce() {
        Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        // Robolectric records the activity MainActivity starts instead of launching it, so the
        // intent is taken here and LoginActivity is built from it by hand.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());

        Robolectric.buildActivity(LoginActivity.class, next).setup();
        // LoginActivity ran the callback, which logged demo_user and the activity name.
        assertEquals("demo_user:LoginActivity", lastLog("blogoutcallback"));
        // popObject gives null because the pooled callback has already been taken out once.
        assertNull(((ObjectPool<?>) next.getSerializableExtra("callback")).popObject());
    }

    /** ProxyApplication.onCreate logs under the same tag first. */
    private static String lastLog(String tag) {
        // The newest item for the tag is read; when nothing was logged under the tag, logs.get
        // throws an index error.
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(tag);
        return logs.get(logs.size() - 1).msg;
    }

    /**
     * Declares a method that ProcessorRPC lacks, so the proxy finds no target method.
     */
    interface Hello {
        String hello(String name);
    }

    @Test
    public void callWithoutMatchingMethodFails() {
        Hello hello = (Hello) ProxyRPC.createProxy(new ProcessorRPC(), Hello.class);
        try {
            hello.hello("x");
            fail();
        } catch (UndeclaredThrowableException e) {
            assertEquals("not found Method(hello)", e.getCause().getMessage());
        }
    }

    /** The target's parameter type, and the caller's. */
    public interface Named {
        String name();
    }

    interface CallersNamed {
        String name();
    }

    interface Greeting {
        /**
         * Takes the caller's CallersNamed, whereas Greeter.greet takes Named; both declare only
         * name(), so the argument is adapted between them.
         */
        String greet(CallersNamed named);

        void fail();
    }

    /** Implements a one-type-argument interface besides its own methods. */
    public static class Greeter implements Action1<String> {
        /**
         * Greeting has no call method, so this one is never reached through the proxy; it gives
         * the target a generic interface alongside greet and fail.
         */
        public void call(String s) {
        }

        public String greet(Named named) {
            return "hi " + named.name();
        }

        public void fail() {
            throw new IllegalStateException("no");
        }
    }

    @Test
    public void targetsOwnParameterTypesAndItsExceptionsReachTheCaller() {
        Greeting greeting = (Greeting) ProxyRPC.createProxy(new Greeter(), Greeting.class);
        // The lambda implements CallersNamed; Greeter reads it as Named and answers "hi ann".
        assertEquals("hi ann", greeting.greet(() -> "ann"));
        try {
            greeting.fail();
            fail();
        } catch (IllegalStateException e) {
            assertEquals("no", e.getMessage());
        }
    }

    @Test
    public void processorUnderAUriWithoutHostIsFoundAndOtherUrisStillLookedUp() throws Throwable {
        BundleContext context = FrameworkFactory.getInstance().getFrame().getSystemBundleContext();
        // A URI with an empty host (three slashes) still registers and is found by syncCall.
        agent.register(context, "zenlavia:///nohost", ProcessorRPC.class);
        assertNotNull(agent.syncCall("zenlavia:///nohost", testrpc.class));
        try {
            agent.syncCall("zenlavia://nobody", testrpc.class);
            fail();
        } catch (Exception e) {
            // An unregistered URI makes syncCall throw with "not found " followed by the URI.
            assertEquals("not found zenlavia://nobody", e.getMessage());
        }
    }
}
