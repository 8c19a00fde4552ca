package android.app;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import org.bramevo.ServiceHandler.DefualtService;
import org.bramevo.zenlavia.BundleImpl;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

/**
 * Rewrites an intent for an activity of a bundle, which the system doesn't know, to the host's
 * proxy activity: the activity's class name and bundle id go along as extras, for the proxy to
 * run it (myInstrumentation does). One instance serves the running framework; getInstance with a
 * null host context only returns it (null before the framework made it).
 */
public class chengeIntent {

    public static final String EXTRA_CLASSNAME = "zenlavia_activity_classname";
    public static final String EXTRA_BUNDLEID = "zenlavia_activity_bundleid";
    /** The class a bundle shortcut's intent, pointed at the proxy activity by the bundle contexts, names. */
    public static final String EXTRA_SHORTCUT_CLASSNAME = "zenlavia_shortcut_classname";

    private static chengeIntent instance = null;

    private final Context host;
    private final String proxyActivity;
    private final BundleContext context;
    private final DefualtService ds;
    private final Instrumentation instr;

    private chengeIntent(Context host, String proxyActivity, BundleContext context, DefualtService ds,
            Instrumentation instr) {
        this.host = host;
        this.proxyActivity = proxyActivity;
        this.context = context;
        this.ds = ds;
        this.instr = instr;
    }

    /**
     * Makes the instance on each call with a host context (the application's, when a framework
     * starts), with the proxy activity's class name, the system bundle's context (to find the
     * bundles), the bundles' services and the host's Instrumentation; returns the existing one
     * otherwise.
     */
    public static synchronized chengeIntent getInstance(Context host, String proxyActivity,
            BundleContext context, DefualtService ds, Instrumentation instr) {
        if (host != null) {
            instance = new chengeIntent(host, proxyActivity, context, ds, instr);
        }
        return instance;
    }

    /**
     * The services of the bundles, for routing service intents to the host's proxy service.
     */
    public DefualtService getDs() {
        return ds;
    }

    public void chengeIntent(Context parent, Intent intent, int requestCode) {
        chengeIntent(parent, intent, instr, new chengePackage(), requestCode);
    }

    /**
     * First points an intent that parent addressed to its own (bundle) package at the host's
     * package, then, when its class is an activity of an installed bundle, at the proxy
     * activity. instr and requestCode are the starter's; the intent is only rewritten here, the
     * starter still starts it.
     */
    public void chengeIntent(Context parent, Intent intent, Instrumentation instr, chengePackage cpackage,
            int requestCode) {
        if (parent != null) {
            cpackage.chenge(intent, parent.getPackageName(), host.getPackageName());
        }
        ComponentName component = intent.getComponent();
        if (component == null || !host.getPackageName().equals(component.getPackageName())) {
            return;
        }
        Bundle bundle = findActivityBundle(component.getClassName());
        if (bundle != null) {
            intent.putExtra(EXTRA_CLASSNAME, component.getClassName());
            intent.putExtra(EXTRA_BUNDLEID, bundle.getBundleId());
            intent.setComponent(new ComponentName(host, proxyActivity));
        }
    }

    /**
     * The bundle (not the system bundle) whose AndroidManifest, plain text or compiled, declares
     * activity className; null if none.
     */
    Bundle findActivityBundle(String className) {
        if (context == null) {
            return null;
        }
        for (Bundle bundle : context.getBundles()) {
            if (bundle.getBundleId() == 0) {
                continue;
            }
            for (ResolveInfo activity : ((BundleImpl) bundle).getInfo().getAndroidManifest().getActivities()) {
                if (className.equals(activity.activityInfo.name)) {
                    return bundle;
                }
            }
        }
        return null;
    }
}
