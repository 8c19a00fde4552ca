/*
 * Runs a small OSGi-style framework inside an Android app. start builds the system bundle with id
 * 0, starts its built-in and caller-given activators, and hands host hooks to chengeIntent. It
 * then restores bundles archived under files/zenlavia and installs and starts the configured
 * locations. Bundles move through install, start, stop, update and uninstall, and each step fires
 * a BundleEvent to the registered listeners. The bundle map, the service list and the two listener
 * lists are shared state, each locked on its own monitor. Each bundle reaches the framework
 * through its BundleContextImpl, which passes itself as owner, so stopping a bundle drops only
 * what it added.
 */
package org.bramevo.zenlavia;

import android.app.Application;
import android.app.Instrumentation;
import android.app.chengeIntent;
import android.app.myInstrumentation;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.List;
import java.util.TreeMap;

import org.bramevo.BroadCastHandler.BroadcastReceiverManager;
import org.bramevo.ContentProviderHandler.ContentProviderManager;
import org.bramevo.ServiceHandler.DefualtService;
import org.bramevo.zenlavia.manager.BusinessAuthManager;
import org.bramevo.zenlavia.manager.ClassManager;
import org.bramevo.zenlavia.manager.ZenlaviaRunManager;
import org.bramevo.zenlavia.osgi.ActivityInstrumentaionManager;
import org.bramevo.zenlavia.osgi.ActivityLifecycleCallbacksManager;
import org.bramevo.zenlavia.osgi.ClassHookManager;
import org.bramevo.zenlavia.osgi.LoggerManager;
import org.bramevo.zenlavia.osgi.ProcessorManager;
import org.bramevo.zenlavia.osgi.ProxyInitApplicationImp;
import org.bramevo.zenlavia.osgi.ProxyOSGIObjectImp;
import org.bramevo.zenlavia.osgi.ProxyZenlaviaConfigImp;
import org.bramevo.zenlavia.osgi.StartDialogManager;
import org.bramevo.zenlavia.osgi.ThemeAuthManager;
import org.bramevo.zenlavia.osgi.ThemeManager;
import org.bramevo.zenlavia.osgi.ZenlaviaProxy;
import org.bramevo.zenlavia.osgi.rpc.RPCManager;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleEvent;
import org.osgi.framework.BundleException;
import org.osgi.framework.BundleListener;
import org.osgi.framework.FrameworkEvent;
import org.osgi.framework.FrameworkListener;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.framework.SynchronousBundleListener;
import org.zenlavia.app.PropertyInstance;

/**
 * The framework: the system bundle (id 0, the host) whose activators are the built-in managers, the
 * installed bundles (kept under the app's files dir, restored at the next start), the service
 * registry and the bundle and framework listeners.
 */
public class Oscar {
	public static final String TAG = "Oscar";
	/**
	 * Used as the system bundle's Bundle-Name header.
	 */
	public static final String SYSTEM_LOCATION = "System Bundle";

	private Context appContext;
	private PropertyInstance property;
	private DisplayMetrics metrics;
	private File storage;
	/**
	 * Volatile because getFrameworkStatus and checkInitSuccess read it without taking the Oscar
	 * lock; it reuses the Bundle state constants for the framework's own lifecycle.
	 */
	private volatile int status = Bundle.INSTALLED;
	/**
	 * The last Throwable thrown by a system activator; start resets it, and while it is set
	 * checkInitSuccess is false.
	 */
	private Throwable initError;
	/**
	 * Keyed by bundle id; the TreeMap keeps snapshots in ascending id order, which gives shutdown
	 * its newest-first stop order and getBundleBySymbolicName its lowest-id result.
	 */
	private final TreeMap<Long, BundleImpl> bundles = new TreeMap<Long, BundleImpl>();
	/**
	 * Starts at 1 because 0 is the system bundle; createBundle raises it past every restored id,
	 * e.g. restored ids 3 and 7 leave it at 8.
	 */
	private long nextId = 1;
	private BundleImpl systemBundle;
	/**
	 * Activators that started without throwing, in start order; used to skip repeats and to stop
	 * them in reverse.
	 */
	private final List<BundleActivator> systemActivators = new ArrayList<BundleActivator>();
	private ZenlaviaProxy zenlaviaProxy;
	private ActivityLifecycleCallbacksManager lifecycleManager;
	/**
	 * Kept across restarts; start clears its handlers and adds a fresh ClassHookManager each time.
	 */
	private final ClassManager classManager = new ClassManager();
	private myInstrumentation myInstr;

