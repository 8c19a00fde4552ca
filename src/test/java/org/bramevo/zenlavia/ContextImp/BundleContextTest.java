/*
 * Tests the Android context of a started bundle, cast to MyContext. It covers four areas:
 * notification calls made through the wrapper that getSystemService installs into
 * NotificationManager's static sService, redirection of explicit and implicit service intents to
 * the host's zenlaviaService, the bundle's package manager answers, and the plugin theme. setUp
 * builds a jar of TickService and EchoService with MANIFEST, installs and starts it, and clears
 * the shared destroyed list. tearDown resets sService so a wrapper left by one test is not seen by
 * the next. Bundle services run only after a test builds zenlaviaService from a started intent, so
 * stop tests create the host first.
 */
package org.bramevo.zenlavia.ContextImp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.INotificationManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.IPackageManager;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;


import org.bramevo.zenlavia.BundleImpl;
import org.bramevo.zenlavia.BundleInfo;
import org.bramevo.zenlavia.BundleJars;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;
import org.zenlavia.app.FrameworkFactory;
import org.zenlavia.app.zenlaviaService;

@RunWith(RobolectricTestRunner.class)
public class BundleContextTest {

    /** The class names of the bundle services destroyed. */
    public static final List<String> destroyed = new ArrayList<String>();

    /** The bundle's service with an intent-filter; zenlaviaService runs it. */
    public static class TickService extends Service {
        @Override
        public IBinder onBind(Intent intent) {
            return null;
        }

        @Override
        public void onDestroy() {
            // getClass() gives the runtime class, so an EchoService records EchoService's name,
            // not TickService's.
            destroyed.add(getClass().getName());
        }
    }

    /** The bundle's service without a filter. */
    public static class EchoService extends TickService {
    }

    /** The notification service behind the bundle's wrapper: records SDK 35's calls. */
    static class Behind extends INotificationManager.Default {
        /**
         * Each call's arguments in order, so index 4 of an enqueue entry is the Notification that
         * was passed on.
         */
        final List<List<Object>> calls = new ArrayList<List<Object>>();

        @Override
        public void enqueueNotificationWithTag(String pkg, String opPkg, String tag, int id, Notification n, int userId) {
            calls.add(Arrays.<Object>asList(pkg, opPkg, tag, id, n, userId));
        }

        @Override
        public void cancelNotificationWithTag(String pkg, String opPkg, String tag, int id, int userId) {
            calls.add(Arrays.<Object>asList(pkg, opPkg, tag, id, userId));
        }
    }

    /**
     * Declares EchoService without a filter, TickService with the TICK action, and a relative
     * .BrokenService whose class the jar does not contain.
     */
    private static final String MANIFEST = "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\""
            + " package=\"test.bars\"><application><service android:name=\"" + EchoService.class.getName() + "\"/>"
            + "<service android:name=\"" + TickService.class.getName() + "\"><intent-filter>"
            + "<action android:name=\"bars.action.TICK\"/></intent-filter></service>"
            + "<service android:name=\".BrokenService\"/></application></manifest>";

    private Application app;
    private MyContext context;

