package org.zenlavia.app;

import android.content.Context;
import android.util.DisplayMetrics;

import java.util.List;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

/**
 * The running framework as a service: start it (with extra system activators, properties and
 * display metrics), stop it, and reach its system bundle.
 */
public interface FrameworkInstance {
	void start(List activatorList, Context appContext, PropertyInstance property, DisplayMetrics metrics)
			throws Exception;

	void start(List activatorList, Context appContext, PropertyInstance property, DisplayMetrics metrics,
			AsyncCallBack callback) throws Exception;

	void shutdown();

	int getFrameworkStatus();

	Bundle getSystemBundle();

	BundleContext getSystemBundleContext();

	void setMetrics(DisplayMetrics metrics);
}