	/**
	 * In registration order, so getServiceReference returns the earliest matching registration.
	 */
	private final List<Registration> services = new ArrayList<Registration>();
	/**
	 * Never reset, not even by shutdown, so service ids stay unique across restarts.
	 */
	private long nextServiceId = 1;
	/**
	 * Each entry records the bundle that added it, so releaseBundle can drop one bundle's
	 * listeners.
	 */
	private final List<Listener> bundleListeners = new ArrayList<Listener>();
	private final List<Listener> frameworkListeners = new ArrayList<Listener>();

	/**
	 * Starts the framework: the built-in activators and those in activators (BundleActivator items) as
	 * the system bundle's, the bundles kept from earlier runs, then property's AutoInstall and AutoStart
	 * locations, and at the end FrameworkEvent.STARTED. On a running framework only the activators
	 * given that are new are started. property null keeps properties in the default SharedPreferences.
	 */
	public synchronized void start(List activators, Context context, PropertyInstance property, DisplayMetrics metrics)
			throws Exception {
		// On a running framework the context, property and metrics arguments are ignored.
		if (status == Bundle.ACTIVE) {
			startSystemActivators(activators);
			return;
		}
		// The application context is kept when there is one; otherwise the given context is used
		// as is.
		Context app = context.getApplicationContext();
		appContext = app != null ? app : context;
		this.property = property != null ? property : new PreferencesProperty(appContext);
		this.metrics = metrics != null ? metrics : appContext.getResources().getDisplayMetrics();
		// Each installed bundle's archive lives under this directory; restoreBundles lists it.
		storage = new File(appContext.getFilesDir(), "zenlavia");
		initError = null;
		status = Bundle.STARTING;
		try {
			Hashtable<String, String> headers = new Hashtable<String, String>();
			headers.put("Bundle-SymbolicName", appContext.getPackageName());
			headers.put("Bundle-Name", SYSTEM_LOCATION);
			headers.put("Bundle-Version", hostVersion());
			// The system bundle has no archive; createBundle registers it under id 0 and leaves
			// nextId at least 1.
			systemBundle = createBundle(0, null, headers);
			systemBundle.setState(Bundle.STARTING);

			ClassHookManager classHook = new ClassHookManager();
			// Clearing first keeps the handler from an earlier start from staying registered next
			// to the new one.
			classManager.clearHandler();
			classManager.addHandler(classHook);
			zenlaviaProxy = new ZenlaviaProxy(this);
			lifecycleManager = new ActivityLifecycleCallbacksManager(this);
			// Started in this list order; a failing one is logged and reported, and the rest still
			// start.
			List<BundleActivator> builtins = Arrays.<BundleActivator>asList(zenlaviaProxy, new RPCManager(this),
					new ProcessorManager(this), lifecycleManager, new ActivityInstrumentaionManager(this), classHook,
					new ThemeManager(this), LoggerManager.getInstance(), new StartDialogManager(),
					new ProxyInitApplicationImp(this), new ProxyOSGIObjectImp(this), new ProxyZenlaviaConfigImp(this),
					new BroadcastReceiverManager(this), new ContentProviderManager(this), new BusinessAuthManager(this),
					new ThemeAuthManager(this), new ZenlaviaRunManager(this));
			startSystemActivators(builtins);
			// Caller activators start after the built-ins, so services the built-ins registered
			// already exist when they run.
			startSystemActivators(activators);
			// Only an Application can register activity lifecycle callbacks; with any other
			// context none are registered.
			if (appContext instanceof Application) {
				((Application) appContext).registerActivityLifecycleCallbacks(lifecycleManager);
			}
			// Receives the launcher activity name, the system bundle's context, the manifest
			// service lookup and the host Instrumentation, which is null when it can't be read.
			chengeIntent.getInstance(appContext, getProxyActivity(), systemBundle.getBundleContext(),
					new BundleServices(), hostInstrumentation());
			// Restored bundles are left INSTALLED and fire no events; only the AutoStart list
			// below starts any.
			restoreBundles();
		} catch (Exception e) {
			// Only errors outside the activator loop reach here, since those loops catch their
			// own; status returns to INSTALLED so a later start runs the whole sequence again.
			status = Bundle.INSTALLED;
			throw e;
		}
		// The framework counts as ACTIVE before the auto install and auto start lists run.
		status = Bundle.ACTIVE;
		systemBundle.setState(Bundle.ACTIVE);

		String[] install = this.property.AutoInstall();
		// A null array, as PreferencesProperty returns, skips the loop; each failing location is
		// reported and the loop goes on.
		for (int i = 0; install != null && i < install.length; i++) {
			try {
				installBundle(install[i], null);
			} catch (BundleException e) {
				fireFrameworkEvent(FrameworkEvent.ERROR, systemBundle, e);
			}
		}
		String[] start = this.property.AutoStart();
		for (int i = 0; start != null && i < start.length; i++) {
			try {
				// installBundle returns the existing bundle for a known location, so an entry
				// restored from an earlier run is just started; an already ACTIVE one is left as
				// is.
				startBundle(installBundle(start[i], null));
			} catch (BundleException e) {
				fireFrameworkEvent(FrameworkEvent.ERROR, systemBundle, e);
			}
		}
		// Delivered on the calling thread to the framework listeners registered so far.
		fireFrameworkEvent(FrameworkEvent.STARTED, systemBundle, null);
	}

