package org.zenlavia.app;

import android.content.Intent;

/**
 * Published by the host's zenlaviaService while it runs: stops a bundle service that it hosts. The
 * intent is the zenlaviaService wrapper (extras apkplugservicename, apkplugservicebundleid).
 */
public interface ProxyService {
	boolean onStop(Intent intent);
}
