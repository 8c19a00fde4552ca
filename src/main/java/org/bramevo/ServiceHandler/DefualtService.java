package org.bramevo.ServiceHandler;

import android.content.pm.ResolveInfo;

/**
 * Knows the services that bundles declare, which the host runs for them through its proxy
 * service (zenlaviaService): an intent for one of them is rewritten to that proxy.
 */
public interface DefualtService {

	/**
	 * The bundle service with the class name serviceName, or null when no bundle declares one.
	 */
	ResolveInfo getServiceByName(String serviceName);

}
