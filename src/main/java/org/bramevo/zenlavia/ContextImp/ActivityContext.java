/*
 * ActivityContext wraps the base context of an activity run by the plugin framework and answers
 * resources, class loading, package data, content access, system services and service calls for
 * the bundle that owns the activity. The constructor finds that bundle from the activity's class
 * loader and keeps it in mmbundle, falling back to bundle 0, which it also holds as system_bundle.
 * Most overrides first test mmbundle and its bundle id, and use ContextWrapper behavior for a null
 * bundle or bundle 0. Several rewrites run only when an AuthSetting value equals 9: shortcut
 * broadcasts, the notification service, the content resolver, the package manager and service
 * routing. startService, bindService and stopService pass intents that the system bundle's
 * manifest declares, and otherwise may rewrite plugin service intents to target zenlaviaService in
 * the host.
 */
package org.bramevo.zenlavia.ContextImp;

import android.app.Activity;
import android.app.INotificationManager;
import android.app.NotificationManager;
import android.app.chengeIntent;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.util.Log;
import android.view.LayoutInflater;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.zenlavia.Bundle.OSGIServiceAgent;
import org.zenlavia.app.ProxyService;
import org.zenlavia.app.zenlaviaService;
import org.cymeza.androidPlugin.util.AuthSetting;
import org.cymeza.androidPlugin.util.PlugInfo;
import org.cymeza.util.Reflict.RefInvoke;
import org.cymeza.util.print.printStackTrace;
import org.bramevo.ContentProviderHandler.ContentResolverImp;
import org.bramevo.NotificationHandler.MyINotificationManager;
import org.bramevo.ServiceHandler.DefualtService;
import org.bramevo.zenlavia.BundleImpl;
import org.bramevo.zenlavia.BundleInfo;
import org.bramevo.zenlavia.Oscar;
import org.bramevo.zenlavia.osgi.ThemeAuthManager;
import org.bramevo.moduleloader.ModuleClassLoader;
import org.bramevo.moduleloader.MyPluginClassLoader;
import org.bramevo.moduleloader.PlugPathClassLoader;
import org.bramevo.moduleloader.Smith;

public class ActivityContext extends ContextWrapper
{
	public final static String TAG = "cmContext";

	/**
	 * Shared logger for the reflection failures met while reading the notification service in
	 * getSystemService.
	 */
	public static printStackTrace logger = new printStackTrace(TAG, Log.ERROR,  false);

	/**
	 * For a bundle other than 0, install and uninstall shortcut broadcasts get their nested launch
	 * intent retargeted before the normal send; any other intent, or the same intent under another
	 * ShortcutHandler setting, is sent as given.
	 */
	@Override
	public void sendBroadcast(Intent intent,
			String receiverPermission)
	{
		// Plugin shortcuts are redirected through the host's proxy activity
		if(AuthSetting.ShortcutHandler.getShortcutHandler() == 9)
		{
			if(mmbundle!=null && mmbundle.getBundleId() != 0)
			{
				if (intent.getAction() != null
						&& ((intent.getAction().equals("com.android.launcher.action.INSTALL_SHORTCUT"))
								||intent.getAction().equals("com.android.launcher.action.UNINSTALL_SHORTCUT")))
				{
					// The nested launch intent is read from the standard shortcut extra, so the
					// broadcast is expected to carry extras.
					Intent i = (Intent) intent.getExtras().getParcelable("android.intent.extra.shortcut.INTENT");
					if(i!=null)
					{
						// The class name is saved before the next line replaces the component,
						// because afterwards only the proxy activity's name is left on the intent.
						i.putExtra("zenlavia_shortcut_classname", i.getComponent().getClassName());
						i.setComponent(new ComponentName(oscar.getAppContext(), oscar.getProxyActivity()));
						// The rewritten launch intent is stored again under the same key so the
						// broadcast that is sent carries the proxy component.
						intent.putExtra("android.intent.extra.shortcut.INTENT", i);
					}
					else
					{
						System.err.println("Shortcut: is null");
					}
				}
			}
		}
		super.sendBroadcast(intent, receiverPermission);

	}

