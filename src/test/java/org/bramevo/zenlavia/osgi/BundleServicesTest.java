/*
 * Installs bundles built from the nested classes below into the running framework, starts them,
 * and compares what their activators appended to heard. Each bundle jar holds only the classes
 * passed to start or jar, with the first class as its activator. A bundle therefore reaches
 * classes outside its jar only through its loader's lookups, which the hook test uses. heard is
 * cleared before each test, and each test runs to completion inside start, so the checks come
 * right after.
 */
package org.bramevo.zenlavia.osgi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Activity;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.bramevo.zenlavia.BundleJars;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.zenlavia.Bundle.Activity.BundleActivityLifecycleCallbacks;
import org.zenlavia.Bundle.Activity.RegActivityLifecycleCallbacks;
import org.zenlavia.Bundle.ClassHook;
import org.zenlavia.Bundle.ClassHookService;
import org.zenlavia.Bundle.Theme.OnThemeChengeListener;
import org.zenlavia.Bundle.Theme.RegThemeChengeListener;
import org.zenlavia.Bundle.Theme.ThemeControl;
import org.zenlavia.Bundle.Theme.ZenlaviaTheme;
import org.zenlavia.Bundle.Throwable.LoggerService;
import org.zenlavia.Bundle.Throwable.LoggerServiceListener;
import org.zenlavia.Bundle.bundlerpc.BundleRPCAgent;
import org.zenlavia.app.FrameworkFactory;

/**
 * Services that plug-in bundles use, from bundles (jars of the classes below) installed and started
 * in the framework ProxyApplication started: theme control, log listeners, class hooks, and RPC
 * after an update. The bundles tell what they saw in heard.
 */
@RunWith(RobolectricTestRunner.class)
public class BundleServicesTest {

    /**
     * Activators append strings in the order things happen, or class loaders in the hook test.
     */
    public static final List<Object> heard = new ArrayList<Object>();

    /**
     * Services are always looked up by the class name of the interface they are used as.
     */
    public static Object service(BundleContext context, Class<?> type) {
        return context.getService(context.getServiceReference(type.getName()));
    }

    /** Sets itself as the theme and adds and removes a style, with a theme listener on meanwhile. */
    public static class ThemeUser implements BundleActivator, OnThemeChengeListener, ZenlaviaTheme {
        public void start(BundleContext context) {
            ThemeControl control = (ThemeControl) service(context, ThemeControl.class);
            RegThemeChengeListener listeners = (RegThemeChengeListener) service(context, RegThemeChengeListener.class);
            // The listener stays registered during every theme call below. Any theme change would
            // add beforeChenge or afterChenged to heard, and the test expects neither.
            listeners.registerOnThemeListener(this);
            // There are three setTheme overloads: by Bundle, by bundle id, and by Bundle with
            // resource id 7. The test expects all three to give false and the current theme to
            // stay at bundle 0.
            heard.add("setTheme " + control.setTheme(context, context.getBundle()) + " "
                    + control.setTheme(context, context.getBundle().getBundleId()) + " "
                    + control.setTheme(context, context.getBundle(), 7) + ", theme " + control.currentTheme(context).getBundleId());
            // "published" tells whether a service named test.Style became visible; the expected
            // line says it did not.
            heard.add("addStyles " + control.addStyles(context, "test.Style", this) + " "
                    + control.addStyles(context, "test.Style", this, null) + " " + control.addDefaultStyles(context, this)
                    + ", published " + (context.getServiceReference("test.Style") != null));
            // The same name is removed twice in a row, so the second result shows the call on a
            // style just removed.
            heard.add("removeStyles " + control.removeStyles(context, "test.Style") + " "
                    + control.removeStyles(context, "test.Style"));
            listeners.unregisterOnThemeListener(this);
        }

        public void stop(BundleContext context) {
        }

        public void beforeChenge(Bundle b, int resid, Bundle tob, int toresid) {
            heard.add("beforeChenge");
        }

        public void afterChenged(Bundle tob, int toresid) {
            heard.add("afterChenged");
        }
    }

    /** A log listener that tells its entries as "name msg". */
    public static class LogHeard implements LoggerService {
        /**
         * Tells the listeners apart in heard.
         */
        final String name;

        public LogHeard(String name) {
            this.name = name;
        }

        /**
         * Both overloads record only name and msg, so string and Throwable entries look the same
         * in heard.
         */
        public void logger(String script, String TAG, int Level, String stackTrace, String msg) {
            heard.add(name + " " + msg);
        }