	/** A failing activator is reported (FrameworkEvent.ERROR) and the others still start. */
	private void startSystemActivators(List activators) {
		// A null list starts nothing.
		for (int i = 0; activators != null && i < activators.size(); i++) {
			BundleActivator activator = (BundleActivator) activators.get(i);
			// contains compares by equals; skipping started activators is how a second start call
			// adds only the new ones.
			if (systemActivators.contains(activator)) {
				continue;
			}
			try {
				// Every system activator shares the system bundle's context, so services and
				// listeners they add are owned by bundle 0.
				activator.start(systemBundle.getBundleContext());
				// Recorded only after start returns, so a failed activator is not stopped at
				// shutdown and a later start call tries it again.
				systemActivators.add(activator);
			} catch (Throwable t) {
				initError = t;
				Log.e(TAG, "system activator " + activator.getClass().getName() + " failed", t);
				fireFrameworkEvent(FrameworkEvent.ERROR, systemBundle, t);
			}
		}
	}

	/** Stops every bundle, then the system activators in reverse order; FrameworkEvent.STOPPED last. */
	public void shutdown() {
		List<BundleImpl> list;
		// Only the status switch and the snapshot run under the Oscar lock; a second concurrent
		// shutdown sees STOPPING and returns.
		synchronized (this) {
			if (status != Bundle.ACTIVE) {
				return;
			}
			status = Bundle.STOPPING;
			systemBundle.setState(Bundle.STOPPING);
			list = new ArrayList<BundleImpl>(bundlesSnapshot());
		}
		// Walking the ascending snapshot backwards stops the newest bundle first; id 0 is skipped
		// because its activators are stopped below.
		for (int i = list.size() - 1; i >= 0; i--) {
			BundleImpl b = list.get(i);
			if (b.getBundleId() != 0) {
				try {
					stopBundle(b);
				} catch (BundleException e) {
					Log.e(TAG, "stop " + b, e);
				}
				// The module is closed even when the stop threw.
				b.getInfo().closeModule();
			}
		}
		// Reverse of start order, so built-ins stop after the caller's activators.
		for (int i = systemActivators.size() - 1; i >= 0; i--) {
			try {
				systemActivators.get(i).stop(systemBundle.getBundleContext());
			} catch (Throwable t) {
				Log.e(TAG, "stop " + systemActivators.get(i).getClass().getName(), t);
			}
		}
		systemActivators.clear();
		if (appContext instanceof Application) {
			((Application) appContext).unregisterActivityLifecycleCallbacks(lifecycleManager);
		}
		// RESOLVED rather than ACTIVE, so a new start call runs the full sequence instead of only
		// adding activators.
		status = Bundle.RESOLVED;
		systemBundle.setState(Bundle.RESOLVED);
		// Fired before the listener lists are cleared, so the listeners still registered receive
		// it.
		fireFrameworkEvent(FrameworkEvent.STOPPED, systemBundle, null);
		synchronized (services) {
			services.clear();
		}
		synchronized (bundleListeners) {
			bundleListeners.clear();
		}
		synchronized (frameworkListeners) {
			frameworkListeners.clear();
		}
		synchronized (bundles) {
			// Only the in-memory map is cleared; the archives stay on disk and restoreBundles
			// reads them at the next start.
			bundles.clear();
		}
	}

	// ---- bundles ----

