package org.bramevo.zenlavia;

import android.app.Activity;
import android.content.pm.PackageInfo;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Dictionary;
import java.util.List;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.osgi.framework.StartCallback;

/** A bundle of the framework; Oscar does the work of its life-cycle calls. */
public class BundleImpl implements Bundle {
	private final Oscar oscar;
	private final BundleInfo info;
	private volatile int state = INSTALLED;
	private BundleActivator activator;
	private final List<WeakReference<Activity>> activities = new ArrayList<WeakReference<Activity>>();

	BundleImpl(Oscar oscar, BundleInfo info) {
		this.oscar = oscar;
		this.info = info;
	}

	public BundleInfo getInfo() {
		return info;
	}

	@Override
	public long getBundleId() {
		return info.getBundleId();
	}

	@Override
	public int getState() {
		return state;
	}

	void setState(int state) {
		this.state = state;
	}

	BundleActivator getActivator() {
		return activator;
	}

	void setActivator(BundleActivator activator) {
		this.activator = activator;
	}

	@Override
	public String getSymbolicName() {
		return info.getCurrentHeader().get("Bundle-SymbolicName");
	}

	@Override
	public String getName() {
		String name = info.getCurrentHeader().get("Bundle-Name");
		return name != null ? name : getSymbolicName();
	}

	@Override
	public String getVersion() {
		return info.getCurrentHeader().get("Bundle-Version");
	}

	@Override
	public String getLocation() {
		return info.getArchive() == null ? Oscar.SYSTEM_LOCATION : info.getArchive().getLocation();
	}

	@Override
	public Dictionary getHeaders() {
		return info.getCurrentHeader();
	}

	@Override
	public PackageInfo getPackageInfo() {
		return info.getPackageInfo();
	}

	@Override
	public BundleContext getBundleContext() {
		return info.getContext();
	}

	@Override
	public void start() throws BundleException {
		oscar.startBundle(this);
	}

	/** Starts the bundle on the caller's thread, then tells callback how it went. */
	@Override
	public void start(StartCallback callback) {
		try {
			oscar.startBundle(this);
		} catch (Throwable e) {
			callback.onFail(this, e);
			return;
		}
		callback.onSuccess(this);
	}

	@Override
	public void stop() throws BundleException {
		oscar.stopBundle(this);
	}

	@Override
	public void update() throws BundleException {
		oscar.updateBundle(this, null);
	}

	@Override
	public void update(InputStream in) throws BundleException {
		oscar.updateBundle(this, in);
	}

	@Override
	public void uninstall() throws BundleException {
		oscar.uninstallBundle(this);
	}

	/** An activity of this bundle was created; it is finished when the bundle stops. */
	public void ActivityCreated(Activity activity) {
		synchronized (activities) {
			activities.add(new WeakReference<Activity>(activity));
		}
	}

	public void ActivityDestroyed(Activity activity) {
		synchronized (activities) {
			for (int i = activities.size() - 1; i >= 0; i--) {
				Activity a = activities.get(i).get();
				if (a == null || a == activity) {
					activities.remove(i);
				}
			}
		}
	}

	void finishActivities() {
		List<WeakReference<Activity>> copy;
		synchronized (activities) {
			copy = new ArrayList<WeakReference<Activity>>(activities);
			activities.clear();
		}
		for (WeakReference<Activity> ref : copy) {
			Activity a = ref.get();
			if (a != null && !a.isFinishing()) {
				a.finish();
			}
		}
	}

	@Override
	public String toString() {
		return getSymbolicName() + " [" + getBundleId() + "]";
	}
}
