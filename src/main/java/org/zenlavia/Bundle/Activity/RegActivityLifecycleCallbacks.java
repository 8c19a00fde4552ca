package org.zenlavia.Bundle.Activity;

/**
 * The service through which bundles get the activity lifecycle callbacks.
 */
public interface RegActivityLifecycleCallbacks {
    void registerActivityLifecycleCallbacks(BundleActivityLifecycleCallbacks callback);

    void unregisterActivityLifecycleCallbacks(BundleActivityLifecycleCallbacks callback);
}