	private BundleImpl createBundle(long id, BundleArchive archive, Dictionary<String, String> headers) {
		BundleInfo info = new BundleInfo(this, id, archive, headers);
		BundleImpl bundle = new BundleImpl(this, info);
		// The context is attached after the BundleImpl exists because BundleContextImpl needs the
		// bundle as owner.
		info.setContext(new BundleContextImpl(bundle));
		synchronized (bundles) {
			bundles.put(id, bundle);
			// Math.max keeps nextId above every id seen, whatever order restored directories are
			// listed in.
			nextId = Math.max(nextId, id + 1);
		}
		return bundle;
	}

	/** The bundles installed by earlier runs, as INSTALLED, without events. */
	private void restoreBundles() {
		// listFiles gives null when the directory does not exist yet, as on a first run, and
		// nothing is restored.
		File[] dirs = storage.listFiles();
		for (int i = 0; dirs != null && i < dirs.length; i++) {
			BundleArchive archive = BundleArchive.load(dirs[i]);
			// Directories that load as no archive are skipped, as are ids already in the map.
			if (archive == null || getBundle(archive.getId()) != null) {
				continue;
			}
			try {
				createBundle(archive.getId(), archive, archive.getManifestHeaders());
			} catch (IOException e) {
				Log.e(TAG, "can not restore " + dirs[i], e);
				// The unreadable archive is purged so it is not found again at the next start.
				archive.purge();
			}
		}
	}

	/**
	 * Installs the bundle at location ("file:/path"), read from in when given; a location already
	 * installed gives that bundle. Fires BundleEvent.INSTALLED.
	 */
	public BundleImpl installBundle(String location, InputStream in) throws BundleException {
		BundleImpl bundle;
		synchronized (this) {
			// Locations match by exact string, so two spellings of one file install twice; the
			// unused stream is closed.
			BundleImpl existing = getBundleByLocation(location);
			if (existing != null) {
				close(in);
				return existing;
			}
			long id;
			synchronized (bundles) {
				// The id is taken before the archive is written, so a failed install leaves a gap
				// in the ids.
				id = nextId++;
			}
			BundleArchive archive;
			Dictionary<String, String> headers;
			try {
				archive = new BundleArchive(storage, id, location, in != null ? in : open(location));
			} catch (IOException e) {
				throw new BundleException("can not install " + location + ": " + e, e);
			}
			try {
				headers = archive.getManifestHeaders();
			} catch (IOException e) {
				// The archive was already written to disk, so it is purged before failing;
				// otherwise restoreBundles would find it next start.
				archive.purge();
				throw new BundleException("not a bundle file: " + location + ": " + e, e);
			}
			bundle = createBundle(id, archive, headers);
		}
		// Fired after the Oscar lock is released.
		fireBundleEvent(BundleEvent.INSTALLED, bundle);
		return bundle;
	}

	/** Loads and starts the Bundle-Activator; fires BundleEvent.STARTED. */
	void startBundle(BundleImpl bundle) throws BundleException {
		// The system bundle is started by start, never here.
		if (bundle.getBundleId() == 0) {
			return;
		}
		// Starts and stops of one bundle serialize on the bundle itself.
		synchronized (bundle) {
			int state = bundle.getState();
			if (state == Bundle.UNINSTALLED) {
				throw new BundleException(bundle + " is uninstalled");
			}
			// Returning on STARTING means an activator that starts its own bundle from inside
			// start does not start it again.
			if (state == Bundle.ACTIVE || state == Bundle.STARTING) {
				return;
			}
			bundle.setState(Bundle.STARTING);
			BundleInfo info = bundle.getInfo();
			BundleActivator activator = null;
			try {
				String name = info.getCurrentHeader().get("Bundle-Activator");
				if (name != null) {
					// The activator class comes from the bundle's own module class loader and
					// needs a no-argument constructor; the header value is trimmed first.
					Class<?> clazz = info.getCurrentModule().getClassLoader().loadClass(name.trim());
					activator = (BundleActivator) clazz.getDeclaredConstructor().newInstance();
				}
				// Runs even when the bundle declares no activator, and before the activator's
				// start.
				info.createApplication();
				if (activator != null) {
					activator.start(info.getContext());
				}
			} catch (Throwable t) {
				// Reflection wraps constructor failures, so the cause is unwrapped to report the
				// real error.
				if (t instanceof java.lang.reflect.InvocationTargetException) {
					t = t.getCause();
				}
				// Services and listeners added before the failure are dropped, and RESOLVED lets
				// start be tried again.
				releaseBundle(bundle);
				bundle.setState(Bundle.RESOLVED);
				throw new BundleException("can not start " + bundle + ": " + t, t);
			}
			// The activator is kept only after its start returned, so stopBundle never calls stop
			// on one that failed.
			bundle.setActivator(activator);
			bundle.setState(Bundle.ACTIVE);
		}
		fireBundleEvent(BundleEvent.STARTED, bundle);
	}

