package org.bramevo.zenlavia.ContextImp;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.PackageInfo;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.content.res.myResources;
import android.graphics.Movie;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.cymeza.util.Reflict.RefInvoke;
import org.cymeza.util.print.printLogCat;
import org.bramevo.zenlavia.BundleArchive;
import org.bramevo.zenlavia.osgi.ThemeManager;

/**
 * This is the context handed to a plugin. Calls that are not overridden go to the wrapped host
 * context, while resources, assets, class loader and theme come from the plugin.
 */
public class CopyOfMyContext extends ContextWrapper {

	/**
	 * This is the host context passed to the constructor. getTheme and the fallback lookups both
	 * depend on it.
	 */
	public Context getmContext() {
		return mContext;
	}

	private Context mContext;
	/**
	 * 类加载器，孩子加载器
	 */
	private ClassLoader classloader = null;
	/**
	 * 包档案，插件档案
	 */
	private BundleArchive archive = null;
	private PackageInfo pInfo;

	protected Resources resources;

	public CopyOfMyContext(Context mContext, PackageInfo pInfo,
			BundleArchive archive, ClassLoader classloader, Resources resources) {
		super(mContext);
		// The given Resources is kept only as the myResources' getDef. Its assets, metrics and
		// configuration build a myResources, so every lookup through this context gains the host fallback.
		this.resources = new myResources(resources, mContext,
				pInfo == null ? null : pInfo.packageName);
		this.mContext = mContext;
		this.classloader = classloader;
		this.archive = archive;
		this.pInfo = pInfo;
	}

	private Resources.Theme mTheme = null;

	/**
	 * The theme is built once and cached, and later calls return the same Theme until setTheme
	 * replaces it. It is seeded with a copy of the host theme, so plugin styles are layered over
	 * host attributes; with a plugin theme it is created from the plugin resources, where that
	 * style id resolves, else from the host context's resources.
	 */
	public Resources.Theme getTheme() {
		if (mTheme != null) {
			printLogCat.debug(getClass(), "加载插件主题");
			return mTheme;
		}
		// No plugin theme is declared here. If the host is itself a CopyOfMyContext, the parent
		// plugin's application theme is layered on top of the copied host theme instead.
		if (pInfo == null || pInfo.applicationInfo.theme == 0) {

			mTheme = mContext.getResources().newTheme();
			printLogCat.debug(getClass(), "加载插件主题22");
			mTheme.setTo(mContext.getTheme());
			if (mContext != null
					&& (mContext instanceof CopyOfMyContext)) {
				printLogCat.debug(getClass(), "加载插件主题33");
				CopyOfMyContext m = (CopyOfMyContext) mContext;
				if (m.pInfo != null)
					mTheme.applyStyle(m.pInfo.applicationInfo.theme, true);
			} else {
				mTheme.applyStyle(0, true);
			}

		} else {
			mTheme = resources.newTheme();
			printLogCat.debug(getClass(), "加载插件主题1");
			mTheme.setTo(mContext.getTheme());
			// force is true, so attributes in the plugin theme override the values copied from the
			// host theme.
			mTheme.applyStyle(pInfo.applicationInfo.theme, true);

		}
		printLogCat.debug(getClass(), "加载系统主题");
		return mTheme;
	}

	/**
	 * getTheme runs before mTheme is replaced, so the new theme starts from the current one and
	 * builds it first if needed. Repeated calls stack styles rather than resetting them. This theme
	 * is always created from the plugin resources.
	 */
	public void setTheme(int resid) {
		printLogCat.debug(getClass(), "设置插件主题");
		Resources.Theme mTheme1 = resources.newTheme();
		mTheme1.setTo(getTheme());
		mTheme1.applyStyle(resid, true);
		mTheme = mTheme1;
	}

	/**
	 * This always returns the myResources built in the constructor, never the host context's own
	 * resources.
	 */
	public Resources getResources() {
		return resources;
	}

	/**
	 * Assets come from the plugin resources, so asset paths resolve inside the plugin rather than
	 * the host.
	 */
	public AssetManager getAssets() {
		return resources.getAssets();
	}

	/**
	 * This returns the loader passed at construction rather than the host's, so class lookups
	 * through this context resolve against the plugin.
	 */
	public ClassLoader getClassLoader() {
		return classloader;
	}

	private File mDatabasesDir;
	private File mPreferencesDir;
	private File mFilesDir;
	private File mCacheDir;
	private File mObbDir;
	private File mExternalFilesDir;
	private File mExternalCacheDir;

}
