package org.zenlavia.ActivityLifecycle;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The stack of saved bundle activities, newest last, as it is kept in the cache between
 * processes.
 */
public class localActivity implements Serializable {

    private static final long serialVersionUID = 1L;

    private final ArrayList<SaveActivity> activitys = new ArrayList<SaveActivity>();

    public List<SaveActivity> getActivitys() {
        return activitys;
    }
}
