package android.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

/**
 * The framework's Instrumentation, which ActivityInstrumentaionManager puts into every activity:
 * an activity's startActivity passes through it, where chengeIntent points intents for bundle
 * activities at the proxy activity, and then goes on to the activity's own Instrumentation.
 */
public class myInstrumentation extends Instrumentation {

    private Instrumentation instr = null;

    public static boolean isAssignableFromMyInstrumentation(Class c) {
        return c != null && myInstrumentation.class.isAssignableFrom(c);
    }

    /**
     * The Instrumentation that starts activities; the wrapper itself is never taken.
     */
    public void setInstr(Instrumentation instr) {
        if (!(instr instanceof myInstrumentation)) {
            this.instr = instr;
        }
    }

    public ActivityResult execStartActivity(Context who, IBinder contextThread, IBinder token, Activity target,
            Intent intent, int requestCode, Bundle options) {
        chengeIntent changer = chengeIntent.getInstance(null, null, null, null, null);
        if (changer != null) {
            changer.chengeIntent(who, intent, instr, new chengePackage(), requestCode);
        }
        if (instr == null) {
            return super.execStartActivity(who, contextThread, token, target, intent, requestCode, options);
        }
        return instr.execStartActivity(who, contextThread, token, target, intent, requestCode, options);
    }
}
