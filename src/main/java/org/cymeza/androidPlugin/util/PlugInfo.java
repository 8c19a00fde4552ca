package org.cymeza.androidPlugin.util;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ComponentInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.content.res.AssetManager;
import android.os.PatternMatcher;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.cymeza.util.print.printLogCat;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * A bundle's AndroidManifest: its activities, services and receivers (one ResolveInfo per
 * intent-filter, or one with a null filter when the component declares none) and its providers,
 * with their class names made absolute against the manifest's package.
 */
public class PlugInfo {

	/** Kinds for findClassNameByIntent; bits, so they can be or-ed. */
	public static final int ACTIVITY = 1;
	public static final int RECEIVER = 2;
	public static final int SERVICE = 4;

	private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";
	private static final String MANIFEST = "AndroidManifest.xml";

	private final String packageName;
	private final ApplicationInfo applicationInfo = new ApplicationInfo();
	private final List<ResolveInfo> activities = new ArrayList<ResolveInfo>();
	private final List<ResolveInfo> services = new ArrayList<ResolveInfo>();
	private final List<ResolveInfo> receivers = new ArrayList<ResolveInfo>();
	private final List<ProviderInfo> providers = new ArrayList<ProviderInfo>();

	public PlugInfo(String packageName) {
		this.packageName = packageName;
		applicationInfo.packageName = packageName;
	}

	public List<ResolveInfo> getActivities() {
		return activities;
	}

	public List<ResolveInfo> getServices() {
		return services;
	}

	public List<ResolveInfo> getReceivers() {
		return receivers;
	}

	public List<ProviderInfo> getProviders() {
		return providers;
	}

	/**
	 * The class names of the components of the given kinds that the intent reaches: for an
	 * explicit intent those whose class is the component's class (the package is not compared:
	 * bundles run under the host's package); for an implicit one those with an intent-filter that
	 * matches its action, type, data and categories. For an activity-alias its target class. Never
	 * null, no name twice.
	 */
	public ArrayList<String> findClassNameByIntent(Intent intent, int type) {
		ArrayList<String> names = new ArrayList<String>();
		if (intent == null) {
			return names;
		}
		if ((type & ACTIVITY) != 0) {
			match(intent, activities, names);
		}
		if ((type & RECEIVER) != 0) {
			match(intent, receivers, names);
		}
		if ((type & SERVICE) != 0) {
			match(intent, services, names);
		}
		return names;
	}

	private static void match(Intent intent, List<ResolveInfo> list, ArrayList<String> names) {
		for (ResolveInfo ri : list) {
			ComponentInfo ci = component(ri);
			boolean hit;
			if (intent.getComponent() != null) {
				hit = ci.name.equals(intent.getComponent().getClassName());
			} else {
				hit = ri.filter != null
						&& ri.filter.match(intent.getAction(), intent.getType(), intent.getScheme(),
								intent.getData(), intent.getCategories(), "PlugInfo") >= 0;
			}
			if (hit) {
				String name = ci.name;
				if (ci instanceof ActivityInfo && ((ActivityInfo) ci).targetActivity != null) {
					name = ((ActivityInfo) ci).targetActivity;
				}
				if (!names.contains(name)) {
					names.add(name);
				}
			}
		}
	}

	private static ComponentInfo component(ResolveInfo ri) {
		if (ri.activityInfo != null) {
			return ri.activityInfo;
		}
		return ri.serviceInfo;
	}

	// ------------------------------------------------------------------ building

