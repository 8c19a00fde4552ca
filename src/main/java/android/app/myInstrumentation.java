package android.app;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import org.bramevo.moduleloader.MyPluginClassLoader;
import org.bramevo.zenlavia.BundleImpl;
import org.bramevo.zenlavia.ContextImp.ActivityContext;
import org.bramevo.zenlavia.Oscar;
import org.cymeza.util.Reflict.RefInvoke;
import org.osgi.framework.BundleException;

/**
 * The framework's Instrumentation, which ActivityInstrumentaionManager puts into every activity and
 * makes the ActivityThread's, in front of the original: an activity's startActivity passes through
 * it, where chengeIntent points intents for bundle activities at the proxy activity, before the
 * platform starts them; the system's creation of the proxy activity for such an intent gives the
 * bundle's activity, which gets its ActivityContext before its onCreate.
 */
public class myInstrumentation extends Instrumentation {

    private Instrumentation instr = null;
    private final Oscar oscar;

    public myInstrumentation(Oscar oscar) {
        this.oscar = oscar;
    }

    public static boolean isAssignableFromMyInstrumentation(Class c) {
        return c != null && myInstrumentation.class.isAssignableFrom(c);
    }

    /**
     * The Instrumentation that creates activities; the wrapper itself is never taken.
     */
    public void setInstr(Instrumentation instr) {
        if (!(instr instanceof myInstrumentation)) {
            this.instr = instr;
        }
    }

    /**
     * Becomes the Instrumentation of activityThread (an android.app.ActivityThread), in front of
     * the one it had (that one's original when it is the wrapper of an earlier framework).
     */
    public void install(Object activityThread) {
        Instrumentation current = (Instrumentation) RefInvoke.getFieldOjbect("android.app.ActivityThread",
                activityThread, "mInstrumentation");
        instr = current instanceof myInstrumentation ? ((myInstrumentation) current).instr : current;
        RefInvoke.setFieldOjbect("android.app.ActivityThread", "mInstrumentation", activityThread, this);
    }

    /**
     * The rewritten intent goes to the platform (super): the wrapper is the ActivityThread's
     * Instrumentation, the starts are its own.
     */
    public ActivityResult execStartActivity(Context who, IBinder contextThread, IBinder token, Activity target,
            Intent intent, int requestCode, Bundle options) {
        chengeIntent changer = chengeIntent.getInstance(null, null, null, null, null);
        if (changer != null) {
            changer.chengeIntent(who, intent, instr, new chengePackage(), requestCode);
        }
        return super.execStartActivity(who, contextThread, token, target, intent, requestCode, options);
    }

    /**
     * For an intent that chengeIntent pointed at the proxy activity, or a bundle shortcut's, the
     * activity it names, from the class loader of the bundle that declares it (started first);
     * any other as it comes.
     */
    @Override
    public Activity newActivity(ClassLoader cl, String className, Intent intent)
            throws InstantiationException, IllegalAccessException, ClassNotFoundException {
        String name = intent == null ? null : intent.getStringExtra(chengeIntent.EXTRA_CLASSNAME);
        if (name == null && intent != null) {
            name = intent.getStringExtra(chengeIntent.EXTRA_SHORTCUT_CLASSNAME);
        }
        chengeIntent changer = chengeIntent.getInstance(null, null, null, null, null);
        org.osgi.framework.Bundle bundle = name == null || changer == null ? null : changer.findActivityBundle(name);
        if (bundle != null) {
            try {
                bundle.start();
            } catch (BundleException e) {
                throw (InstantiationException) new InstantiationException(e.toString()).initCause(e);
            }
            cl = ((BundleImpl) bundle).getInfo().getCurrentModule().getClassLoader();
            className = name;
        }
        return instr == null ? super.newActivity(cl, className, intent) : instr.newActivity(cl, className, intent);
    }

    /** Finishing the instrumentation is the original's. */
    @Override
    public void finish(int resultCode, Bundle results) {
        if (instr == null) {
            super.finish(resultCode, results);
        } else {
            instr.finish(resultCode, results);
        }
    }

    /**
     * A bundle's activity (its class defined by a bundle's loader) gets an ActivityContext as its
     * base context before its onCreate.
     */
    @Override
    public void callActivityOnCreate(Activity activity, Bundle icicle) {
        if (activity.getClass().getClassLoader() instanceof MyPluginClassLoader) {
            RefInvoke.setFieldOjbect(ContextWrapper.class, "mBase", activity, new ActivityContext(oscar,
                    chengeIntent.getInstance(null, null, null, null, null).getDs(), activity, activity.getBaseContext()));
        }
        if (instr == null) {
            super.callActivityOnCreate(activity, icicle);
        } else {
            instr.callActivityOnCreate(activity, icicle);
        }
    }
}