	/**
	 * Same shortcut rewrite as the overload that takes a permission, then a send with no
	 * permission.
	 */
	@Override
	public void sendBroadcast(Intent intent)
	{
		// Plugin shortcuts are redirected through the host's proxy activity
		if(AuthSetting.ShortcutHandler.getShortcutHandler() == 9)
		{
			if(mmbundle!=null && mmbundle.getBundleId() != 0)
			{
				if (intent.getAction() != null
						&& ((intent.getAction().equals("com.android.launcher.action.INSTALL_SHORTCUT"))
								||intent.getAction().equals("com.android.launcher.action.UNINSTALL_SHORTCUT")))
				{
					Intent i = (Intent) intent.getExtras().getParcelable("android.intent.extra.shortcut.INTENT");
					if(i!=null)
					{
						i.putExtra("zenlavia_shortcut_classname", i.getComponent().getClassName());
						i.setComponent(new ComponentName(oscar.getAppContext(), oscar.getProxyActivity()));
						intent.putExtra("android.intent.extra.shortcut.INTENT", i);
					}
					else
					{
						System.err.println("Shortcut: is null");
					}
				}
			}
		}
		super.sendBroadcast(intent);
	}

	/**
	 * Notification requests, with the NotificationHandler setting at 9 and a bundle other than 0,
	 * return the usual manager after its static sService field has been pointed at a
	 * MyINotificationManager built for this bundle. Layout inflater requests get an inflater
	 * cloned onto this wrapper with the bundle's factory. Window and every other service go
	 * straight to the base.
	 */
	@Override
	public Object getSystemService(String name)
	{
		if (Context.NOTIFICATION_SERVICE.equals("" + name)
			&&	AuthSetting.NotificationHandler.getNotificationHandler() == 9)
		{
			NotificationManager notificationmanager = (NotificationManager) super.getSystemService(name);
			if(mmbundle!=null && mmbundle.getBundleId() != 0)
			{
				try
				{
					//获取NotificationManager的Service
					Method getService = RefInvoke.getDeclaredMethod(notificationmanager, "getService");
					// s stays null when getService cannot be found or invoked; the wrapper below
					// is then built around null.
					INotificationManager s = null;
					if(getService!=null)
					{
						getService.setAccessible(true);
						try
						{
							s = (INotificationManager) getService.invoke(notificationmanager);
						}
						catch (IllegalArgumentException e)
						{
							logger.logger(Log.VERBOSE, e,notificationmanager.getClass());
						}
						catch (IllegalAccessException e)
						{
							logger.logger(Log.VERBOSE, e,notificationmanager.getClass());
						}
						catch (InvocationTargetException e)
						{
							logger.logger(Log.VERBOSE, e,notificationmanager.getClass());
						}
					}
					// The field is process-wide: a wrapper put there before is replaced, not wrapped again.
					if (s instanceof MyINotificationManager)
					{
						// Reads the im field of the earlier wrapper, so the new wrapper holds the
						// inner manager and not a chain of wrappers.
						s = new Smith<INotificationManager>(s, "im").get();
					}
					// mSystemContext is passed so the wrapper sees the base context with this
					// bundle's resources.
					MyINotificationManager myNotificationManager = new MyINotificationManager(mSystemContext, mmbundle.getInfo(), s);

					// Replace the static sService of NotificationManager with the bundle-aware wrapper
					Smith<INotificationManager> serviceSmith = new Smith<INotificationManager>(notificationmanager, "sService");
					serviceSmith.set(myNotificationManager);
				}
				catch (IllegalArgumentException e)
				{
					e.printStackTrace();
				}
				catch (NoSuchFieldException e)
				{
					e.printStackTrace();
				}
				catch (IllegalAccessException e)
				{
					e.printStackTrace();
				}
			}

			// The same manager object is returned; since sService is static, its calls, and those
			// of other NotificationManager instances in the process, now go through the wrapper.
			return notificationmanager;
		}
		else if(Context.LAYOUT_INFLATER_SERVICE.equals("" + name))
		{

			LayoutInflater inflaterObj = (LayoutInflater) super.getSystemService(name);

			// Cloning onto this wrapper makes inflation use this context's resources and class
			// loader, which for a plugin bundle are the bundle's own.
			inflaterObj = inflaterObj.cloneInContext(this);

			// This branch runs for bundle 0 too and reads mmbundle with no null check, so it needs
			// the constructor to have found a bundle.
			LayoutInflater.Factory mFactory2 = mmbundle.getInfo().getFactory();

			if (null == mFactory2)
			{
				try
				{
					inflaterObj.setFactory(mFactory2);
				}
				catch (Exception e)
				{
					e.fillInStackTrace();
				}
			}

			else
			{
				try
				{
					// LayoutInflater.setFactory throws IllegalStateException once mFactorySet is
					// true, so the flag is cleared by reflection before the bundle's factory is
					// installed.
					RefInvoke.setFieldOjbect(LayoutInflater.class.getName(), "mFactorySet", inflaterObj, false);
					inflaterObj.setFactory(mFactory2);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}

			}
			return inflaterObj;
		}
		else if(Context.WINDOW_SERVICE.equals("" + name))
		{
			return super.getSystemService(name);
		}
		else
		{
			return super.getSystemService(name);
		}
	}

