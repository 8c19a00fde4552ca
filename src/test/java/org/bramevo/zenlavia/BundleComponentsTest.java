/*
 * Tests bundle content providers, activities and services end to end under Robolectric. Each test
 * builds a bundle jar with a plain-text AndroidManifest through install, installs the bundle
 * without starting it through the system bundle context, and then reaches its components from the
 * bundle's Android context. Some routing is done by hand. For providers, bundle authorities that
 * the DefualtProvider service maps to the host authority are registered to the host provider. For
 * activities, started intents are turned into activities through run. The assertions check four
 * things: a bundle becomes ACTIVE on first use, classes load through the bundle's module loader,
 * base contexts are ActivityContexts, and stopping a bundle finishes its activities.
 */
package org.bramevo.zenlavia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityThread;
import android.app.Application;
import android.app.INotificationManager;
import android.app.NotificationManager;
import android.app.chengeIntent;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.io.File;
import java.util.List;

import org.bramevo.ContentProviderHandler.DefualtProvider;
import org.bramevo.moduleloader.MyPluginClassLoader;
import org.bramevo.zenlavia.ContextImp.ActivityContext;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.util.ReflectionHelpers;
import org.zenlavia.app.FrameworkFactory;
import org.zenlavia.app.zenlaviaService;

/** Bundle providers and activities, run by the host's zenlaviaProvider and myInstrumentation. */
@RunWith(RobolectricTestRunner.class)
public class BundleComponentsTest {

    /** A bundle provider that answers with its class name. */
    public static class Named extends ContentProvider {
        /**
         * Returning true reports a successful load; nothing needs setting up, because every answer
         * is derived from the runtime class.
         */
        public boolean onCreate() {
            return true;
        }

        /**
         * Returns a one-row, one-column cursor holding the runtime class name, so a Notes instance
         * yields Notes' fully qualified name, which the tests read with getString(0).
         */
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor c = new MatrixCursor(new String[] {"name"});
            c.addRow(new Object[] {getClass().getName()});
            return c;
        }

        public String getType(Uri uri) {
            // Embeds the runtime class name in the MIME type so getType shows which provider
            // answered, for example vnd.android.cursor.dir/ followed by Notes' name.
            return "vnd.android.cursor.dir/" + getClass().getName();
        }

        public Uri insert(Uri uri, ContentValues values) {
            return Uri.withAppendedPath(uri, getClass().getName());
        }

        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * Empty subclasses give each bundle its own runtime class, so the name in an answer shows
     * which bundle's provider served the request.
     */
    public static class Notes extends Named {
    }

    public static class Todo extends Named {
    }

    /**
     * Two distinct activity classes let the tests check which class was created from each started
     * intent.
     */
    public static class First extends Activity {
    }

    public static class Second extends Activity {
    }

    /**
     * Declared with the TICK action and category filter; only start and stop are exercised, so
     * binding returns no binder.
     */
    public static class Tick extends android.app.Service {
        public android.os.IBinder onBind(Intent intent) {
            return null;
        }
    }

    /**
     * The framework's system bundle context, used to install every test bundle and to look up the
     * DefualtProvider service.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final BundleContext system = FrameworkFactory.getInstance().getFrame().getSystemBundleContext();

    /** Installs a bundle jar of these classes whose plain-text AndroidManifest declares components. */
    private BundleImpl install(String name, String components, Class<?>... classes) throws Exception {
        // The manifest's package equals the bundle's symbolic name, and components is pasted
        // verbatim inside the application element.
        File f = BundleJars.jar(app.getCacheDir(), name + ".jar", "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\""
                + name + "\"><application>" + components + "</application></manifest>", classes,
                "Bundle-SymbolicName", name, "Bundle-Version", "1.0");
        // The bundle is only installed; tests expect it to reach ACTIVE when one of its components
        // is first used.
        return (BundleImpl) system.installBundle("file:" + f.getAbsolutePath());
    }

