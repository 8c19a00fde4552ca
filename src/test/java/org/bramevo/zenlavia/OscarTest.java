/*
 * Runs the Oscar framework end to end under Robolectric. Each test writes bundle jars into the
 * application's cache directory, installs them through the system bundle context, and checks
 * states, services, events and files on disk. The first test uses the framework that
 * ProxyApplication started. The others call newOscar to start a fresh Oscar on the same storage,
 * and shut it down at the end. Listener callbacks append to the events list. JUnit makes a new
 * instance for each test, so that list starts empty and its order can be asserted exactly.
 */
package org.bramevo.zenlavia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.bramevo.LayoutInflater.MyFactory;
import org.bramevo.moduleloader.MyPluginClassLoader;
import org.bramevo.zenlavia.ContextImp.MyContext;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleEvent;
import org.osgi.framework.BundleException;
import org.osgi.framework.BundleListener;
import org.osgi.framework.FrameworkEvent;
import org.osgi.framework.FrameworkListener;
import org.osgi.framework.StartCallback;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.zenlavia.Bundle.InstallBundler;
import org.zenlavia.Bundle.InstallInfo;
import org.zenlavia.Bundle.ProxyOSGIObject;
import org.zenlavia.Bundle.ProxyZenlaviaConfig;
import org.zenlavia.Bundle.bundlerpc.RPCService;
import org.zenlavia.Bundle.installCallback;
import org.zenlavia.app.AsyncCallBack;
import org.zenlavia.app.FrameworkFactory;
import org.zenlavia.app.FrameworkInstance;
import org.zenlavia.app.PropertyInstance;

/**
 * Robolectric supplies the Application, its cache directory, and Android classes such as
 * DisplayMetrics and LayoutInflater on the JVM.
 */
@RunWith(RobolectricTestRunner.class)
public class OscarTest {

    /** A bundle's activator: publishes itself as "test.Greeting" while started. */
    public static class GreetingActivator implements BundleActivator {
        @Override
        public void start(BundleContext context) {
            // The service is registered under a plain string name with no properties, and the
            // tests look it up by that name. The framework withdraws it when the bundle stops,
            // which is why stop can stay empty.
            context.registerService("test.Greeting", this, null);
        }

        @Override
        public void stop(BundleContext context) {
        }
    }

    /** A bundle's activator that registers a service and then fails. */
    public static class FailingActivator implements BundleActivator {
        @Override
        public void start(BundleContext context) throws Exception {
            // The registration comes before the throw, so the test can check that a failed start
            // also removes what the activator had already published.
            context.registerService("test.Half", this, null);
            // The framework wraps this in a BundleException whose cause is this exception.
            throw new IllegalStateException("no start");
        }

        @Override
        public void stop(BundleContext context) {
        }
    }

    /** Properties with the given auto-start locations, kept in memory. */
    static class Props implements PropertyInstance {
        /**
         * AutoStart returns this array as it is. newOscar passes no locations, so it is an empty
         * array, not null.
         */
        final String[] autoStart;
        /**
         * Backs getProperty and setProperty. It starts empty, so every key reads null until it is
         * set.
         */
        final java.util.Map<String, String> map = new java.util.HashMap<String, String>();

        Props(String... autoStart) {
            this.autoStart = autoStart;
        }

        public String getProperty(String key) {
            return map.get(key);
        }

        public void setProperty(String key, String value) {
            map.put(key, value);
        }

        /**
         * There is no auto-install list, so this returns null, unlike AutoStart's empty array.
         */
        public String[] AutoInstall() {
            return null;
        }

        public String[] AutoStart() {
            return autoStart;
        }

        public boolean Debug() {
            return false;
        }
    }

    /**
     * Set in setUp. It is the host context given to Oscar.start, and its cache directory holds the
     * test jars.
     */
    private Application app;
    private final List<String> events = new ArrayList<String>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    /** A bundle jar holding the activator's class file and these manifest headers (name, value, ...). */
    private File jar(String fileName, Class<?>[] classes, String... headers) throws Exception {
        // Headers alternate name and value, so their count must be even.
        return BundleJars.jar(app.getCacheDir(), fileName, null, classes, headers);
    }