        public void logger(String script, String TAG, int Level, Throwable stackTrace, String msg) {
            heard.add(name + " " + msg);
        }
    }

    /** Listens with C to bars.moduleY and with D (twice) to bars.moduleZ, names built at run time. */
    public static class LogUser implements BundleActivator {
        /**
         * Each call returns an equal but distinct String. Listener registration and lookup must
         * therefore match module names by value, not by identity.
         */
        static String module(String x) {
            return new StringBuilder("bars.module").append(x).toString();
        }

        public void start(BundleContext context) {
            LoggerServiceListener listeners = (LoggerServiceListener) service(context, LoggerServiceListener.class);
            LoggerService log = (LoggerService) service(context, LoggerService.class);
            LogHeard c = new LogHeard("C");
            LogHeard d = new LogHeard("D");
            listeners.registerOnLoggerListener(context, module("Y"), c);
            listeners.registerOnLoggerListener(context, module("Z"), d);
            // D is registered twice for the same module, yet the test expects "D hello Z" only
            // once.
            listeners.registerOnLoggerListener(context, module("Z"), d);
            // The casts on null pick between the String and Throwable logger overloads. This line
            // uses the String one and the next the Throwable one.
            log.logger(module("Y"), "t", 3, (String) null, "hello Y");
            log.logger(module("Z"), "t", 3, (Throwable) null, "hello Z");
            listeners.unregisterOnLoggerListener(context, module("Y"), c);
            // C is unregistered, so "hello Y again" reaches no listener.
            log.logger(module("Y"), "t", 3, (String) null, "hello Y again");
        }

        public void stop(BundleContext context) {
        }
    }

    /**
     * The binary name, with $, that loadClass and isHandler compare against.
     */
    public static final String SERVED = "org.bramevo.zenlavia.osgi.BundleServicesTest$Served";

    /**
     * Empty on purpose: the test checks only which loader defined it.
     */
    public static class Served {
    }

    /** A plain hook: serves Served, from its own bundle, to every bundle. */
    public static class ServingHook implements ClassHook {
        public boolean isHandler(String className) {
            return SERVED.equals(className);
        }

        /**
         * Loads through the hook's own bundle loader, which holds Served. It returns null instead
         * of throwing when the name is not there.
         */
        public Class loadClass(String className) {
            try {
                return getClass().getClassLoader().loadClass(className);
            } catch (ClassNotFoundException e) {
                return null;
            }
        }
    }

    public static class HookActivator implements BundleActivator {
        public void start(BundleContext context) {
            ((ClassHookService) service(context, ClassHookService.class)).registerHook(context, new ServingHook());
            // The hook bundle's loader, later compared with the loader that actually defined
            // Served.
            heard.add(getClass().getClassLoader());
        }

        public void stop(BundleContext context) {
        }
    }

    /** Loads the hooked class and a name no hook serves. */
    public static class HookUser implements BundleActivator {
        public void start(BundleContext context) {
            try {
                // HookUser's jar has no Served, so this only succeeds through the hook. The
                // defining loader is recorded.
                heard.add(getClass().getClassLoader().loadClass(SERVED).getClassLoader());
                // No hook handles this name, so the ClassNotFoundException message is the class
                // name.
                getClass().getClassLoader().loadClass("org.bramevo.zenlavia.osgi.NoSuchClass");
            } catch (ClassNotFoundException e) {
                heard.add("ClassNotFoundException " + e.getMessage());
            }
        }

        public void stop(BundleContext context) {
        }
    }

    /** The RPC caller's interface. */
    public interface Versioned {
        /**
         * Has the same method as VersionRPC. syncCall hands back a Versioned through which the
         * call reaches the registered class.
         */
        String version();
    }

    /** Registers VersionRPC, which tells the version of the bundle revision whose class it is. */
    public static class RPCUser implements BundleActivator {
        /**
         * Set on every start from the bundle's current version, and read by VersionRPC.
         */
        static String version;

        public void start(BundleContext context) throws Exception {
            version = context.getBundle().getVersion();
            // Registers the class, not an instance, under the URI that the test calls.
            new BundleRPCAgent(context).register(context, "zenlavia://bundleservices/version", VersionRPC.class);
        }

        public void stop(BundleContext context) {
        }
    }

    public static class VersionRPC {
        public String version() {
            return RPCUser.version;
        }
    }

    /**
     * The system bundle context of the framework already running when the test starts.
     */
    private BundleContext system;

    @Before
    public void setUp() {
        heard.clear();
        system = FrameworkFactory.getInstance().getFrame().getSystemBundleContext();
    }