	/**
	 * For a plugin bundle this returns the bundle's own context implementation instead of the
	 * wrapped base; the constructor takes its package manager from this result.
	 */
	@Override
	public Context getBaseContext()
	{
		// mmbundle is dereferenced with no null check, so this needs a bundle to have been found.
		if(mmbundle.getInfo() != null && mmbundle.getInfo().getBundleId() != 0)
		{
			return (Context) mmbundle.getInfo().getContextImpl();
		}
		return super.getBaseContext();
	}

	@Override
	public Resources getResources()
	{
		// Any bundle, bundle 0 included, supplies its own Resources; only a null mmbundle falls
		// back to the base. getAssets, getTheme and MyBaseContext all read resources through this
		// method.
		if(mmbundle == null)
		{
			System.err.println("no find Resources");
		}
		else
		{
			return mmbundle.getInfo().getResources();
		}
		return super.getResources();
	}

	@Override
	public AssetManager getAssets()
	{
		// Assets come from the same Resources as getResources, so a plugin's assets are looked up
		// in its bundle.
		return getResources().getAssets();
	}

	@Override
	public ContentResolver getContentResolver()
	{

		// With the ContentProviderHandler setting at 9 and a plugin bundle, each call builds a new
		// ContentResolverImp from the base context, this wrapper and the bundle's context.
		if( AuthSetting.ContentProviderHandler.getContentProviderHandler() == 9)
		{
			if(mmbundle!=null &&  mmbundle.getBundleId() != 0)
			{
				return new ContentResolverImp(mSystemContext, this, mmbundle.getInfo().getContext());
			}
			return super.getContentResolver();
		}
		else
		{
			return super.getContentResolver();
		}
	}

	@Override
	public ClassLoader getClassLoader()
	{
		// A plugin bundle loads classes through its current module; otherwise the loader that
		// defined the activity class is used.
		if(mmbundle!=null && mmbundle.getBundleId()!=0)
		{
			return mmbundle.getInfo().getCurrentModule().getClassLoader();
		}
		else
		{

			return  activity.getClass().getClassLoader();
		}
	}

	@Override
	public PackageManager getPackageManager()
	{
		// pm is set only in the constructor, so a null value means the default manager is used.
		if(pm!=null)
		{
			return pm;
		}
		else
		{
			return super.getPackageManager();
		}

	}

