package org.zenlavia.Bundle.Activity;

import android.app.Application;

import org.osgi.framework.Bundle;

/**
 * Activity lifecycle callbacks, as the Application gives them, plus the start of a bundle's
 * activity before it exists.
 */
public interface BundleActivityLifecycleCallbacks extends Application.ActivityLifecycleCallbacks {
    void onActivityStarting(Bundle bundle, String activityName);
}
