package org.zenlavia.Bundle;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Dictionary;

import org.bramevo.zenlavia.BundleArchive;
import org.bramevo.zenlavia.BundleImpl;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

/**
 * Installs a plug-in file (or an assets file) as a bundle, or updates the installed bundle of the
 * same Bundle-SymbolicName when the file's Bundle-Version is newer, and reports a status code.
 */
public class InstallBundler {
	/** The file has no Bundle-SymbolicName. */
	public static final int NO_SYMBOLICNAME = 0;
	/** A newer version of the bundle is installed. */
	public static final int NEWER_INSTALLED = 1;
	/** The Bundle-Version is missing or not numbers separated by dots. */
	public static final int VERSION_ERROR = 2;
	/** The same version is installed. */
	public static final int SAME_VERSION = 3;
	/** Installing failed. */
	public static final int INSTALL_ERROR = 4;
	/** Installed. */
	public static final int INSTALL_SUCCESS = 5;
	/** Updating the installed bundle failed. */
	public static final int UPDATE_ERROR = 6;
	/** The installed bundle was updated. */
	public static final int UPDATE_SUCCESS = 7;
	/** MAX_PLUGS plug-ins are installed already. */
	public static final int TOO_MANY = 8;
	/** This assets file at this version was installed already. */
	public static final int ASSETS_INSTALLED = 9;

	public static final int MAX_PLUGS = 20;
	private static final String ASSETS_LOCATION = "assets:";

	private final BundleContext context;

	public InstallBundler(BundleContext context) {
		this.context = context;
	}

	/** Installs (or updates to) info's file; callback hears the status on this thread. */
	public void installBundleFile(InstallInfo info, installCallback callback) {
		File file = new File(info.getApkFilePath());
		install(file, "file:" + file.getAbsolutePath(), info, callback);
	}

	/**
	 * Installs the file apkName of the host's assets, known by version: the same name and version
	 * installed from assets before gives ASSETS_INSTALLED with that bundle.
	 */
	public void installForAssets(String apkName, String version, InstallInfo info, installCallback callback) {
		String location = ASSETS_LOCATION + apkName + "#" + version;
		for (Bundle b : context.getBundles()) {
			if (location.equals(b.getLocation())) {
				callback.callback(ASSETS_INSTALLED, b);
				return;
			}
		}
		Context host = ((BundleImpl) context.getBundle(0)).getInfo().getAndroidContext();
		File tmp = null;
		try {
			tmp = File.createTempFile("assets", ".apk", host.getCacheDir());
			BundleArchive.write(host.getAssets().open(apkName), tmp);
		} catch (IOException e) {
			if (tmp != null) {
				tmp.delete();
			}
			callback.callback(INSTALL_ERROR, null);
			return;
		}
		try {
			install(tmp, location, info, callback);
		} finally {
			tmp.delete();
		}
	}

	private void install(File file, String location, InstallInfo info, installCallback callback) {
		Dictionary<String, String> headers;
		try {
			headers = BundleArchive.readHeaders(file);
		} catch (IOException e) {
			callback.callback(INSTALL_ERROR, null);
			return;
		}
		String name = headers.get("Bundle-SymbolicName");
		if (name == null || name.length() == 0) {
			callback.callback(NO_SYMBOLICNAME, null);
			return;
		}
		int[] version = parseVersion(headers.get("Bundle-Version"));
		if (version == null) {
			callback.callback(VERSION_ERROR, null);
			return;
		}
		int plugs = 0;
		Bundle installed = null;
		for (Bundle b : context.getBundles()) {
			if (b.getBundleId() == 0) {
				continue;
			}
			plugs++;
			if (name.equals(b.getSymbolicName())) {
				installed = b;
			} else if (location.equals(b.getLocation())) {
				// another plug-in came from the same path: this one gets its own location
				location = location + "#" + name;
			}
		}
		if (installed != null) {
			int[] old = parseVersion(installed.getVersion());
			int cmp = old == null ? -1 : compare(old, version);
			if (cmp > 0) {
				callback.callback(NEWER_INSTALLED, installed);
			} else if (cmp == 0) {
				callback.callback(SAME_VERSION, installed);
			} else {
				try {
					installed.update(new FileInputStream(file));
					start(installed, info);
				} catch (Exception e) {
					callback.callback(UPDATE_ERROR, installed);
					return;
				}
				callback.callback(UPDATE_SUCCESS, installed);
			}
			return;
		}
		if (plugs >= MAX_PLUGS) {
			callback.callback(TOO_MANY, null);
			return;
		}
		Bundle bundle;
		try {
			bundle = context.installBundle(location, new FileInputStream(file));
			start(bundle, info);
		} catch (Exception e) {
			callback.callback(INSTALL_ERROR, null);
			return;
		}
		callback.callback(INSTALL_SUCCESS, bundle);
	}

	private static void start(Bundle bundle, InstallInfo info) throws Exception {
		if (info.isStart()) {
			bundle.start();
		}
	}

	/** "1.2.3" gives {1, 2, 3}; null for a missing or malformed version. */
	static int[] parseVersion(String version) {
		if (version == null || !version.trim().matches("\\d+(\\.\\d+)*")) {
			return null;
		}
		String[] parts = version.trim().split("\\.");
		int[] v = new int[parts.length];
		for (int i = 0; i < parts.length; i++) {
			try {
				v[i] = Integer.parseInt(parts[i]);
			} catch (NumberFormatException e) {
				return null;
			}
		}
		return v;
	}

	/** Compares part by part; missing parts count as 0 ("1.0" equals "1.0.0"). */
	static int compare(int[] a, int[] b) {
		for (int i = 0; i < Math.max(a.length, b.length); i++) {
			int x = i < a.length ? a[i] : 0;
			int y = i < b.length ? b[i] : 0;
			if (x != y) {
				return x < y ? -1 : 1;
			}
		}
		return 0;
	}
}