	@Override
	public ApplicationInfo getApplicationInfo()
	{
		// The bundle's ApplicationInfo is returned only when it exists; a plugin bundle without
		// one falls back to the base.
		if(mmbundle!=null && mmbundle.getBundleId() != 0 && mmbundle.getInfo().ApplicationInfo()!=null)
		{
			return mmbundle.getInfo().ApplicationInfo();
		}
		else
		{
			return super.getApplicationInfo();
		}

	}

	@Override
	public Context getApplicationContext()
	{
		// A plugin bundle's own application object is returned when it has been created; otherwise
		// the base application context.
		if(mmbundle.getInfo() != null && mmbundle.getInfo().getBundleId() != 0 && mmbundle.getInfo().getmApplication()!=null)
		{
			return mmbundle.getInfo().getmApplication();
		}
		return super.getApplicationContext();
	}

	/**
	 * Three checks in order: a Use-Bundle-PackageName header equal to "true" gives the bundle
	 * package, then a DefaultBundlePackageName setting of 9 gives it too, else the host app's
	 * package is returned. With no header and the setting at 5, the host package comes back. The
	 * service methods compare intent packages against this value.
	 */
	@Override
	public String getPackageName()
	{
		if(mmbundle!=null)
		{
			Object usepackage = mmbundle.getHeaders().get("Use-Bundle-PackageName");
			if(usepackage!=null)
			{
				String name = (String) usepackage;
				if(name.equals("true"))
				{
					return mmbundle.getPackageInfo().packageName;
				}
			}
		}
		if(AuthSetting.DefaultBundlePackageName.getDefaultBundlePackageName() == 9 && mmbundle!=null)
		{
			return mmbundle.getPackageInfo().packageName;
		}
		return oscar.getAppContext().getPackageName();
	}

	/**
	 * Bundle owning the wrapped activity, chosen once in the constructor and never reassigned in
	 * this class.
	 */
	private BundleImpl mmbundle = null;

	/**
	 * Bundle 0, whose manifest decides which service intents the service methods pass through
	 * unchanged.
	 */
	private BundleImpl system_bundle = null;

	private Context mApplication = null;

	private PlugPathClassLoader systemclassloader = null;

	private Oscar oscar = null;

	/**
	 * Order matters: mSystemContext is built from this object, activity is stored before its class
	 * loader is examined, and pm is fetched last because getBaseContext reads mmbundle.
	 */
	public ActivityContext(Oscar oscar, DefualtService ds, Object activity, Context base)
	{
		super(base);
		this.oscar = oscar;
		system_bundle=(BundleImpl) oscar.getBundle(0);
		this.ds = ds;

		// MyBaseContext forwards to the base but takes its resources from this wrapper, so from
		// the bundle.
		mSystemContext = new MyBaseContext(base, this);

		// activity is typed Object but is cast to Activity here, so passing anything else throws
		// ClassCastException.
		mApplication = ((Activity) activity).getApplicationContext();

		this.activity = activity;

		// Find the bundle that owns the activity through its class loader
		ClassLoader classLoader = activity.getClass().getClassLoader();
		if (classLoader instanceof ModuleClassLoader)
		{

			ModuleClassLoader moduleLoader = (ModuleClassLoader) classLoader;

			// The module id of the loader is mapped to a bundle id, and that bundle is looked up
			// in oscar.
			mmbundle = (BundleImpl) oscar.getBundle(BundleInfo.getBundleIdFromModuleId(moduleLoader.getM_module().getId()));
		}
		else if (classLoader instanceof MyPluginClassLoader)
		{
			MyPluginClassLoader pluginclassLoader = (MyPluginClassLoader) classLoader;
			// A plugin class loader is traced back to the module loader returned by getFather,
			// which identifies the bundle.
			ModuleClassLoader moduleLoader = pluginclassLoader.getFather();
			mmbundle = (BundleImpl) oscar.getBundle(BundleInfo.getBundleIdFromModuleId(moduleLoader.getM_module().getId()));
		}
		else
		{
			// Any other loader means the activity is loaded by the host, so it belongs to bundle
			// 0.
			mmbundle = (BundleImpl) oscar.getBundle(0);
		}

		if(AuthSetting.UseMyPackageManager.getUseMyPackageManager() == 9)
		{
			if(mmbundle.getBundleId()!=0)
			{
				// getBaseContext returns the bundle's context implementation at this point, so pm
				// is that context's package manager.
				pm = getBaseContext().getPackageManager();
			}
		}
	}