    @Test
    public void bundleProvidersAnswerThroughABundleContextsResolver() throws Exception {
        // Named goes into both jars because each provider class extends it.
        BundleImpl notes = install("bars.prov", "<provider android:name=\"" + Notes.class.getName()
                + "\" android:authorities=\"bars.prov.notes\"/>", Named.class, Notes.class);
        BundleImpl todo = install("bars.prov2", "<provider android:name=\"" + Todo.class.getName()
                + "\" android:authorities=\"bars.prov2.todo\"/>", Named.class, Todo.class);
        // The system's part: Robolectric's resolver finds a provider by the Uri's own authority, not through
        // ContentResolverImp's mapping, so it gets the manifest's host provider where that mapping gives the host's.
        String host = app.getPackageName() + ".apkplugprovider";
        // The provider registered under the host authority is reused for every bundle authority
        // that the mapping sends to the host.
        ContentProvider hostProvider = ShadowContentResolver.getProvider(Uri.parse("content://" + host));
        DefualtProvider map = (DefualtProvider) system.getService(system.getServiceReference(DefualtProvider.class.getName()));
        for (String authority : new String[] {"bars.prov.notes", "bars.prov2.todo", "bars.none"}) {
            // Only authorities mapped to the host authority are registered; bars.none is declared
            // by no bundle, and querying it is expected to return null.
            if (map.getAuthority(authority).equals(host)) {
                ShadowContentResolver.registerProviderInternal(authority, hostProvider);
            }
        }

        ContentResolver resolver = todo.getInfo().getAndroidContext().getContentResolver();
        // Checked before the first query to show that the later ACTIVE state comes from that
        // query.
        assertEquals(Bundle.INSTALLED, notes.getState());
        Cursor c = resolver.query(Uri.parse("content://bars.prov.notes/items"), null, null, null, null);
        assertTrue(c.moveToFirst());
        assertEquals(Notes.class.getName(), c.getString(0));
        assertEquals("started on first use", Bundle.ACTIVE, notes.getState());
        assertEquals(Uri.parse("content://bars.prov2.todo/items/" + Todo.class.getName()),
                resolver.insert(Uri.parse("content://bars.prov2.todo/items"), new ContentValues()));
        assertEquals("vnd.android.cursor.dir/" + Notes.class.getName(), resolver.getType(Uri.parse("content://bars.prov.notes/items")));
        // An authority without a provider yields a null cursor rather than an exception.
        assertNull(resolver.query(Uri.parse("content://bars.none/items"), null, null, null, null));
    }

    @Test
    public void bundleProvidersAnswerForEachOfTheirAuthorities() throws Exception {
        install("bars.many", "<provider android:name=\"" + Notes.class.getName()
                + "\" android:authorities=\"bars.many.a;bars.many.b\"/>", Named.class, Notes.class);
        String host = app.getPackageName() + ".apkplugprovider";
        DefualtProvider map = (DefualtProvider) system.getService(system.getServiceReference(DefualtProvider.class.getName()));
        // The authorities attribute lists two names separated by a semicolon; the second one is
        // expected to map to the host authority as well.
        assertEquals(host, map.getAuthority("bars.many.b"));
        // Only bars.many.b is registered, so the getType answer below shows that a later authority
        // in the list still reaches Notes.
        ShadowContentResolver.registerProviderInternal("bars.many.b",
                ShadowContentResolver.getProvider(Uri.parse("content://" + host)));

        assertEquals("vnd.android.cursor.dir/" + Notes.class.getName(),
                app.getContentResolver().getType(Uri.parse("content://bars.many.b/items")));
    }

    /** The system's part: creates the started intent's activity through the ActivityThread's Instrumentation. */
    private Activity run(Intent intent) throws Exception {
        // Loads the named class through the Instrumentation with the app's class loader; the test
        // below expects the result's loader to be a MyPluginClassLoader.
        Activity activity = ((ActivityThread) RuntimeEnvironment.getActivityThread()).getInstrumentation()
                .newActivity(app.getClassLoader(), intent.getComponent().getClassName(), intent);
        // create() runs onCreate, which attaches the base context that the assertions inspect
        // afterwards.
        return ActivityController.of(activity, intent).create().get();
    }

