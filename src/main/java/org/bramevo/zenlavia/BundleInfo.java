package org.bramevo.zenlavia;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Dictionary;
import java.util.zip.ZipFile;

import org.bramevo.AndroidImp.PackageManagerProxy;
import org.bramevo.LayoutInflater.MyFactory;
import org.bramevo.moduleloader.Module;
import org.bramevo.zenlavia.ContextImp.MyContext;
import org.cymeza.androidPlugin.util.AuthSetting;
import org.cymeza.androidPlugin.util.PlugInfo;
import org.cymeza.androidPlugin.util.ResourcesApplicationInfo;
import org.cymeza.androidPlugin.util.check2apk;
import org.osgi.framework.BundleContext;

/**
 * What the framework knows of one bundle: its archive and headers, its current module (class
 * loader), its BundleContext, and the Android side (PackageInfo, resources, manifest components,
 * contexts), each read from the bundle file when first asked for. Bundle 0 is the host.
 */
public class BundleInfo {
	static final int PACKAGE_FLAGS = PackageManager.GET_ACTIVITIES | PackageManager.GET_SERVICES
			| PackageManager.GET_RECEIVERS | PackageManager.GET_PROVIDERS | PackageManager.GET_META_DATA;

	private final Oscar oscar;
	private final long id;
	private final BundleArchive archive;
	private Dictionary<String, String> headers;
	private BundleContext context;
	private Module module;
	private PackageInfo packageInfo;
	private ApplicationInfo applicationInfo;
	private Resources resources;
	private PlugInfo manifest;
	private Context androidContext;
	private Context contextImpl;
	private Application mApplication;
	private MyFactory factory;

	BundleInfo(Oscar oscar, long id, BundleArchive archive, Dictionary<String, String> headers) {
		this.oscar = oscar;
		this.id = id;
		this.archive = archive;
		this.headers = headers;
	}

	/** Module ids are "bundleId.revision"; e.g. "3.1" gives 3. */
	public static long getBundleIdFromModuleId(String id) {
		int dot = id.indexOf('.');
		return Long.parseLong(dot < 0 ? id : id.substring(0, dot));
	}

	public long getBundleId() {
		return id;
	}

	BundleArchive getArchive() {
		return archive;
	}

	public BundleContext getContext() {
		return context;
	}

	void setContext(BundleContext context) {
		this.context = context;
	}

	public Dictionary<String, String> getCurrentHeader() {
		return headers;
	}

	/** The bundle file; for bundle 0 the host's apk. */
	public String getPath() {
		if (archive == null) {
			return oscar.getAppContext().getApplicationInfo().sourceDir;
		}
		return archive.getPath();
	}

	public synchronized Module getCurrentModule() {
		if (module == null) {
			ClassLoader host = Oscar.class.getClassLoader();
			if (archive == null) {
				module = new Module(id + ".0", null, host, oscar.getClassManager());
			} else {
				module = new Module(id + "." + archive.getRevision(), archive.getPath(), host, oscar.getClassManager());
			}
		}
		return module;
	}

	/**
	 * The PackageInfo of the bundle's AndroidManifest; where the file has none that PackageManager can
	 * parse, one built from the headers (packageName = Bundle-SymbolicName, versionName = Bundle-Version).
	 */
	public synchronized PackageInfo getPackageInfo() {
		if (packageInfo == null) {
			Context app = oscar.getAppContext();
			PackageManager pm = app.getPackageManager();
			PackageInfo pi = null;
			try {
				if (archive == null) {
					pi = pm.getPackageInfo(app.getPackageName(), PACKAGE_FLAGS);
				} else if (hasEntry("AndroidManifest.xml")) {
					pi = pm.getPackageArchiveInfo(archive.getPath(), PACKAGE_FLAGS);
				}
			} catch (Exception e) {
				pi = null;
			}
			if (pi == null) {
				pi = new PackageInfo();
				pi.packageName = archive == null ? app.getPackageName() : headers.get("Bundle-SymbolicName");
				pi.versionName = headers.get("Bundle-Version");
			}
			if (pi.applicationInfo == null) {
				pi.applicationInfo = new ApplicationInfo(app.getApplicationInfo());
				pi.applicationInfo.packageName = pi.packageName;
				pi.applicationInfo.className = null;
				pi.applicationInfo.name = null;
			}
			if (archive != null) {
				pi.applicationInfo.sourceDir = archive.getPath();
				pi.applicationInfo.publicSourceDir = archive.getPath();
			}
			packageInfo = pi;
		}
		return packageInfo;
	}