	/**
	 * Base context that reads resources from this wrapper; passed to MyINotificationManager and
	 * ContentResolverImp.
	 */
	private MyBaseContext mSystemContext = null;

	private File mFilesDir;

	private File mCacheDir;

	@Override
	public void unbindService(ServiceConnection conn)
	{
		super.unbindService(conn);

	}

	/**
	 * Services the system bundle's manifest declares bind as given. For a plugin bundle, an
	 * explicit intent naming this package or an implicit one matching a bundle service may be
	 * rewritten first; any exception is printed and the final bind still runs with the current
	 * intent.
	 */
	@Override
	public boolean bindService(Intent service, ServiceConnection conn, int flags)
	{
		ArrayList<String> classList = system_bundle.getInfo().getAndroidManifest().findClassNameByIntent(service, PlugInfo.SERVICE);
		// A null or empty list means the host manifest declares no matching service.
		if(classList!=null && classList.size()!=0)
		{
			return super.bindService(service, conn, flags);
		}
		else if(mmbundle!=null && mmbundle.getBundleId()!=0)
		{
			// Plugin services are routed through the host's zenlaviaService proxy
			try
			{
				// Explicit intents naming this context's package: without the handler setting,
				// only the package is swapped to the host's. With it, services known to ds are
				// wrapped in an zenlaviaService intent that carries the class name, the bundle id
				// as a string and the original intent.
				if (mmbundle.getBundleId() != 0 && service.getComponent() != null && service.getComponent().getPackageName().equals(getPackageName()))
				{
					if (AuthSetting.ServiceHandler.getServiceHandler() != 9)
					{
						service.setComponent(new ComponentName(oscar.getAppContext(), service.getComponent().getClassName()));
						return super.bindService(service, conn, flags);
					}
					else
					{
						ArrayList<String> classNameList = system_bundle.getInfo().getAndroidManifest().findClassNameByIntent(service, PlugInfo.SERVICE);
						if(classNameList!=null && classNameList.size()!=0)
						{
							return super.bindService(service, conn, flags);
						}

						// A class that ds does not know skips the rewrite and is bound with the
						// unchanged intent at the end of the method.
						if (ds.getServiceByName(service.getComponent().getClassName()) != null)
						{
							Intent intent = new Intent();
							intent.putExtra("apkplugservicename", service.getComponent().getClassName());
							intent.setComponent(new ComponentName(oscar.getAppContext(), zenlaviaService.class.getCanonicalName()));
							// A category unique to this call keeps two proxy intents for the same
							// plugin service from comparing equal under Intent.filterEquals.
							intent.addCategory("" + System.currentTimeMillis());
							if (mmbundle != null)
							{
								// The bundle id is sent as a string, so bundle 3 becomes "3".
								intent.putExtra("apkplugservicebundleid", "" + mmbundle.getBundleId());
								intent.putExtra("apkplugservicebundleintent", service);
							}

							service = intent;
							return super.bindService(service, conn, flags);
						}
					}
				}

				else if (service.getComponent() == null && (getPackageName().equals(service.getPackage())) && mmbundle != null)
				{
					List<ResolveInfo> services = mmbundle.getInfo().getAndroidManifest().getServices();

					ResolveInfo Rservice;
					// Each declared service of the bundle is tested in turn; the first whose
					// filter passes the action, category and data checks ends the loop.
					for (int i = 0; i < services.size(); i++)
					{
						Rservice = services.get(i);
						// A service with no intent filter never matches an implicit intent.
						boolean flag = Rservice.filter != null;
						if (flag && service.getAction() != null && Rservice.filter != null)
						{
							flag = Rservice.filter.matchAction(service.getAction());
						}
						if (flag && service.getCategories() != null && Rservice.filter != null)
						{
							// matchCategories returns null only when every category of the intent
							// is in the filter.
							flag = Rservice.filter.matchCategories(service.getCategories()) == null ? true : false;
						}
						if (flag && service.getData() != null && Rservice.filter != null)
						{
							// A negative result from matchDataAuthority means no authority match,
							// so the filter is rejected.
							flag = Rservice.filter.matchDataAuthority(service.getData()) >= 0 ? true : false;
						}
						if (flag && AuthSetting.ServiceHandler.getServiceHandler() == 9)
						{
							String name = Rservice.serviceInfo.name;
							chengeIntent chengeintent = chengeIntent.getInstance(null,null,null,null,null);
							// This local ds comes from the chengeIntent singleton and hides the
							// field of the same name.
							DefualtService ds = chengeintent.getDs();
							if (ds.getServiceByName(name) != null)
							{
								Intent intent = new Intent();
								intent.putExtra("apkplugservicename", name);
								intent.setComponent(new ComponentName(oscar.getAppContext(), zenlaviaService.class.getCanonicalName()));
								intent.addCategory("" + System.currentTimeMillis());
								if (mmbundle != null)
								{
									intent.putExtra("apkplugservicebundleid", "" + mmbundle.getBundleId());
									intent.putExtra("apkplugservicebundleintent", service);
								}

								service = intent;
							}
							// The loop stops at the first matching filter, whether or not ds knew
							// the service.
							break;
						}
					}
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}

		// Reached with the original intent or the proxy intent built above.
		return super.bindService(service, conn, flags);
	}

	private DefualtService ds = null;

	private OSGIServiceAgent<ProxyService> osgips = null;

	/**
	 * Routes like bindService: host-declared services start as given, plugin service intents may
	 * be rewritten to target zenlaviaService, and errors fall through to a plain start.
	 */
	@Override
	public ComponentName startService(Intent service)
	{
		ArrayList<String> classList = system_bundle.getInfo().getAndroidManifest().findClassNameByIntent(service, PlugInfo.SERVICE);
		if(classList!=null && classList.size()!=0)
		{
			return super.startService(service);
		}
		else if(mmbundle!=null && mmbundle.getBundleId()!=0)
		{
			// Plugin services are routed through the host's zenlaviaService proxy
			try
			{
				if (mmbundle.getBundleId() != 0 && service.getComponent() != null && service.getComponent().getPackageName().equals(getPackageName()))
				{
					if (AuthSetting.ServiceHandler.getServiceHandler() != 9)
					{
						service.setComponent(new ComponentName(oscar.getAppContext(), service.getComponent().getClassName()));
						return super.startService(service);
					}
					else
					{
						ArrayList<String> classNameList = system_bundle.getInfo().getAndroidManifest().findClassNameByIntent(service, PlugInfo.SERVICE);
						if(classNameList!=null && classNameList.size()!=0)
						{
							return super.startService(service);
						}

						if (ds.getServiceByName(service.getComponent().getClassName()) != null)
						{
							Intent intent = new Intent();
							intent.putExtra("apkplugservicename", service.getComponent().getClassName());
							intent.setComponent(new ComponentName(oscar.getAppContext(), zenlaviaService.class.getCanonicalName()));
							intent.addCategory("" + System.currentTimeMillis());
							if (mmbundle != null)
							{
								intent.putExtra("apkplugservicebundleid", "" + mmbundle.getBundleId());
								intent.putExtra("apkplugservicebundleintent", service);
							}
							service = intent;
							return super.startService(service);
						}
					}
				}

				else if (service.getComponent() == null && (getPackageName().equals(service.getPackage())) && mmbundle != null)
				{
					List<ResolveInfo> services = mmbundle.getInfo().getAndroidManifest().getServices();

					ResolveInfo Rservice;
					for (int i = 0; i < services.size(); i++)
					{
						Rservice = services.get(i);
						boolean flag = Rservice.filter != null;
						if (flag && service.getAction() != null && Rservice.filter != null)
						{
							flag = Rservice.filter.matchAction(service.getAction());
						}
						if (flag && service.getCategories() != null && Rservice.filter != null)
						{
							flag = Rservice.filter.matchCategories(service.getCategories()) == null ? true : false;
						}
						if (flag && service.getData() != null && Rservice.filter != null)
						{
							flag = Rservice.filter.matchDataAuthority(service.getData()) >= 0 ? true : false;
						}
						if (flag && AuthSetting.ServiceHandler.getServiceHandler() == 9)
						{
							String name = Rservice.serviceInfo.name;
							chengeIntent chengeintent = chengeIntent.getInstance(null,null,null,null,null);
							DefualtService ds = chengeintent.getDs();
							if (ds.getServiceByName(name) != null)
							{
								Intent intent = new Intent();
								intent.putExtra("apkplugservicename", name);
								intent.setComponent(new ComponentName(oscar.getAppContext(), zenlaviaService.class.getCanonicalName()));
								intent.addCategory("" + System.currentTimeMillis());
								if (mmbundle != null)
								{
									intent.putExtra("apkplugservicebundleid", "" + mmbundle.getBundleId());
									intent.putExtra("apkplugservicebundleintent", service);
								}

								service = intent;
							}
							break;
						}
					}
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}

		return super.startService(service);

	}

	/**
	 * Routes like startService, with two differences: an action naming a host class is first made
	 * explicit, and a rewritten proxy intent is handed to ProxyService.onStop when that service is
	 * available instead of stopping through the system.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public boolean stopService(Intent service)
	{
		ArrayList<String> classList = system_bundle.getInfo().getAndroidManifest().findClassNameByIntent(service, PlugInfo.SERVICE);
		if(classList!=null && classList.size()!=0)
		{
			return super.stopService(service);
		}
		else if(mmbundle!=null && mmbundle.getBundleId()!=0)
		{
			try
			{
				// An action naming a class of the host package is turned into an explicit component
				if(service.getPackage() != null && ((service.getPackage()).equals(oscar.getAppContext().getPackageName()))
						&&	service.getAction() != null && service.getComponent() == null)
				{
					// The action string is used as the class name, so stopping with action X in
					// the host package stops the host component named X.
					service.setComponent(new ComponentName(oscar.getAppContext(), service.getAction()));
					service.setAction(null);
				}
				if (mmbundle.getBundleId() != 0 && service.getComponent() != null && service.getComponent().getPackageName().equals(getPackageName()))
				{
					if (AuthSetting.ServiceHandler.getServiceHandler() != 9)
					{
						// Without the ServiceHandler setting at 9, only the package is swapped and
						// the stop happens at the end of the method.
						service.setComponent(new ComponentName(oscar.getAppContext(), service.getComponent().getClassName()));
					}
					else
					{
						ArrayList<String> classNameList = system_bundle.getInfo().getAndroidManifest().findClassNameByIntent(service, PlugInfo.SERVICE);
						if(classNameList!=null && classNameList.size()!=0)
						{
							return super.stopService(service);
						}
						if (ds.getServiceByName(service.getComponent().getClassName()) != null)
						{
							Intent intent = new Intent();
							intent.putExtra("apkplugservicename", service.getComponent().getClassName());
							intent.setComponent(new ComponentName(oscar.getAppContext(), zenlaviaService.class.getCanonicalName()));
							intent.addCategory("" + System.currentTimeMillis());
							if (mmbundle != null)
							{
								intent.putExtra("apkplugservicebundleid", "" + mmbundle.getBundleId());
								intent.putExtra("apkplugservicebundleintent", service);
							}
							service = intent;

							// The agent for ProxyService is created on first need and reused by
							// later stops.
							if (osgips == null)
							{
								osgips = new OSGIServiceAgent<ProxyService>(oscar.getZenlaviaProxy().getSystemBundleContext(), ProxyService.class, OSGIServiceAgent.cache);
							}
							try
							{
								if (osgips.getService() != null)
								{
									// The result of onStop is returned in place of a system stop;
									// if no ProxyService is found, the proxy intent goes to
									// super.stopService at the end.
									return osgips.getService().onStop(service);
								}
							}
							catch (Exception e)
							{
								e.printStackTrace();
							}
						}
					}
				}

				else if (service.getComponent() == null && (getPackageName().equals(service.getPackage())) && mmbundle != null)
				{
					List<ResolveInfo> services = mmbundle.getInfo().getAndroidManifest().getServices();
					ResolveInfo Rservice;
					for (int i = 0; i < services.size(); i++)
					{
						Rservice = services.get(i);
						boolean flag = Rservice.filter != null;
						if (flag && service.getAction() != null && Rservice.filter != null)
						{
							flag = Rservice.filter.matchAction(service.getAction());
						}
						if (flag && service.getCategories() != null && Rservice.filter != null)
						{
							flag = Rservice.filter.matchCategories(service.getCategories()) == null ? true : false;
						}
						if (flag && service.getData() != null && Rservice.filter != null)
						{
							flag = Rservice.filter.matchDataAuthority(service.getData()) >= 0 ? true : false;
						}
						if (flag && AuthSetting.ServiceHandler.getServiceHandler() == 9)
						{
							String name = Rservice.serviceInfo.name;
							chengeIntent chengeintent = chengeIntent.getInstance(null,null,null,null,null);
							DefualtService ds = chengeintent.getDs();
							if (ds.getServiceByName(name) != null)
							{
								Intent intent = new Intent();
								intent.putExtra("apkplugservicename", name);
								intent.setComponent(new ComponentName(oscar.getAppContext(), zenlaviaService.class.getCanonicalName()));
								intent.addCategory("" + System.currentTimeMillis());
								if (mmbundle != null)
								{
									intent.putExtra("apkplugservicebundleid", "" + mmbundle.getBundleId());
									intent.putExtra("apkplugservicebundleintent", service);
								}

								service = intent;
								if (osgips == null)
								{
									osgips = new OSGIServiceAgent<ProxyService>(oscar.getZenlaviaProxy().getSystemBundleContext(), ProxyService.class, OSGIServiceAgent.cache);
								}
								if (osgips.getService() != null)
								{
									return osgips.getService().onStop(service);
								}
							}
							break;
						}
					}
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}


		}

		return super.stopService(service);
	}

	private Object activity = null;

	/**
	 * Non-null only when UseMyPackageManager is 9 and the activity belongs to a plugin bundle.
	 */
	private PackageManager pm = null;

	public void setZenlavia_theme(String skin)
	{

		zenlavia_theme = skin;
	}

	private String zenlavia_theme = ThemeAuthManager.Main_Bundle_Activity;

	private int mThemeResource = 0;

	private Resources.Theme mTheme = null;

	/**
	 * The theme is built once, from this context's resources, copied from the host application's
	 * theme with the host's theme resource applied over it, then cached in mTheme for later calls.
	 */
	@Override
	public Resources.Theme getTheme()
	{
		if (mTheme == null)
		{
			mTheme = getResources().newTheme();
			Resources.Theme theme = oscar.getSystemApplication().getTheme();
			if (theme != null)
			{
				mTheme.setTo(theme);
			}
			mTheme.applyStyle(oscar.getSystemApplicationInfo().theme, true);
		}
		return mTheme;
	}

}