    /** A bundle jar of these classes whose first is the activator. */
    private File jar(String version, Class<?>... classes) throws Exception {
        // For example, jar("2.0.0", RPCUser.class, ...) writes RPCUser2.0.0.jar with symbolic name
        // test.RPCUser. Different versions get different files but stay the same bundle.
        return BundleJars.jar(RuntimeEnvironment.getApplication().getCacheDir(), classes[0].getSimpleName() + version + ".jar",
                null, classes, "Bundle-SymbolicName", "test." + classes[0].getSimpleName(), "Bundle-Version", version,
                "Bundle-Activator", classes[0].getName());
    }

    private Bundle start(Class<?>... classes) throws Exception {
        Bundle b = system.installBundle("file:" + jar("1.0.0", classes).getAbsolutePath());
        b.start();
        return b;
    }

    @Test
    public void bundleUsesThemeControlBehindTheLicenceGate() throws Exception {
        start(ThemeUser.class);
        // unauthorised (ThemeAuthManager): no theme is set and no listener is told
        assertEquals(Arrays.<Object>asList("setTheme false false false, theme 0",
                "addStyles true false true, published false", "removeStyles true false"), heard);
    }

    @Test
    public void logListenersGetTheirModulesEntriesOnceUntilUnregistered() throws Exception {
        // LogHeard goes in the jar because LogUser creates its listeners from inside the bundle.
        start(LogUser.class, LogHeard.class);
        assertEquals(Arrays.<Object>asList("C hello Y", "D hello Z"), heard);
    }

    @Test
    public void plainHookServesItsClassToOtherBundles() throws Exception {
        // The hook bundle carries ServingHook and Served; HookUser's bundle below carries only
        // HookUser.
        start(HookActivator.class, ServingHook.class, Served.class);
        start(HookUser.class);
        assertEquals(3, heard.size());
        assertSame("the hook bundle's Served", heard.get(0), heard.get(1));
        assertEquals("ClassNotFoundException org.bramevo.zenlavia.osgi.NoSuchClass", heard.get(2));
        // with the hook on, other bundles still load their own classes
        assertEquals(Bundle.ACTIVE, start(LogUser.class, LogHeard.class).getState());
    }

    @Test
    public void rpcRunsTheUpdatedVersion() throws Throwable {
        Bundle b = start(RPCUser.class, VersionRPC.class);
        BundleRPCAgent agent = new BundleRPCAgent(system);
        assertEquals("1.0.0", agent.syncCall("zenlavia://bundleservices/version", Versioned.class).version());
        // Same bundle and same agent. After the update, the call must reach the 2.0.0 revision's
        // code.
        b.update(new FileInputStream(jar("2.0.0", RPCUser.class, VersionRPC.class)));
        assertEquals(Bundle.ACTIVE, b.getState());
        assertEquals("2.0.0", agent.syncCall("zenlavia://bundleservices/version", Versioned.class).version());
    }

    /** Tells the activities created. */
    static class Created implements BundleActivityLifecycleCallbacks {
        public void onActivityStarting(Bundle bundle, String activityName) {}
        /**
         * Only creation is recorded; the other callbacks do nothing.
         */
        public void onActivityCreated(Activity activity, android.os.Bundle state) {
            heard.add("created");
        }
        public void onActivityStarted(Activity activity) {}
        public void onActivityResumed(Activity activity) {}
        public void onActivityPaused(Activity activity) {}
        public void onActivityStopped(Activity activity) {}
        public void onActivitySaveInstanceState(Activity activity, android.os.Bundle state) {}
        public void onActivityDestroyed(Activity activity) {}
    }

    @Test
    public void callbackUnregisteredWithItsBundleIdHearsNoMore() {
        // The cast reaches the unregister overload that takes a bundle id.
        ActivityLifecycleCallbacksManager.RegActivityLifecycleCallbacksImp callbacks =
                (ActivityLifecycleCallbacksManager.RegActivityLifecycleCallbacksImp) service(system, RegActivityLifecycleCallbacks.class);
        Created created = new Created();
        callbacks.registerActivityLifecycleCallbacks(created);
        // Building and creating an activity fires onActivityCreated on registered callbacks.
        Robolectric.buildActivity(Activity.class).create();
        // 0 is the id of the system bundle, through whose context the service was obtained.
        callbacks.unregisterActivityLifecycleCallbacks(0, created);
        Robolectric.buildActivity(Activity.class).create();
        assertEquals(Arrays.<Object>asList("created"), heard);
    }
}
