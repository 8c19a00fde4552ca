package org.zenlavia.Bundle;

import org.osgi.framework.Bundle;

/** Finds the bundle whose class loader loaded an object's class (bundle 0 for host classes). */
public interface ProxyOSGIObject {
	Bundle getBundleByObject(Object o);
}