	/** Stops the activator, drops the bundle's services and listeners; fires BundleEvent.STOPPED. */
	void stopBundle(BundleImpl bundle) throws BundleException {
		if (bundle.getBundleId() == 0) {
			// Stopping bundle 0 shuts the whole framework down.
			shutdown();
			return;
		}
		Throwable error = null;
		synchronized (bundle) {
			// A bundle that is not ACTIVE is left alone and no event fires.
			if (bundle.getState() != Bundle.ACTIVE) {
				return;
			}
			bundle.setState(Bundle.STOPPING);
			try {
				if (bundle.getActivator() != null) {
					bundle.getActivator().stop(bundle.getBundleContext());
				}
			} catch (Throwable t) {
				// The failure is held so cleanup still runs and the bundle ends RESOLVED; it is
				// thrown only after STOPPED fires.
				error = t;
			}
			bundle.setActivator(null);
			releaseBundle(bundle);
			// Activities are finished after the bundle's services and listeners are gone.
			bundle.finishActivities();
			bundle.setState(Bundle.RESOLVED);
		}
		fireBundleEvent(BundleEvent.STOPPED, bundle);
		if (error != null) {
			throw new BundleException("activator of " + bundle + " failed to stop: " + error, error);
		}
	}

	/**
	 * Replaces the bundle's file by in (or what its location holds now); fires BundleEvent.UPDATED and
	 * starts it again when it was active.
	 */
	void updateBundle(BundleImpl bundle, InputStream in) throws BundleException {
		if (bundle.getBundleId() == 0) {
			// The stream is closed on each early rejection, since nothing will read it.
			close(in);
			throw new BundleException("the system bundle can not be updated");
		}
		if (bundle.getState() == Bundle.UNINSTALLED) {
			close(in);
			throw new BundleException(bundle + " is uninstalled");
		}
		boolean wasActive = bundle.getState() == Bundle.ACTIVE;
		if (wasActive) {
			// An ACTIVE bundle is stopped first; if its activator's stop throws, the exception
			// leaves here and the file is not replaced.
			stopBundle(bundle);
		}
		synchronized (bundle) {
			BundleArchive archive = bundle.getInfo().getArchive();
			try {
				// The archive's file is replaced, then the headers are reread from it into the
				// bundle's info.
				archive.revise(in != null ? in : open(bundle.getLocation()));
				bundle.getInfo().revise(archive.getManifestHeaders());
			} catch (IOException e) {
				// On failure the bundle keeps its current state and no UPDATED event fires.
				throw new BundleException("can not update " + bundle + ": " + e, e);
			}
			bundle.setState(Bundle.INSTALLED);
		}
		fireBundleEvent(BundleEvent.UPDATED, bundle);
		if (wasActive) {
			// Restarted only when it was ACTIVE before; a start failure is thrown after UPDATED
			// has fired.
			startBundle(bundle);
		}
	}

	/** Stops the bundle if active, removes it and its files; fires BundleEvent.UNINSTALLED. */
	void uninstallBundle(BundleImpl bundle) throws BundleException {
		if (bundle.getBundleId() == 0) {
			throw new BundleException("the system bundle can not be uninstalled");
		}
		if (bundle.getState() == Bundle.UNINSTALLED) {
			throw new BundleException(bundle + " is uninstalled");
		}
		try {
			// A stop failure is logged and the uninstall goes on; stopBundle does nothing for a
			// bundle that isn't ACTIVE.
			stopBundle(bundle);
		} catch (BundleException e) {
			Log.e(TAG, "stop " + bundle, e);
		}
		synchronized (bundle) {
			// Set under the bundle lock, so a startBundle waiting on that lock then sees
			// UNINSTALLED and throws.
			bundle.setState(Bundle.UNINSTALLED);
			bundle.getInfo().closeModule();
			synchronized (bundles) {
				bundles.remove(bundle.getBundleId());
			}
		}
		fireBundleEvent(BundleEvent.UNINSTALLED, bundle);
		// The files are deleted last, so restoreBundles will not bring the bundle back.
		bundle.getInfo().getArchive().purge();
	}

