package org.zenlavia.Bundle.Theme;

import org.osgi.framework.Bundle;

/**
 * Told of a theme change: the outgoing theme bundle and resource id and the incoming ones before
 * it, the incoming ones after it.
 */
public interface OnThemeChengeListener {
    void beforeChenge(Bundle b, int resid, Bundle tob, int toresid);

    void afterChenged(Bundle tob, int toresid);
}