	public synchronized ApplicationInfo ApplicationInfo() {
		if (applicationInfo == null) {
			getResources();
			if (applicationInfo == null) {
				applicationInfo = getPackageInfo().applicationInfo;
			}
		}
		return applicationInfo;
	}

	/**
	 * The bundle's resources, built by check2apk from the file's own resources; a file without an
	 * AndroidManifest (and bundle 0) uses the host's.
	 */
	public synchronized Resources getResources() {
		if (resources == null) {
			Context app = oscar.getAppContext();
			if (archive != null && hasEntry("AndroidManifest.xml")) {
				ResourcesApplicationInfo rp = check2apk.getApkFileRes(app, oscar.getMetrics(), archive.getPath(),
						archive.getLocation(), getPackageInfo().packageName, headers.get("Use-Bundle-Resources"));
				if (rp != null) {
					resources = rp.mResources;
					applicationInfo = rp.mApplicationInfo;
				}
			}
			if (resources == null) {
				resources = app.getResources();
			}
		}
		return resources;
	}

	/** The components the bundle's AndroidManifest declares (for bundle 0, the host's). */
	public synchronized PlugInfo getAndroidManifest() {
		if (manifest == null) {
			if (archive == null) {
				manifest = PlugInfo.fromContext(oscar.getAppContext());
			} else {
				manifest = PlugInfo.fromArchive(archive.getFile());
				if (manifest == null) {
					manifest = PlugInfo.fromPackageInfo(getPackageInfo());
				}
			}
		}
		return manifest;
	}

	/** The Context the bundle's code runs with (a MyContext); for bundle 0 the host's. */
	public synchronized Context getAndroidContext() {
		if (androidContext == null) {
			if (archive == null) {
				androidContext = oscar.getAppContext();
			} else {
				androidContext = new MyContext(oscar, oscar.getAppContext(), this);
			}
		}
		return androidContext;
	}

	/**
	 * A ContextImpl of the bundle's own (the host's, re-created), whose package manager answers for the
	 * bundle through PackageManagerProxy when that handler is on.
	 */
	public synchronized Object getContextImpl() {
		if (contextImpl == null) {
			Context base = oscar.getSystemContextImpl();
			Context impl = base.createConfigurationContext(base.getResources().getConfiguration());
			if (archive != null && AuthSetting.UseMyPackageManager.getUseMyPackageManager() == 9) {
				try {
					new PackageManagerProxy(oscar, oscar.getAppContext().getPackageName(), this)
							.installProxy(impl.getPackageManager());
				} catch (Throwable t) {
					t.printStackTrace();
				}
			}
			contextImpl = impl;
		}
		return contextImpl;
	}

	public Application getmApplication() {
		return mApplication;
	}

	/**
	 * Creates the bundle's own Application, when its manifest names one, on the bundle's context;
	 * called when the bundle starts.
	 */
	synchronized void createApplication() throws Exception {
		String className = getPackageInfo().applicationInfo.className;
		if (mApplication != null || archive == null || className == null) {
			return;
		}
		Class<?> clazz = getCurrentModule().getClassLoader().loadClass(className);
		Application app = (Application) clazz.newInstance();
		Method attach = ContextWrapper.class.getDeclaredMethod("attachBaseContext", Context.class);
		attach.setAccessible(true);
		attach.invoke(app, getAndroidContext());
		mApplication = app;
		app.onCreate();
	}

	public MyFactory getFactory() {
		return factory;
	}

	public void setFactory(MyFactory factory) {
		this.factory = factory;
	}

	/** After an update: the new revision's headers; everything read from the old file is dropped. */
	synchronized void revise(Dictionary<String, String> headers) {
		closeModule();
		this.headers = headers;
		packageInfo = null;
		applicationInfo = null;
		resources = null;
		manifest = null;
		androidContext = null;
		contextImpl = null;
		mApplication = null;
		factory = null;
	}

	synchronized void closeModule() {
		if (module != null) {
			module.close();
			module = null;
		}
	}

	private boolean hasEntry(String name) {
		try {
			ZipFile zip = new ZipFile(new File(archive.getPath()));
			try {
				return zip.getEntry(name) != null;
			} finally {
				zip.close();
			}
		} catch (IOException e) {
			return false;
		}
	}
}
