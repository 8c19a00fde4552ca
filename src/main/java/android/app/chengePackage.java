package android.app;

import android.content.ComponentName;
import android.content.Intent;

/**
 * Points an intent that a bundle addresses to its own package at the host's package: the system
 * knows only the host application, while a bundle's context may report the bundle's package name.
 */
public class chengePackage {

    /**
     * Rewrites intent's component and package from bundlePackage to hostPackage; intents for any
     * other package are left alone.
     */
    public void chenge(Intent intent, String bundlePackage, String hostPackage) {
        if (bundlePackage == null || bundlePackage.equals(hostPackage)) {
            return;
        }
        ComponentName component = intent.getComponent();
        if (component != null && bundlePackage.equals(component.getPackageName())) {
            intent.setComponent(new ComponentName(hostPackage, component.getClassName()));
        }
        if (bundlePackage.equals(intent.getPackage())) {
            intent.setPackage(hostPackage);
        }
    }
}