	/** Unregisters the services the bundle registered and drops its listeners. */
	private void releaseBundle(BundleImpl bundle) {
		List<Registration> regs = new ArrayList<Registration>();
		// Matches are collected first and unregistered outside the loop, because unregister
		// removes from this same list and would break the iteration.
		synchronized (services) {
			for (Registration r : services) {
				if (r.bundle == bundle) {
					regs.add(r);
				}
			}
		}
		for (Registration r : regs) {
			r.unregister();
		}
		removeListeners(bundleListeners, bundle);
		removeListeners(frameworkListeners, bundle);
	}

	/**
	 * A URL location such as file:/path is opened as a URL; a plain path such as /data/a.jar
	 * throws MalformedURLException and is opened as a file.
	 */
	private static InputStream open(String location) throws IOException {
		try {
			return new URL(location).openStream();
		} catch (MalformedURLException e) {
			return new FileInputStream(location);
		}
	}

	private static void close(InputStream in) {
		if (in != null) {
			try {
				// A failing close is ignored.
				in.close();
			} catch (IOException e) {
				// nothing to do
			}
		}
	}

	public Bundle getBundle(long id) {
		synchronized (bundles) {
			return bundles.get(id);
		}
	}

	public Bundle[] getBundles() {
		List<BundleImpl> list = bundlesSnapshot();
		return list.toArray(new Bundle[list.size()]);
	}

	/**
	 * The copy lets callers iterate without holding the map lock; entries are in ascending id
	 * order.
	 */
	private List<BundleImpl> bundlesSnapshot() {
		synchronized (bundles) {
			return new ArrayList<BundleImpl>(bundles.values());
		}
	}

	/** The installed bundle with this Bundle-SymbolicName (the lowest id), or null. */
	public BundleImpl getBundleBySymbolicName(String symbolicName) {
		for (BundleImpl b : bundlesSnapshot()) {
			// A null name matches no bundle.
			if (symbolicName != null && symbolicName.equals(b.getSymbolicName())) {
				return b;
			}
		}
		return null;
	}

	private BundleImpl getBundleByLocation(String location) {
		for (BundleImpl b : bundlesSnapshot()) {
			if (b.getLocation().equals(location)) {
				return b;
			}
		}
		return null;
	}

	// ---- services and listeners ----

	ServiceRegistration registerService(BundleImpl bundle, String clazz, Object service, Dictionary properties) {
		Registration r;
		synchronized (services) {
			// The id and the add share one lock, so ids rise in list order.
			r = new Registration(nextServiceId++, clazz, service, properties, bundle);
			services.add(r);
		}
		return r;
	}

	/** The first registered service under clazz, or null. */
	ServiceReference getServiceReference(String clazz) {
		synchronized (services) {
			for (Registration r : services) {
				// Matches by class name only; properties do not take part.
				if (r.clazz.equals(clazz)) {
					return r;
				}
			}
		}
		return null;
	}

	private void addListener(List<Listener> list, BundleImpl owner, Object listener) {
		synchronized (list) {
			for (Listener l : list) {
				// Compared by identity; a listener added twice is kept once, under its first
				// owner.
				if (l.listener == listener) {
					return;
				}
			}
			list.add(new Listener(owner, listener));
		}
	}

	private void removeListeners(List<Listener> list, BundleImpl owner) {
		synchronized (list) {
			// Walking backwards keeps the remaining indices valid as entries are removed.
			for (int i = list.size() - 1; i >= 0; i--) {
				if (list.get(i).owner == owner) {
					list.remove(i);
				}
			}
		}
	}

	/** Synchronous listeners first, then the others, all on the calling thread. */
	private void fireBundleEvent(int type, BundleImpl bundle) {
		BundleEvent event = new BundleEvent(type, bundle);
		Listener[] ls;
		synchronized (bundleListeners) {
			ls = bundleListeners.toArray(new Listener[bundleListeners.size()]);
		}
		// Pass 0 delivers to SynchronousBundleListener instances, pass 1 to the rest, over one
		// snapshot; a throwing listener is logged and the others still get the event.
		for (int pass = 0; pass < 2; pass++) {
			for (Listener l : ls) {
				if ((l.listener instanceof SynchronousBundleListener) == (pass == 0)) {
					try {
						((BundleListener) l.listener).bundleChanged(event);
					} catch (Throwable t) {
						Log.e(TAG, "bundle listener failed", t);
					}
				}
			}
		}
	}

