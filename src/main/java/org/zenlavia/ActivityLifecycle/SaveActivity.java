package org.zenlavia.ActivityLifecycle;

import android.app.Activity;

import java.io.Serializable;

/**
 * A bundle activity whose state was saved: enough to find its class again after a restart (the
 * bundle's symbolic name and the class name) and to tell it apart while it lives (toString, from
 * the process id and the activity instance).
 */
public class SaveActivity implements Serializable {

    private static final long serialVersionUID = 1L;

    private final int pid;
    private final String bundlename;
    private final String activityname;
    private final String instance;
    private boolean destroyed = false;

    public SaveActivity(int pid, String bundlename, Activity activity) {
        this.pid = pid;
        this.bundlename = bundlename;
        this.activityname = activity.getClass().getName();
        this.instance = activity.toString();
    }

    public int getPid() {
        return pid;
    }

    public String getBundlename() {
        return bundlename;
    }

    public String getActivityname() {
        return activityname;
    }

    public boolean isDestroyed() {
        return destroyed;
    }

    public void setDestroyed(boolean destroyed) {
        this.destroyed = destroyed;
    }

    @Override
    public String toString() {
        return pid + "/" + bundlename + "/" + instance;
    }
}
