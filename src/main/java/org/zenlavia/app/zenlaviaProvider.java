package org.zenlavia.app;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.zenlavia.Bundle.OSGIServiceAgent;

/**
 * The host's ContentProvider for the bundles' providers, declared with the authority
 * "<host package>.apkplugprovider", to which the bundle contexts' resolvers map the bundles'
 * authorities. The system creates it before the application starts the framework, so it reaches
 * the framework's ProxyProvider when it is used: it hands itself over to a ProxyProvider it hasn't
 * seen (which then gives it the bundles' authorities) and forwards the calls, which reach the
 * bundle provider of the Uri's authority (its bundle started first).
 */
public class zenlaviaProvider extends ContentProvider {
	public static final String TAG = "zenlaviaProvider";
	private ProxyProvider proxy = null;

	@Override
	public boolean onCreate() {
		return true;
	}

	/** The running framework's ProxyProvider, or null. */
	private synchronized ProxyProvider proxy() {
		FrameworkInstance frame = FrameworkFactory.getInstance().getFrame();
		ProxyProvider service = frame == null ? null
				: new OSGIServiceAgent<ProxyProvider>(frame.getSystemBundleContext(), ProxyProvider.class).getService();
		if (service != null && service != proxy) {
			service.onCreate(this);
		}
		proxy = service;
		return service;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		ProxyProvider proxy = proxy();
		return proxy != null ? proxy.query(uri, projection, selection, selectionArgs, sortOrder) : null;
	}

	@Override
	public String getType(Uri uri) {
		ProxyProvider proxy = proxy();
		return proxy != null ? proxy.getType(uri) : null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		ProxyProvider proxy = proxy();
		return proxy != null ? proxy.insert(uri, values) : null;
	}

	/** delete and update give -1 without the framework, as ProxyProvider does for an unknown authority. */
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		ProxyProvider proxy = proxy();
		return proxy != null ? proxy.delete(uri, selection, selectionArgs) : -1;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		ProxyProvider proxy = proxy();
		return proxy != null ? proxy.update(uri, values, selection, selectionArgs) : -1;
	}
}