    /**
     * Every greeting jar has the symbolic name test.greeting and differs only in version. Two of
     * them are therefore the same bundle to update and to InstallBundler's version checks. The
     * plug_id header is read back in the life-cycle test.
     */
    private File greeting(String fileName, String version) throws Exception {
        // the bundle also carries a copy of a host API class, as bundles built against the API do
        return jar(fileName, new Class<?>[] {GreetingActivator.class, ProxyOSGIObject.class}, "Bundle-SymbolicName", "test.greeting", "Bundle-Version", version,
                "Bundle-Name", "Greeting", "Bundle-Activator", GreetingActivator.class.getName(), "plug_id", "g1");
    }

    /** Records events as "STARTED:test.greeting" etc. */
    private final BundleListener recorder = new BundleListener() {
        @Override
        public void bundleChanged(BundleEvent e) {
            String[] names = {"INSTALLED", "STARTED", "STOPPED", "UPDATED", "UNINSTALLED"};
            // Bundle event types are single bits, so the bit position indexes names. For example,
            // type 4 has two trailing zeros and gives "STOPPED".
            int i = Integer.numberOfTrailingZeros(e.getType());
            // A type past the table, such as 32 (index 5), is written as its raw number, so an
            // unexpected event still shows up in the exact-list assertion.
            events.add((i < names.length ? names[i] : "" + e.getType()) + ":" + e.getBundle().getSymbolicName());
        }
    };

    /** An extra system activator that listens from the start, so it sees FrameworkEvent.STARTED. */
    private final BundleActivator listening = new BundleActivator() {
        @Override
        public void start(BundleContext context) {
            // Added from a system activator's start, so bundle events are heard from the very
            // first install.
            context.addBundleListener(recorder);
            context.addFrameworkListener(new FrameworkListener() {
                @Override
                public void frameworkEvent(FrameworkEvent e) {
                    // Other framework event types are recorded by their number.
                    events.add(e.getType() == FrameworkEvent.STARTED ? "FRAMEWORK_STARTED" : "FRAMEWORK_" + e.getType());
                }
            });
        }

        @Override
        public void stop(BundleContext context) {
        }
    };

    /** A framework of the test's own; the one ProxyApplication started on the same storage is stopped first. */
    private Oscar newOscar(List<BundleActivator> activators) throws Exception {
        FrameworkFactory.getInstance().getFrame().shutdown();
        Oscar oscar = new Oscar();
        // With Props() there are no auto-start locations. Metrics are null here, and activators
        // may be null too, as installedBundlesComeBackAfterRestart passes.
        oscar.start(activators, app, new Props(), null);
        return oscar;
    }