	private void fireFrameworkEvent(int type, Bundle bundle, Throwable throwable) {
		FrameworkEvent event = new FrameworkEvent(type, bundle, throwable);
		Listener[] ls;
		synchronized (frameworkListeners) {
			ls = frameworkListeners.toArray(new Listener[frameworkListeners.size()]);
		}
		// One pass in registration order; a throwing listener is logged and skipped.
		for (Listener l : ls) {
			try {
				((FrameworkListener) l.listener).frameworkEvent(event);
			} catch (Throwable t) {
				Log.e(TAG, "framework listener failed", t);
			}
		}
	}

	// ---- host side ----

	public Context getAppContext() {
		return appContext;
	}

	/** The properties the framework was started with (never null once started). */
	public PropertyInstance getProperty() {
		return property;
	}

	/** A property's value, or null. */
	public String getProperty(String key) {
		// Null before the first start, when no property source is set.
		return property == null ? null : property.getProperty(key);
	}

	/** Bundle.INSTALLED before start, STARTING, ACTIVE while running, STOPPING, RESOLVED after shutdown. */
	public int getFrameworkStatus() {
		return status;
	}

	/** True when the framework runs and every system activator started. */
	public boolean checkInitSuccess() {
		// A framework that is running but had an activator fail still reports false.
		return status == Bundle.ACTIVE && initError == null;
	}

	public void setMetrics(DisplayMetrics metrics) {
		this.metrics = metrics;
	}

	public DisplayMetrics getMetrics() {
		return metrics;
	}

	public ZenlaviaProxy getZenlaviaProxy() {
		return zenlaviaProxy;
	}

	public ClassManager getClassManager() {
		return classManager;
	}

	public Application getSystemApplication() {
		// Null when the stored context is not an Application.
		return appContext instanceof Application ? (Application) appContext : null;
	}

	public ApplicationInfo getSystemApplicationInfo() {
		return appContext.getApplicationInfo();
	}

	/** The host's innermost base context (its ContextImpl). */
	public Context getSystemContextImpl() {
		Context c = appContext;
		// Unwraps ContextWrappers until one has no base context, e.g. Application to its
		// ContextImpl.
		while (c instanceof ContextWrapper && ((ContextWrapper) c).getBaseContext() != null) {
			c = ((ContextWrapper) c).getBaseContext();
		}
		return c;
	}

	/** The process's android.app.ActivityThread, or null when it can't be reached. */
	public Object getActivityThread() {
		try {
			// Calls the static currentActivityThread by reflection; any failure is logged and
			// gives null.
			return Class.forName("android.app.ActivityThread").getMethod("currentActivityThread").invoke(null);
		} catch (Exception e) {
			Log.e(TAG, "no ActivityThread", e);
			return null;
		}
	}

	/** The Instrumentation wrapper that the framework puts into activities. */
	public synchronized myInstrumentation getMyInstrumentation() {
		if (myInstr == null) {
			// Created lazily once per Oscar; the method lock keeps concurrent callers from making
			// two.
			myInstr = new myInstrumentation(this);
		}
		return myInstr;
	}

	/** The activity that bundle shortcuts open: the host's launcher activity. */
	public String getProxyActivity() {
		Intent launch = appContext.getPackageManager().getLaunchIntentForPackage(appContext.getPackageName());
		// Null when the package has no launch intent or that intent names no component.
		return launch != null && launch.getComponent() != null ? launch.getComponent().getClassName() : null;
	}

	private Instrumentation hostInstrumentation() {
		try {
			Object thread = getActivityThread();
			// A null thread makes this throw, which is caught, so the result is null.
			return (Instrumentation) thread.getClass().getMethod("getInstrumentation").invoke(thread);
		} catch (Exception e) {
			return null;
		}
	}