	/**
	 * Reads the AndroidManifest.xml of a bundle archive: plain XML text, or the compiled binary
	 * form of an APK (read through an AssetManager holding the archive). Null when the archive has
	 * no manifest or it cannot be read.
	 */
	public static PlugInfo fromArchive(File archive) {
		ZipFile zip = null;
		try {
			zip = new ZipFile(archive);
			ZipEntry entry = zip.getEntry(MANIFEST);
			if (entry == null) {
				return null;
			}
			byte[] data = readAll(zip.getInputStream(entry));
			if (isText(data)) {
				XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
				factory.setNamespaceAware(true);
				XmlPullParser parser = factory.newPullParser();
				parser.setInput(new ByteArrayInputStream(data), null);
				return parse(parser);
			}
			AssetManager am = AssetManager.class.newInstance();
			Method addAssetPath = AssetManager.class.getMethod("addAssetPath", String.class);
			int cookie = (Integer) addAssetPath.invoke(am, archive.getAbsolutePath());
			if (cookie == 0) {
				return null;
			}
			return parse(am.openXmlResourceParser(cookie, MANIFEST));
		} catch (Exception e) {
			printLogCat.error(PlugInfo.class, "manifest of " + archive + ": " + e);
			return null;
		} finally {
			if (zip != null) {
				try {
					zip.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * The host application's manifest: parsed from its APK when that can be read, otherwise the
	 * components PackageManager lists for it (without their intent-filters).
	 */
	public static PlugInfo fromContext(Context context) {
		ApplicationInfo ai = context.getApplicationInfo();
		if (ai != null && ai.sourceDir != null && new File(ai.sourceDir).isFile()) {
			PlugInfo pi = fromArchive(new File(ai.sourceDir));
			if (pi != null) {
				return pi;
			}
		}
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(),
					PackageManager.GET_ACTIVITIES | PackageManager.GET_SERVICES | PackageManager.GET_RECEIVERS
							| PackageManager.GET_PROVIDERS);
			return fromPackageInfo(info);
		} catch (PackageManager.NameNotFoundException e) {
			return new PlugInfo(context.getPackageName());
		}
	}

	/**
	 * The components of a PackageInfo, each with a null filter (PackageInfo carries none).
	 */
	public static PlugInfo fromPackageInfo(PackageInfo info) {
		PlugInfo pi = new PlugInfo(info.packageName);
		if (info.activities != null) {
			for (ActivityInfo a : info.activities) {
				pi.activities.add(resolve(a, null));
			}
		}
		if (info.receivers != null) {
			for (ActivityInfo a : info.receivers) {
				pi.receivers.add(resolve(a, null));
			}
		}
		if (info.services != null) {
			for (ServiceInfo s : info.services) {
				pi.services.add(resolve(s, null));
			}
		}
		if (info.providers != null) {
			for (ProviderInfo p : info.providers) {
				pi.providers.add(p);
			}
		}
		return pi;
	}

	/**
	 * Parses a manifest from a parser positioned before its root element. Namespace-aware parsers
	 * (and compiled-XML parsers) give android:* attributes by namespace; for others the prefixed
	 * name is tried.
	 */
	public static PlugInfo parse(XmlPullParser parser) throws XmlPullParserException, IOException {
		PlugInfo pi = null;
		ComponentInfo current = null; // the component whose filters are being read
		List<ResolveInfo> currentList = null;
		boolean currentHasFilter = false;
		IntentFilter filter = null;
		int event = parser.getEventType();
		while (event != XmlPullParser.END_DOCUMENT) {
			if (event == XmlPullParser.START_TAG) {
				String tag = parser.getName();
				if ("manifest".equals(tag)) {
					pi = new PlugInfo(parser.getAttributeValue(null, "package"));
				} else if (pi == null) {
					throw new XmlPullParserException("root element is not <manifest>");
				} else if ("activity".equals(tag) || "activity-alias".equals(tag) || "receiver".equals(tag)) {
					ActivityInfo a = new ActivityInfo();
					pi.fill(a, parser);
					if ("activity-alias".equals(tag)) {
						a.targetActivity = pi.className(attr(parser, "targetActivity"));
					}
					current = a;
					currentList = "receiver".equals(tag) ? pi.receivers : pi.activities;
					currentHasFilter = false;
				} else if ("service".equals(tag)) {
					ServiceInfo s = new ServiceInfo();
					pi.fill(s, parser);
					current = s;
					currentList = pi.services;
					currentHasFilter = false;
				} else if ("provider".equals(tag)) {
					ProviderInfo p = new ProviderInfo();
					pi.fill(p, parser);
					p.authority = attr(parser, "authorities");
					pi.providers.add(p);
				} else if ("intent-filter".equals(tag) && current != null) {
					filter = new IntentFilter();
					String priority = attr(parser, "priority");
					if (priority != null) {
						filter.setPriority(Integer.parseInt(priority.trim()));
					}
				} else if (filter != null) {
					readFilterItem(filter, tag, parser);
				}
			} else if (event == XmlPullParser.END_TAG) {
				String tag = parser.getName();
				if ("intent-filter".equals(tag) && filter != null) {
					currentList.add(resolve(current, filter));
					currentHasFilter = true;
					filter = null;
				} else if (current != null && ("activity".equals(tag) || "activity-alias".equals(tag)
						|| "receiver".equals(tag) || "service".equals(tag))) {
					if (!currentHasFilter) {
						currentList.add(resolve(current, null));
					}
					current = null;
				}
			}
			event = parser.next();
		}
		if (pi == null) {
			throw new XmlPullParserException("no <manifest> element");
		}
		return pi;
	}

	private static void readFilterItem(IntentFilter filter, String tag, XmlPullParser parser)
			throws XmlPullParserException {
		if ("action".equals(tag)) {
			filter.addAction(attr(parser, "name"));
		} else if ("category".equals(tag)) {
			filter.addCategory(attr(parser, "name"));
		} else if ("data".equals(tag)) {
			String scheme = attr(parser, "scheme");
			if (scheme != null) {
				filter.addDataScheme(scheme);
			}
			String host = attr(parser, "host");
			if (host != null) {
				filter.addDataAuthority(host, attr(parser, "port"));
			}
			String path = attr(parser, "path");
			if (path != null) {
				filter.addDataPath(path, PatternMatcher.PATTERN_LITERAL);
			}
			path = attr(parser, "pathPrefix");
			if (path != null) {
				filter.addDataPath(path, PatternMatcher.PATTERN_PREFIX);
			}
			path = attr(parser, "pathPattern");
			if (path != null) {
				filter.addDataPath(path, PatternMatcher.PATTERN_SIMPLE_GLOB);
			}
			String mime = attr(parser, "mimeType");
			if (mime != null) {
				try {
					filter.addDataType(mime);
				} catch (IntentFilter.MalformedMimeTypeException e) {
					throw new XmlPullParserException("bad mimeType " + mime);
				}
			}
		}
	}

	private void fill(ComponentInfo ci, XmlPullParser parser) {
		ci.name = className(attr(parser, "name"));
		ci.packageName = packageName;
		ci.applicationInfo = applicationInfo;
		String exported = attr(parser, "exported");
		ci.exported = exported != null && Boolean.parseBoolean(exported.trim());
	}

	/** ".Foo" and "Foo" are in the manifest's package; "a.b.Foo" is absolute. */
	private String className(String name) {
		if (name == null) {
			return null;
		}
		if (name.startsWith(".")) {
			return packageName + name;
		}
		if (name.indexOf('.') < 0) {
			return packageName + "." + name;
		}
		return name;
	}

	private static ResolveInfo resolve(ComponentInfo ci, IntentFilter filter) {
		ResolveInfo ri = new ResolveInfo();
		if (ci instanceof ServiceInfo) {
			ri.serviceInfo = (ServiceInfo) ci;
		} else {
			ri.activityInfo = (ActivityInfo) ci;
		}
		ri.filter = filter;
		return ri;
	}

	private static String attr(XmlPullParser parser, String name) {
		String v = parser.getAttributeValue(ANDROID_NS, name);
		if (v == null) {
			v = parser.getAttributeValue(null, "android:" + name);
		}
		return v;
	}

	private static boolean isText(byte[] data) {
		for (int i = 0; i < data.length; i++) {
			int b = data[i] & 0xff;
			if (b == '<') {
				return true;
			}
			// a UTF-8 byte-order mark or blank before the first element
			if (b != 0xef && b != 0xbb && b != 0xbf && !Character.isWhitespace(b)) {
				return false;
			}
		}
		return false;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
			return out.toByteArray();
		} finally {
			in.close();
		}
	}
}