    @Test
    public void appStartRunsBuiltInsAndMiLaucher() throws Exception {
        // ProxyApplication.onCreate started the framework with MyApplication's properties
        FrameworkInstance frame = FrameworkFactory.getInstance().getFrame();
        // The framework reports its status with the bundle state constants, and ACTIVE means it is
        // running.
        assertEquals(Bundle.ACTIVE, frame.getFrameworkStatus());
        BundleContext system = frame.getSystemBundleContext();
        // The system bundle always has id 0.
        assertEquals(0, system.getBundle().getBundleId());
        assertNotNull(system.getServiceReference(FrameworkInstance.class.getName()));
        assertNotNull(system.getServiceReference(RPCService.class.getName()));
        ProxyZenlaviaConfig config = (ProxyZenlaviaConfig) system.getService(
                system.getServiceReference(ProxyZenlaviaConfig.class.getName()));
        assertTrue("every built-in activator started", config.InitSuccess());
        // This takes the bundle right after the system bundle in the order getBundles returns. It
        // must already be ACTIVE from the application's startup.
        Bundle launcher = system.getBundles()[1];
        assertEquals("com.example.milaucher", launcher.getSymbolicName());
        assertEquals(Bundle.ACTIVE, launcher.getState());

        Bundle b = system.installBundle("file:" + greeting("auto.jar", "1.0.0").getAbsolutePath());
        b.start();
        Object greeting = system.getService(system.getServiceReference("test.Greeting"));
        // The service object's class was defined by the bundle's own MyPluginClassLoader, not by
        // the test's loader.
        assertTrue(greeting.getClass().getClassLoader() instanceof MyPluginClassLoader);
        ProxyOSGIObject owner = (ProxyOSGIObject) system.getService(
                system.getServiceReference(ProxyOSGIObject.class.getName()));
        // The ProxyOSGIObject service maps a service object back to the bundle that published it,
        // here b.
        assertSame(b, owner.getBundleByObject(greeting));
        assertSame("host API classes come from the host (FixClassManager)", ProxyOSGIObject.class,
                ((BundleImpl) b).getInfo().getCurrentModule().getClassLoader().loadClass(ProxyOSGIObject.class.getName()));
        frame.shutdown();
        // Shutdown leaves the framework and its bundles RESOLVED, not UNINSTALLED. The same
        // FrameworkInstance is started again from that state below.
        assertEquals(Bundle.RESOLVED, frame.getFrameworkStatus());
        assertEquals(Bundle.RESOLVED, launcher.getState());

        // whoever holds the FrameworkInstance can start it again, with its own activators and metrics
        final List<Object> told = new ArrayList<Object>();
        DisplayMetrics metrics = new DisplayMetrics();
        // The callback runs before start returns: told is checked right after, with no waiting.
        frame.start(Collections.singletonList(listening), app, new Props(), metrics, new AsyncCallBack() {
            public void onSuccess(FrameworkInstance f) {
                told.add(f);
            }

            public void onFail(Throwable e) {
                told.add(e);
            }
        });
        // There must be exactly one call, onSuccess with this same instance. An onFail would have
        // added a Throwable instead.
        assertEquals(Collections.<Object>singletonList(frame), told);
        assertEquals(Bundle.ACTIVE, frame.getFrameworkStatus());
        assertTrue(events.contains("FRAMEWORK_STARTED"));
        // The restart registers the RPC service again, as the application's first start did.
        assertNotNull(frame.getSystemBundleContext().getServiceReference(RPCService.class.getName()));
        frame.shutdown();
    }

    @Test
    public void bundleLifeCycleFiresItsEvents() throws Exception {
        Oscar oscar = newOscar(Collections.singletonList(listening));
        assertTrue(oscar.checkInitSuccess());
        // FRAMEWORK_STARTED is the last entry, so the listener was added early enough to hear it.
        assertEquals("FRAMEWORK_STARTED", events.get(events.size() - 1));
        BundleContext system = oscar.getZenlaviaProxy().getSystemBundleContext();

        Bundle b = system.installBundle("file:" + greeting("g1.jar", "1.0.0").getAbsolutePath());
        // Installing does not start the bundle or report it resolved; it stays INSTALLED until
        // start.
        assertEquals(Bundle.INSTALLED, b.getState());
        assertEquals("1.0.0", b.getVersion());
        assertEquals("Greeting", b.getName());
        assertEquals("g1", b.getHeaders().get("plug_id"));
        // The package info takes packageName from Bundle-SymbolicName and versionName from
        // Bundle-Version.
        assertEquals("test.greeting", b.getPackageInfo().packageName);
        assertEquals("1.0.0", b.getPackageInfo().versionName);
        assertSame(b, oscar.getBundleBySymbolicName("test.greeting"));

        b.start();
        assertEquals(Bundle.ACTIVE, b.getState());
        assertNotNull(system.getServiceReference("test.Greeting"));
        b.stop();
        // Stopping returns the bundle to RESOLVED, not INSTALLED.
        assertEquals(Bundle.RESOLVED, b.getState());
        assertNull("a stopped bundle's services are gone", system.getServiceReference("test.Greeting"));

        b.start();
        // The bundle is ACTIVE when updated, so update stops it, swaps in g2's contents and starts
        // it again. That gives the STOPPED, UPDATED, STARTED run in the event list.
        b.update(new java.io.FileInputStream(greeting("g2.jar", "2.0.0")));
        assertEquals("2.0.0", b.getVersion());
        assertEquals("restarted after the update", Bundle.ACTIVE, b.getState());

        // The archive's directory is taken before uninstall so its removal can be checked
        // afterwards.
        File dir = ((BundleImpl) b).getInfo().getArchive().getFile().getParentFile();
        // The bundle is ACTIVE here, so uninstall stops it first. That is why STOPPED comes just
        // before UNINSTALLED.
        b.uninstall();
        assertEquals(Bundle.UNINSTALLED, b.getState());
        assertNull(oscar.getBundle(b.getBundleId()));
        assertFalse(dir.exists());
        // Trace of the list: start and stop, then start again; the update adds STOPPED, UPDATED,
        // STARTED; the uninstall adds STOPPED, UNINSTALLED. Any extra or reordered event fails.
        assertEquals(Arrays.asList("FRAMEWORK_STARTED", "INSTALLED:test.greeting", "STARTED:test.greeting",
                "STOPPED:test.greeting", "STARTED:test.greeting", "STOPPED:test.greeting", "UPDATED:test.greeting",
                "STARTED:test.greeting", "STOPPED:test.greeting", "UNINSTALLED:test.greeting"), events);
        oscar.shutdown();
    }