	private String hostVersion() {
		try {
			PackageInfo pi = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0);
			if (pi.versionName != null) {
				return pi.versionName;
			}
		} catch (Exception e) {
			// no version known
		}
		// Used when the package info can't be read or has no versionName.
		return "0.0.0";
	}

	// ---- parts ----

	/** The services the installed bundles' manifests declare. */
	private class BundleServices implements DefualtService {
		@Override
		public ResolveInfo getServiceByName(String serviceName) {
			// Bundles are scanned in ascending id order and the first service whose name matches
			// wins; bundle 0 is skipped.
			for (BundleImpl b : bundlesSnapshot()) {
				if (b.getBundleId() == 0) {
					continue;
				}
				for (ResolveInfo ri : b.getInfo().getAndroidManifest().getServices()) {
					// Entries without a serviceInfo are skipped.
					if (ri.serviceInfo != null && ri.serviceInfo.name.equals(serviceName)) {
						return ri;
					}
				}
			}
			return null;
		}
	}

	private static class Listener {
		/**
		 * The bundle whose context added the listener, used to drop it on stop.
		 */
		final BundleImpl owner;
		final Object listener;

		Listener(BundleImpl owner, Object listener) {
			this.owner = owner;
			this.listener = listener;
		}
	}

	/**
	 * One object serves as both the registration handed to the registering bundle and the
	 * reference handed to lookups.
	 */
	private class Registration implements ServiceRegistration, ServiceReference {
		final long id;
		final String clazz;
		final Object service;
		final Dictionary properties;
		final BundleImpl bundle;
		/**
		 * Volatile because getBundle, getService and ungetService read it without the services
		 * lock.
		 */
		volatile boolean registered = true;

		Registration(long id, String clazz, Object service, Dictionary properties, BundleImpl bundle) {
			this.id = id;
			this.clazz = clazz;
			this.service = service;
			this.properties = properties;
			this.bundle = bundle;
		}

		/** Unregistering twice does nothing the second time. */
		@Override
		public void unregister() {
			synchronized (services) {
				registered = false;
				services.remove(this);
			}
		}

		@Override
		public Object getProperty(String key) {
			// objectClass and service.id are built from the registration; other keys come from the
			// given properties, or null when there are none.
			if ("objectClass".equals(key)) {
				return new String[] { clazz };
			}
			if ("service.id".equals(key)) {
				return id;
			}
			return properties == null ? null : properties.get(key);
		}

		@Override
		public Bundle getBundle() {
			// Null once unregistered.
			return registered ? bundle : null;
		}
	}

	/** A bundle's view of the framework. */
	private class BundleContextImpl implements BundleContext {
		private final BundleImpl bundle;

		BundleContextImpl(BundleImpl bundle) {
			this.bundle = bundle;
		}

		@Override
		public Bundle getBundle() {
			return bundle;
		}

		@Override
		public Bundle getBundle(long id) {
			return Oscar.this.getBundle(id);
		}

		@Override
		public Bundle[] getBundles() {
			return Oscar.this.getBundles();
		}

		@Override
		public Bundle installBundle(String location) throws BundleException {
			return Oscar.this.installBundle(location, null);
		}

		@Override
		public Bundle installBundle(String location, InputStream in) throws BundleException {
			return Oscar.this.installBundle(location, in);
		}

		@Override
		public void addBundleListener(BundleListener listener) {
			// This context's bundle is recorded as owner, so the listener is dropped when the
			// bundle stops.
			addListener(bundleListeners, bundle, listener);
		}

		@Override
		public void addFrameworkListener(FrameworkListener listener) {
			addListener(frameworkListeners, bundle, listener);
		}

		@Override
		public ServiceRegistration registerService(String clazz, Object service, Dictionary properties) {
			return Oscar.this.registerService(bundle, clazz, service, properties);
		}

		@Override
		public ServiceReference getServiceReference(String clazz) {
			return Oscar.this.getServiceReference(clazz);
		}

		@Override
		public Object getService(ServiceReference reference) {
			// Only references from this framework's registrations work; an unregistered one gives
			// null.
			Registration r = (Registration) reference;
			return r != null && r.registered ? r.service : null;
		}

		@Override
		public boolean ungetService(ServiceReference reference) {
			// Keeps no use count; it only reports whether the service is still registered.
			return reference != null && ((Registration) reference).registered;
		}
	}

	/** Properties when the host gives none: the app's default SharedPreferences, no bundles to start. */
	private static class PreferencesProperty implements PropertyInstance {
		private final SharedPreferences preferences;

		PreferencesProperty(Context context) {
			preferences = PreferenceManager.getDefaultSharedPreferences(context);
		}

		@Override
		public String getProperty(String key) {
			// Missing keys give null.
			return preferences.getString(key, null);
		}

		@Override
		public void setProperty(String key, String value) {
			// commit writes synchronously before returning.
			preferences.edit().putString(key, value).commit();
		}

		@Override
		public String[] AutoInstall() {
			// Null means nothing is installed or started automatically.
			return null;
		}

		@Override
		public String[] AutoStart() {
			return null;
		}

		@Override
		public boolean Debug() {
			return false;
		}
	}
}
