package org.zenlavia.Bundle;

import android.content.Intent;

import org.osgi.framework.BundleContext;

/** A service that starts an activity for a bundle (MyContext.startActivity uses it when present). */
public interface StartActivity {
	void StartActivity(BundleContext context, Intent intent);
}