    @Test
    public void installedBundlesComeBackAfterRestart() throws Exception {
        Oscar first = newOscar(null);
        Bundle b = first.getZenlaviaProxy().getSystemBundleContext()
                .installBundle("file:" + greeting("g.jar", "1.0.0").getAbsolutePath());
        // The installed bundle is recorded in the application's storage, which the second Oscar
        // below reads.
        first.shutdown();

        Oscar second = new Oscar();
        second.start(null, app, new Props(), null);
        Bundle again = second.getBundle(b.getBundleId());
        assertEquals(b.getLocation(), again.getLocation());
        // The bundle comes back INSTALLED, not ACTIVE, because it was never started before the
        // first shutdown.
        assertEquals(Bundle.INSTALLED, again.getState());
        again.start();
        assertEquals(Bundle.ACTIVE, again.getState());
        second.shutdown();
    }

    @Test
    public void failingActivatorFailsTheStartAndLeavesNoService() throws Exception {
        Oscar oscar = newOscar(null);
        BundleContext system = oscar.getZenlaviaProxy().getSystemBundleContext();
        Bundle b = system.installBundle("file:" + jar("bad.jar", new Class<?>[] {FailingActivator.class}, "Bundle-SymbolicName",
                "test.bad", "Bundle-Version", "1.0", "Bundle-Activator", FailingActivator.class.getName())
                .getAbsolutePath());
        try {
            b.start();
            // AssertionError is not a BundleException, so it escapes the catch and fails the test
            // if start succeeds.
            throw new AssertionError("started");
        } catch (BundleException e) {
            assertTrue(e.getMessage(), e.getCause() instanceof IllegalStateException);
        }
        // The failed start leaves the bundle RESOLVED, and the service registered before the throw
        // is gone.
        assertEquals(Bundle.RESOLVED, b.getState());
        assertNull(system.getServiceReference("test.Half"));

        final List<Throwable> failed = new ArrayList<Throwable>();
        // With a StartCallback, the same failure arrives once through onFail. No exception
        // escapes, because nothing here catches one.
        b.start(new StartCallback() {
            public void onSuccess(Bundle bundle) {
                throw new AssertionError("onSuccess");
            }

            public void onFail(Bundle bundle, Throwable e) {
                failed.add(e);
            }
        });
        assertEquals(1, failed.size());

        // This jar holds no classes, so the named activator cannot be loaded. The missing
        // Bundle-Version header does not stop the install.
        Bundle missing = system.installBundle("file:" + jar("missing.jar", new Class<?>[0], "Bundle-SymbolicName", "test.missing",
                "Bundle-Activator", "no.such.Activator").getAbsolutePath());
        try {
            missing.start();
            throw new AssertionError("started");
        } catch (BundleException e) {
            assertTrue(e.getCause() instanceof ClassNotFoundException);
        }
        oscar.shutdown();
    }