    @Test
    public void bundleActivitiesRunAsTheBundlesAndFinishWhenItStops() throws Exception {
        BundleImpl b = install("bars.acts", "<activity android:name=\"" + First.class.getName()
                + "\"/><activity android:name=\"" + Second.class.getName() + "\"/><service android:name=\".Echo\"/><service android:name=\""
                + Tick.class.getName() + "\"><intent-filter><action android:name=\"bars.action.TICK\"/><category android:name=\"bars.category.TICK\"/></intent-filter></service>",
                First.class, Second.class, Tick.class);
        Context context = b.getInfo().getAndroidContext();
        // The manifest does not declare this class, so the started intent keeps the class name and
        // gets no chengeIntent.EXTRA_CLASSNAME extra.
        context.startActivity(new Intent().setClassName(context, "bars.acts.Nobody"));
        Intent left = shadowOf(app).getNextStartedActivity();
        assertEquals("bars.acts.Nobody", left.getComponent().getClassName());
        assertFalse(left.hasExtra(chengeIntent.EXTRA_CLASSNAME));

        context.startActivity(new Intent().setClassName(context, First.class.getName()));
        Activity first = run(shadowOf(app).getNextStartedActivity());
        assertEquals("started on first use", Bundle.ACTIVE, b.getState());
        // an implicit service intent from a bundle activity's ActivityContext starts and stops only the service whose filter matches
        first.startService(new Intent("bars.action.TICK").setPackage(first.getPackageName()));
        Intent tick = shadowOf(app).getNextStartedService();
        // The started service intent names the bundle service in the apkplugservicename extra;
        // building zenlaviaService from that intent lets the host run Tick.
        assertEquals(Tick.class.getName(), tick.getStringExtra("apkplugservicename"));
        // startCommand(0, 1) passes no flags and start id 1 before the implicit stop is tried.
        ServiceController<zenlaviaService> host = Robolectric.buildService(zenlaviaService.class, tick).create().startCommand(0, 1);
        // without an action, as stopService first makes an action in the host package an explicit class name
        assertTrue("an implicit stop reaches the bundle service",
                first.stopService(new Intent().addCategory("bars.category.TICK").setPackage(first.getPackageName())));
        // The host service is destroyed only after the bundle service has been stopped through it.
        host.destroy();
        first.startActivity(new Intent().setClassName(first, Second.class.getName()));
        Activity second = run(shadowOf(app).getNextStartedActivity());
        // A launcher shortcut whose inner intent targets First; that intent is read back from the
        // last broadcast and run, so the third activity comes through the shortcut path.
        context.sendBroadcast(new Intent("com.android.launcher.action.INSTALL_SHORTCUT")
                .putExtra(Intent.EXTRA_SHORTCUT_INTENT, new Intent().setClassName(context, First.class.getName())));
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        Activity shortcut = run((Intent) sent.get(sent.size() - 1).getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT));

        // Expected classes in order: first and shortcut are both First, and second is Second.
        Activity[] ran = {first, second, shortcut};
        Class<?>[] classes = {First.class, Second.class, First.class};
        for (int i = 0; i < ran.length; i++) {
            assertEquals(classes[i].getName(), ran[i].getClass().getName());
            // Each activity's class must come from a MyPluginClassLoader whose father is the
            // bundle's current module loader.
            assertSame(b.getInfo().getCurrentModule().getClassLoader(), ((MyPluginClassLoader) ran[i].getClass().getClassLoader()).getFather());
            assertTrue(ran[i].getBaseContext() instanceof ActivityContext);
            assertFalse(ran[i].isFinishing());
        }
        // Stopping the bundle is expected to finish all three activities, which were not finishing
        // just before.
        b.stop();
        for (Activity a : ran) {
            assertTrue(a.isFinishing());
        }
    }

    @Test
    public void bundleActivitysNotificationRequestsWrapThePlatformsServiceNotTheLastWrapper() throws Exception {
        BundleImpl b = install("bars.notes", "<activity android:name=\"" + First.class.getName() + "\"/>", First.class);
        Context context = b.getInfo().getAndroidContext();
        context.startActivity(new Intent().setClassName(context, First.class.getName()));
        Activity first = run(shadowOf(app).getNextStartedActivity());
        INotificationManager behind = new INotificationManager.Default();
        ReflectionHelpers.setStaticField(NotificationManager.class, "sService", behind);
        // The notification service is requested twice; if each request wrapped the current
        // sService, the second would wrap the first wrapper, and the check on im would fail.
        first.getSystemService(Context.NOTIFICATION_SERVICE);
        first.getSystemService(Context.NOTIFICATION_SERVICE);
        Object wrapped = ReflectionHelpers.getStaticField(NotificationManager.class, "sService");
        // sService is reset before asserting so a failed assertion cannot leave the wrapper for
        // later tests.
        ReflectionHelpers.setStaticField(NotificationManager.class, "sService", null);
        assertSame(behind, ReflectionHelpers.getField(wrapped, "im"));
    }
}