    /** Installs and starts, in the app's framework, a bundle of TickService with MANIFEST. */
    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        File f = BundleJars.jar(app.getCacheDir(), "bars.jar", MANIFEST, new Class<?>[] {TickService.class, EchoService.class},
                "Bundle-SymbolicName", "test.bars", "Bundle-Version", "1.0");
        BundleImpl bundle = (BundleImpl) FrameworkFactory.getInstance().getFrame().getSystemBundleContext()
                .installBundle("file:" + f.getAbsolutePath());
        bundle.start();
        context = (MyContext) bundle.getInfo().getAndroidContext();
        // Cleared after start so that only destructions caused by the test itself are counted.
        destroyed.clear();
    }

    @After
    public void tearDown() {
        ReflectionHelpers.setStaticField(NotificationManager.class, "sService", null);
    }

    @Test
    public void notifyAndCancelOnSdk35ReachTheServiceBehindRewritten() throws Exception {
        Behind behind = new Behind();
        ReflectionHelpers.setStaticField(NotificationManager.class, "sService", behind);
        // Requesting the notification service replaces sService with a wrapper, which the test
        // then calls directly with SDK 35's signatures.
        context.getSystemService("notification");
        INotificationManager wrapped = ReflectionHelpers.getStaticField(NotificationManager.class, "sService");
        Notification n = new Notification();
        // A content sound is set so the wrapper rewrites the notification; the test expects the
        // replacement ticker text and a cleared sound.
        n.sound = Uri.parse("content://bars/tick");
        wrapped.enqueueNotificationWithTag("p", "op", "t", 7, n, 0);
        wrapped.cancelNotificationWithTag("p", "op", "t", 7, 0);

        assertEquals(2, behind.calls.size());
        // The first four arguments reach the service behind unchanged; only the Notification at
        // index 4 is checked separately.
        assertEquals(Arrays.<Object>asList("p", "op", "t", 7), behind.calls.get(0).subList(0, 4));
        Notification posted = (Notification) behind.calls.get(0).get(4);
        assertEquals("a bundle's sound notification is replaced", "custom sound Notification error", posted.tickerText);
        assertNull(posted.sound);
        assertEquals(Arrays.<Object>asList("p", "op", "t", 7, 0), behind.calls.get(1));
    }

    @Test
    public void notifyDropsActionsWithBundleIcons() throws Exception {
        Behind behind = new Behind();
        ReflectionHelpers.setStaticField(NotificationManager.class, "sService", behind);
        context.getSystemService("notification");
        INotificationManager wrapped = ReflectionHelpers.getStaticField(NotificationManager.class, "sService");
        Notification n = new Notification();
        // Of two actions, only the one titled host's, which uses the platform's ic_delete icon, is
        // expected to reach the service behind.
        n.actions = new Notification.Action[] {new Notification.Action(0x7f020001, "bundle's", null),
                new Notification.Action(android.R.drawable.ic_delete, "host's", null)};
        wrapped.enqueueNotificationWithTag("p", "op", "t", 7, n, 0);
        Notification.Action[] posted = ((Notification) behind.calls.get(0).get(4)).actions;
        assertEquals(1, posted.length);
        assertEquals("host's", posted[0].title);
    }

    @Test
    public void implicitIntentStartsOnlyTheServiceWhoseFilterMatches() {
        Intent tick = new Intent("bars.action.TICK").setPackage(context.getPackageName());
        context.startService(tick);
        Intent started = shadowOf(app).getNextStartedService();
        // The explicit or implicit bundle intent is redirected to zenlaviaService, with
        // TickService named in apkplugservicename and the original intent kept in
        // apkplugservicebundleintent.
        assertEquals(zenlaviaService.class.getName(), started.getComponent().getClassName());
        assertEquals(TickService.class.getName(), started.getStringExtra("apkplugservicename"));
        assertEquals("bars.action.TICK", ((Intent) started.getParcelableExtra("apkplugservicebundleintent")).getAction());

        context.startService(new Intent("bars.action.NONE").setPackage(context.getPackageName()));
        started = shadowOf(app).getNextStartedService();
        // With no matching filter the intent stays implicit, with no component and its action
        // untouched.
        assertNull("no filter matches: left alone", started.getComponent());
        assertEquals("bars.action.NONE", started.getAction());
    }

    @Test
    public void implicitStopDestroysOnlyTheServiceWhoseFilterMatches() {
        Intent echo = new Intent().setClassName(context.getPackageName(), EchoService.class.getName());
        context.startService(new Intent("bars.action.TICK").setPackage(context.getPackageName()));
        context.startService(echo);
        ServiceController<zenlaviaService> host = Robolectric
                .buildService(zenlaviaService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        host.get().onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);

        assertTrue(context.stopService(new Intent("bars.action.TICK").setPackage(context.getPackageName())));
        assertEquals(Arrays.asList(TickService.class.getName()), destroyed);
        // The stop is handled inside the host, so no stop request for zenlaviaService reaches the
        // system.
        assertNull("the system isn't asked to stop zenlaviaService", shadowOf(app).getNextStoppedService());
        context.stopService(new Intent("bars.action.NONE").setPackage(context.getPackageName()));
        assertEquals("no filter matches: left to the system", "bars.action.NONE", shadowOf(app).getNextStoppedService().getAction());
        // EchoService was unaffected by the TICK stop, so stopping it explicitly still succeeds
        // and adds its name second.
        assertTrue("the other bundle service still runs", context.stopService(echo));
        assertEquals(Arrays.asList(TickService.class.getName(), EchoService.class.getName()), destroyed);
        host.destroy();
    }

    @Test
    public void stopServiceStopsTheBundleServiceAfterZenlaviaServiceIsCreatedAgain() {
        Intent tick = new Intent().setClassName(context.getPackageName(), TickService.class.getName());
        // Runs twice so the second stop goes through a freshly created zenlaviaService after the
        // first one was destroyed.
        for (int i = 0; i < 2; i++) {
            context.startService(tick);
            ServiceController<zenlaviaService> host = Robolectric
                    .buildService(zenlaviaService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
            assertTrue("stopped through the zenlaviaService created " + (i + 1) + ". time", context.stopService(tick));
            host.destroy();
        }
    }

    @Test
    public void bundlePackageManagerAnswersForTheBundleAndTheHostsForTheHost() throws Exception {
        String host = app.getPackageName();
        PackageManager pm = context.getPackageManager();
        // Asked for the host's package, the bundle's package manager answers with test.bars, while
        // the app's own manager still answers with the host's.
        assertEquals("test.bars", pm.getPackageInfo(host, 0).packageName);
        assertEquals("test.bars", pm.getApplicationInfo(host, 0).packageName);
        // mPM is read by reflection so IPackageManager can be called directly with SDK 35's long
        // flags.
        IPackageManager mPM = ReflectionHelpers.getField(pm, "mPM");
        assertEquals("SDK 35's long flags", "test.bars", mPM.getPackageInfo(host, 0L, 0).packageName);
        assertEquals(host, app.getPackageManager().getPackageInfo(host, 0).packageName);
        assertEquals(host, app.getPackageManager().getApplicationInfo(host, 0).packageName);
    }

    @Test
    public void eachNotificationRequestWrapsThePlatformsServiceNotTheLastWrapper() {
        Behind behind = new Behind();
        ReflectionHelpers.setStaticField(NotificationManager.class, "sService", behind);
        context.getSystemService("notification");
        // Requested twice; the check on im shows the second request wrapped the service behind,
        // not the first wrapper.
        context.getSystemService("notification");
        INotificationManager wrapped = ReflectionHelpers.getStaticField(NotificationManager.class, "sService");
        assertSame(behind, ReflectionHelpers.getField(wrapped, "im"));
    }

    @Test
    public void pluginThemeIsMadeFromThePluginsResources() {
        PackageInfo p = new PackageInfo();
        p.applicationInfo = new ApplicationInfo();
        p.applicationInfo.theme = android.R.style.Theme_Black;
        // Built directly from a PackageInfo whose theme is Theme_Black; the theme's Resources must
        // be the same instance the context returns.
        CopyOfMyContext c = new CopyOfMyContext(app, p, null, getClass().getClassLoader(), app.getResources());
        assertSame(c.getResources(), c.getTheme().getResources());
    }

    @Test
    public void bundleActivityInfoIsFoundWhateverTheQueryFlags() throws Exception {
        IPackageManager mPM = ReflectionHelpers.getField(context.getPackageManager(), "mPM");
        ComponentName tick = new ComponentName(app.getPackageName(), TickService.class.getName());
        ActivityInfo declared = new ActivityInfo();
        declared.name = tick.getClassName();
        declared.flags = ActivityInfo.FLAG_HARDWARE_ACCELERATED;
        ((BundleInfo) ReflectionHelpers.getField(context, "info")).getPackageInfo().activities = new ActivityInfo[] {declared};
        assertSame(declared, mPM.getActivityInfo(tick, 0L, 0));
    }
}
