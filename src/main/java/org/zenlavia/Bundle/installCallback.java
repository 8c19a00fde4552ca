package org.zenlavia.Bundle;

import org.osgi.framework.Bundle;

/** Told the outcome of an InstallBundler call: one of InstallBundler's status codes, and the bundle. */
public interface installCallback {
	void callback(int status, Bundle bundle);
}