    @Test
    public void installBundlerReportsTheTrustLayersStatusCodes() throws Exception {
        Oscar oscar = newOscar(null);
        InstallBundler installer = new InstallBundler(oscar.getZenlaviaProxy().getSystemBundleContext());
        // One-element arrays let the anonymous callback hand results back through final locals.
        // The callback runs before installBundleFile returns.
        final int[] status = {-1};
        final Bundle[] got = {null};
        installCallback cb = new installCallback() {
            public void callback(int s, Bundle bundle) {
                status[0] = s;
                got[0] = bundle;
            }
        };
        InstallInfo info = new InstallInfo();
        // Because start is requested, a new bundle ends ACTIVE. The same InstallInfo, with start
        // still set, is reused below with only the path changed.
        info.setStart(true);
        info.setApkFilePath(greeting("p1.jar", "1.1").getAbsolutePath());
        installer.installBundleFile(info, cb);
        assertEquals(InstallBundler.INSTALL_SUCCESS, status[0]);
        assertEquals(Bundle.ACTIVE, got[0].getState());
        Bundle installed = got[0];

        installer.installBundleFile(info, cb);
        // Installing 1.1 a second time gives SAME_VERSION.
        assertEquals(InstallBundler.SAME_VERSION, status[0]);
        info.setApkFilePath(greeting("p0.jar", "1.0.9").getAbsolutePath());
        installer.installBundleFile(info, cb);
        // 1.0.9 is lower than the installed 1.1, so it gives NEWER_INSTALLED and nothing is
        // changed.
        assertEquals(InstallBundler.NEWER_INSTALLED, status[0]);
        info.setApkFilePath(greeting("p2.jar", "1.2").getAbsolutePath());
        installer.installBundleFile(info, cb);
        // 1.2 is above 1.1, so the existing Bundle object is updated in place rather than a second
        // one installed.
        assertEquals(InstallBundler.UPDATE_SUCCESS, status[0]);
        assertSame(installed, got[0]);
        assertEquals("1.2", installed.getVersion());

        info.setApkFilePath(jar("v.jar", new Class<?>[0], "Bundle-SymbolicName", "test.v", "Bundle-Version", "1.x").getAbsolutePath());
        installer.installBundleFile(info, cb);
        // "1.x" is not a valid version, so VERSION_ERROR is returned before anything is installed.
        assertEquals(InstallBundler.VERSION_ERROR, status[0]);
        info.setApkFilePath(jar("n.jar", new Class<?>[0], "Bundle-Version", "1.0").getAbsolutePath());
        installer.installBundleFile(info, cb);
        // A jar without Bundle-SymbolicName gives NO_SYMBOLICNAME.
        assertEquals(InstallBundler.NO_SYMBOLICNAME, status[0]);
        oscar.shutdown();
    }

    @Test
    public void bundleContextKeepsHostContextAndSetsTheFactory() throws Exception {
        Oscar oscar = newOscar(null);
        BundleImpl b = (BundleImpl) oscar.getZenlaviaProxy().getSystemBundleContext()
                .installBundle("file:" + greeting("c.jar", "1.0").getAbsolutePath());
        // The bundle's Android context is a MyContext that wraps the Application passed to
        // Oscar.start.
        MyContext context = (MyContext) b.getInfo().getAndroidContext();
        assertSame(app, context.getmContext());

        MyFactory factory = new MyFactory(context);
        b.getInfo().setFactory(factory);
        // "layout_inflater" is the standard name of the layout inflater service. The inflater it
        // returns carries the factory set on the bundle's info.
        LayoutInflater inflater = (LayoutInflater) context.getSystemService("layout_inflater");
        assertSame(factory, inflater.getFactory());
        oscar.shutdown();
    }
}
