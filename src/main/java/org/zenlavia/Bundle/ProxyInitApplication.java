package org.zenlavia.Bundle;

import android.app.Application;

/** Makes a bundle's Application the process's initial application, and puts the host's back. */
public interface ProxyInitApplication {
	boolean InAppliction(Application appliction);

	boolean OutAppliction();
}
