/*
 * Gives a plugin bundle a Context whose calls are served from that bundle's BundleInfo instead of
 * the wrapped host Context, while bundle 0, taken from Oscar as the system bundle, mostly keeps
 * the wrapped behaviour. Resources, assets, class loader, theme, application info and package name
 * are read from BundleInfo. Service intents are retargeted to the host package or wrapped for
 * zenlaviaService, and shortcut broadcasts are pointed at Oscar's proxy activity. The notification
 * manager's service field is swapped for a MyINotificationManager. Most rerouting is switched by
 * AuthSetting values compared with 9, and every override reads fields that only the constructor
 * sets.
 */
package org.bramevo.zenlavia.ContextImp;

import android.annotation.SuppressLint;
import android.app.INotificationManager;
import android.app.NotificationManager;
import android.app.chengeIntent;
import android.app.chengePackage;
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
import android.content.res.myResources;
import android.util.Log;
import android.view.LayoutInflater;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.zenlavia.Bundle.OSGIServiceAgent;
import org.zenlavia.Bundle.StartActivity;
import org.zenlavia.app.ProxyService;
import org.zenlavia.app.zenlaviaService;
import org.cymeza.androidPlugin.util.AuthSetting;
import org.cymeza.androidPlugin.util.PlugInfo;
import org.cymeza.util.Reflict.RefInvoke;
import org.cymeza.util.print.printStackTrace;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.bramevo.ContentProviderHandler.ContentResolverImp;
import org.bramevo.NotificationHandler.MyINotificationManager;
import org.bramevo.zenlavia.BundleImpl;
import org.bramevo.zenlavia.BundleInfo;
import org.bramevo.zenlavia.Oscar;
import org.bramevo.moduleloader.Smith;

/**
 * Wrapper handed to one bundle; which bundle it serves is fixed by the BundleInfo passed to the
 * constructor.
 */
public class MyContext extends ContextWrapper {
    public static final String TAG = "cMContext";
    public static printStackTrace logger  =new printStackTrace(TAG, Log.ERROR, false);;
    /**
     * Bundle 0 from Oscar; its manifest decides in startService, stopService and bindService
     * whether the host already declares the service.
     */
    private BundleImpl system_bundle = null;
    private chengePackage cpackage = null;
    /**
     * Set only in the constructor, when UseMyPackageManager is 9 and the bundle id is nonzero;
     * otherwise it stays null and getPackageManager falls back to the wrapped context.
     */
    private PackageManager pm = null;
    @SuppressWarnings("unused")
    private Context mContext;
    /**
     * Built from the wrapped context and this wrapper; passed to MyINotificationManager and
     * ContentResolverImp.
     */
    private MyBaseContext mSystemContext = null;
    /**
     * Built on the first getTheme call and reused afterwards.
     */
    private Resources.Theme mTheme = null;
    @SuppressWarnings("unused")
    private int mThemeResource = 0;
    @SuppressWarnings("unused")
    private boolean ToTheme = false;
    private BundleInfo info = null;
    private Oscar oscar = null;
    /**
     * Created on the first stopService that wraps an intent, then reused for later stops.
     */
    private OSGIServiceAgent<ProxyService> osgips=null;
    /**
     * True by default; when false, getResources can return the getDef resources.
     */
    private Boolean useZenlaviaResources=true;

    public Boolean getUseZenlaviaResources() {
        return useZenlaviaResources;
    }

    public void setUseZenlaviaResources(Boolean useZenlaviaResources) {
        this.useZenlaviaResources = useZenlaviaResources;
    }

	/**
	 * Only acts when ShortcutHandler is 9, the bundle id is nonzero and the action installs or
	 * uninstalls a launcher shortcut; any other broadcast is sent unchanged.
	 */
	@SuppressLint("NewApi")
	@Override
	public void sendBroadcast(Intent intent, String receiverPermission) {
		if(AuthSetting.ShortcutHandler.getShortcutHandler()==9){
			if (info != null && info.getBundleId() != 0) {
				if(intent.getAction() != null && (intent.getAction().equals(
						"com.android.launcher.action.INSTALL_SHORTCUT") || intent
						.getAction().equals(
								"com.android.launcher.action.UNINSTALL_SHORTCUT"))){
					// The launch intent stored inside the shortcut broadcast; it is changed in
					// place and then put back under the same key.
					Intent i = (Intent) intent.getExtras().getParcelable(
							"android.intent.extra.shortcut.INTENT");
					if (i != null) {
						// Keeps the bundle class the shortcut first pointed at, because the next
						// step overwrites the component.
						i.putExtra("zenlavia_shortcut_classname", i.getComponent()
								.getClassName());
						// The shortcut now opens Oscar's proxy activity in the host app context,
						// so the launcher targets a component the host package declares.
						i.setComponent(new ComponentName(oscar.getAppContext(),
								 oscar.getProxyActivity()));
					    intent.putExtra("android.intent.extra.shortcut.INTENT", i);
					} else
						System.err.println("Shortcut: is null");
				}
			}
		}
		super.sendBroadcast(intent, receiverPermission);
	}


	/**
	 * Same shortcut rewrite as the two-argument overload, then the plain broadcast.
	 */
	@SuppressLint("NewApi")
	@Override
	public void sendBroadcast(Intent intent) {
		if(AuthSetting.ShortcutHandler.getShortcutHandler()==9){
			if (info != null && info.getBundleId() != 0) {
				if(intent.getAction() != null && (intent.getAction().equals(
						"com.android.launcher.action.INSTALL_SHORTCUT") || intent
						.getAction().equals(
								"com.android.launcher.action.UNINSTALL_SHORTCUT"))){
					Intent i = (Intent) intent.getExtras().getParcelable(
							"android.intent.extra.shortcut.INTENT");
					if (i != null) {
						i.putExtra("zenlavia_shortcut_classname", i.getComponent()
								.getClassName());
						i.setComponent(new ComponentName(oscar.getAppContext(),
								 oscar.getProxyActivity()));
					    intent.putExtra("android.intent.extra.shortcut.INTENT", i);
					} else
						System.err.println("Shortcut: is null");
				}
			}
		}
		super.sendBroadcast(intent);
	}

	@SuppressLint("NewApi")
	@Override
    public Object getSystemService(String name) {
		// The notification branch needs both the service name "notification" and
		// NotificationHandler equal to 9; for bundle 0 the manager is returned untouched.
		if ("notification".equals("" + name)&& AuthSetting.NotificationHandler.getNotificationHandler()==9) {
			NotificationManager nm = (NotificationManager) super.getSystemService(name);
			if (info != null && info.getBundleId() != 0) {
				try {
					INotificationManager ss = null;
					// getService is looked up by reflection on the manager; if it is missing or
					// the invoke fails, ss stays null and the wrapper is still built with null.
					Method method = RefInvoke.getDeclaredMethod(nm, "getService");
					if (method != null) {
						method.setAccessible(true);
						try {
							ss =(INotificationManager) method.invoke(nm);
						} catch (IllegalArgumentException e) {
						} catch (IllegalAccessException e) {
						} catch (InvocationTargetException e) {
						}
					}
					// The field is process-wide: a wrapper put there before is replaced, not wrapped again.
					if (ss instanceof MyINotificationManager)
						ss = new Smith<INotificationManager>(ss, "im").get();
					// The new MyINotificationManager wraps the system context, this bundle's info
					// and the underlying service, and is written into the manager's sService
					// field.
					MyINotificationManager mim = new MyINotificationManager(
							mSystemContext, info,ss);
					Smith<INotificationManager> sService = new Smith<INotificationManager>(
							nm,"sService");
					sService.set(mim);
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (NoSuchFieldException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				}
			}
			// Returned even when a reflection step failed, so callers always get the manager from
			// the wrapped context.
			return nm;
		}else if (Context.LAYOUT_INFLATER_SERVICE.equals("" + name)) {
			LayoutInflater  inflater= (LayoutInflater)super.getSystemService(name);
			// The clone is bound to this wrapper, so views it inflates receive this bundle context
			// rather than the host one.
			inflater=inflater.cloneInContext(this);
			// Factory supplied by the bundle; setFactory throws if the inflater already has one,
			// so the call is guarded.
			LayoutInflater.Factory factory=info.getFactory();
			if(null!=factory){
				try{
					inflater.setFactory(factory);
				}catch(Exception e){
					e.fillInStackTrace();
				}
			}
			else{
				try{
					 // Resets the private mFactorySet flag by reflection before setFactory is
					 // called.
					 RefInvoke.setFieldOjbect(LayoutInflater.class.getName(), "mFactorySet",
		                    inflater, false);
					inflater.setFactory(factory);
				}catch(Exception e){
					e.printStackTrace();
				}
			}
			return inflater;
        }
		else if (Context.WINDOW_SERVICE.equals("" + name)) {
			
        }
		return super.getSystemService(name);
    } 

	@Override
	public Context getBaseContext() {
		// For plugin bundles the base context is the one BundleInfo holds, not the wrapped host
		// context; the constructor and startActivity's fallbacks depend on this.
		if(info!=null&&info.getBundleId()!=0){
			return (Context) info.getContextImpl();
		}
		return super.getBaseContext();
	}
	
	@Override
	public ContentResolver getContentResolver() {
		// A ContentResolverImp is returned only when ContentProviderHandler is 9 and the bundle id
		// is nonzero; it gets the system context, this wrapper and the bundle's BundleContext.
		if(AuthSetting.ContentProviderHandler.getContentProviderHandler()==9){
			if (info != null && info.getBundleId() != 0) {
				return new ContentResolverImp(mSystemContext, this,
						info.getContext());
			} else {
				return super.getContentResolver();
			}
		}
		return super.getContentResolver();
	}

	@SuppressLint("NewApi")
	@Override
	public PackageManager getPackageManager() {

		// Non-null only when the constructor stored the base context's manager.
		if (pm != null) {
			return pm;
		}
		return super.getPackageManager();
	}

	@SuppressLint("NewApi")
	@Override
	public ApplicationInfo getApplicationInfo() {
		// Falls back to the wrapped context when the bundle has no ApplicationInfo of its own.
		if ((info != null) && (info.getBundleId() != 0)&&info.ApplicationInfo()!=null) {
			return info.ApplicationInfo();
		}
		return super.getApplicationInfo();
	}

	@Override
	public Context getApplicationContext() {
		// The bundle's Application object is used when it exists; otherwise the host application
		// context is returned.
		if ((info != null) && (info.getBundleId() != 0)&&info.getmApplication()!=null) {
			return info.getmApplication();
		}
		return super.getApplicationContext();
	}

	@Override
	public boolean stopService(Intent service) {
		// SERVICE lookup in the system bundle's manifest. A non-empty result means the host
		// declares a matching service, and the intent goes to the system unchanged.
		ArrayList<String> classList = system_bundle.getInfo()
				.getAndroidManifest().findClassNameByIntent(service,
						PlugInfo.SERVICE);
		// services declared by the host manifest are handled by the system directly
		if (classList == null || classList.size() == 0) {

			// Only plugin bundles are rerouted; bundle 0 goes straight to the system.
			if ((info != null) && (info.getBundleId() != 0)) {
				try {
					// Explicit intent whose package equals getPackageName, which may be the bundle
					// or the host package depending on settings.
					if (((service.getComponent() != null)
							&& (service.getComponent().getPackageName()
									.equals(getPackageName())) && (info
							.getBundleId() != 0))){
						// With ServiceHandler not 9, only the package of the component changes to
						// the host app while the class name is kept.
						if(AuthSetting.ServiceHandler.getServiceHandler()!=9){
							service.setComponent(new ComponentName(oscar.getAppContext(),service.getComponent()
								.getClassName()));
						}else{
							ArrayList<String> classNameList = system_bundle.getInfo()
								.getAndroidManifest().findClassNameByIntent(service,
										PlugInfo.SERVICE);
							// Wrapping happens only when the service class is known to the service
							// registry reached through chengeIntent's getDs.
							if ((classNameList == null || classNameList.size() == 0)
									&&(chengeIntent.getInstance(null, null, null, null, null).getDs().getServiceByName(service.getComponent().getClassName())!=null)) {
								// Wrapper intent aimed at zenlaviaService in the host package. Its
								// extras carry the real service name, the bundle id as a string
								// and the caller's intent.
								Intent myintent = new Intent();
								myintent.putExtra("apkplugservicename", service.getComponent().getClassName());
								myintent.setComponent(new ComponentName(oscar.getAppContext(),
										zenlaviaService.class.getCanonicalName()));
								// Android compares categories but not extras when matching service
								// intents, so a time-based category keeps wrappers for different
								// services apart.
								myintent.addCategory(""+System.currentTimeMillis());
								if(info!=null){
									myintent.putExtra("apkplugservicebundleid",
											""+info.getBundleId());
									myintent.putExtra("apkplugservicebundleintent",
											service);
								}
								service=myintent;
								// The agent reaches ProxyService through the system bundle's
								// BundleContext.
								if(this.osgips==null)this.osgips = new OSGIServiceAgent<ProxyService>(oscar.getZenlaviaProxy().getSystemBundleContext(),ProxyService.class,OSGIServiceAgent.cache);
								// The stop is delivered to ProxyService.onStop and its result
								// returned; if no service is available the wrapper intent falls
								// through to super.stopService.
								if(this.osgips.getService()!=null)
								return this.osgips.getService().onStop(service);
							}
						}
						
					}

					else {
						// Implicit intent aimed at this package: the bundle manifest's services
						// are scanned in order for a filter match.
						if ((service.getComponent() == null)
								&& (getPackageName().equals(service.getPackage()))
								&& (info != null)) {
							List<ResolveInfo> services = info.getAndroidManifest()
									.getServices();
							for (int i = 0; i < services.size(); i++) {
								ResolveInfo Rservice = services.get(i);
								boolean flag = Rservice.filter != null;
								// Each test runs only when the intent carries that part and the
								// service has a filter. A service without a filter matches no
								// implicit intent.
								if ((flag) && (service.getAction() != null)
										&& (Rservice.filter != null)) {
									flag = Rservice.filter.matchAction(service.getAction());
								}
								if ((flag) && (service.getCategories() != null)
										&& (Rservice.filter != null)) {
									// matchCategories returns null when every intent category is
									// in the filter and otherwise an unmatched one, so any
									// non-null result fails the match.
									flag = Rservice.filter
											.matchCategories(service.getCategories()) != null ? false
											: true;
								}
								if ((flag) && (service.getData() != null)
										&& (Rservice.filter != null)) {
									// matchDataAuthority gives a negative code on failure, so only
									// results of zero or above count as a match.
									flag = Rservice.filter.matchDataAuthority(service
											.getData()) >= 0 ? true : false;
								}
										// The first match ends the loop.
										if (flag) {
											if(AuthSetting.ServiceHandler.getServiceHandler()==9){
												// The wrapper carries the class name declared in the
												// bundle manifest, not a name taken from the intent.
												String serviceName= Rservice.serviceInfo.name;
												if (chengeIntent.getInstance(null, null, null, null, null).getDs().getServiceByName(serviceName)!=null) {
													Intent myintent = new Intent();
													myintent.putExtra("apkplugservicename", serviceName);
													myintent.setComponent(new ComponentName(oscar.getAppContext(),
															zenlaviaService.class.getCanonicalName()));
													myintent.addCategory(""+System.currentTimeMillis());
													if(info!=null){
														myintent.putExtra("apkplugservicebundleid",
																""+info.getBundleId());
														myintent.putExtra("apkplugservicebundleintent",
																service);
													}
												service=myintent;
												if(this.osgips==null)this.osgips = new OSGIServiceAgent<ProxyService>(oscar.getZenlaviaProxy().getSystemBundleContext(),ProxyService.class,OSGIServiceAgent.cache);
												if(this.osgips.getService()!=null)
												return this.osgips.getService().onStop(service);
												}
											}
											// Stops the scan even when the match was not wrapped,
											// so later services are never tried.
											break;
										}
									}
						}
					}
				} catch (Exception e) {
					// Any exception is printed and whatever intent service holds at that point
					// goes to the system.
					e.printStackTrace();
				}
			}
		}
		return super.stopService(service);
	}

	/**
	 * Follows the same routing as stopService, but the resulting intent, wrapped or not, is always
	 * started through the wrapped context.
	 */
	@Override
	public ComponentName startService(Intent service) {
		// A non-empty result means the host manifest declares the service, and the intent is
		// started unchanged.
		ArrayList<String> classList = system_bundle.getInfo()
				.getAndroidManifest().findClassNameByIntent(service,
						PlugInfo.SERVICE);
		if (classList == null || classList.size() == 0) {
			if ((info != null) && (info.getBundleId() != 0)) {
				try {
					if (((service.getComponent() != null)
							&& (service.getComponent().getPackageName()
									.equals(getPackageName())) && (info
							.getBundleId() != 0))) {
						if(AuthSetting.ServiceHandler.getServiceHandler()==9){
							ArrayList<String> classNameList = system_bundle.getInfo()
									.getAndroidManifest().findClassNameByIntent(service,
											PlugInfo.SERVICE);
							if ((classNameList == null || classNameList.size() == 0)
									&&(chengeIntent.getInstance(null, null, null, null, null).getDs().getServiceByName(service.getComponent().getClassName())!=null)) {
								// Example: a bundle with id 5 starting a registered service class
								// yields an intent to zenlaviaService whose extras hold that class
								// name, the string "5" and the original intent.
								Intent myintent = new Intent();
								myintent.putExtra("apkplugservicename", service.getComponent().getClassName());
								myintent.setComponent(new ComponentName(oscar.getAppContext(),
										zenlaviaService.class.getCanonicalName()));
								myintent.addCategory(""+System.currentTimeMillis());
								if(info!=null){
									myintent.putExtra("apkplugservicebundleid",
											""+info.getBundleId());
									myintent.putExtra("apkplugservicebundleintent",
											service);
								}
							service=myintent;
							}
						}else{
							// With ServiceHandler not 9, the intent keeps its class but names the
							// host package.
							service.setComponent(new ComponentName(oscar.getAppContext(),
									service.getComponent().getClassName()));
						}
					}

					else {
						if ((service.getComponent() == null)
								&& (getPackageName().equals(service.getPackage()))
								&& (info != null)) {
							List<ResolveInfo> services = info.getAndroidManifest()
									.getServices();
							// Scans the bundle manifest in order; the first service whose filter
							// passes the action, category and data checks is used.
							for (int i = 0; i < services.size(); i++) {
								ResolveInfo Rservice = services.get(i);
								boolean flag = Rservice.filter != null;
								if ((flag) && (service.getAction() != null)
										&& (Rservice.filter != null)) {
									flag = Rservice.filter.matchAction(service.getAction());
								}
								if ((flag) && (service.getCategories() != null)
										&& (Rservice.filter != null)) {
									flag = Rservice.filter
											.matchCategories(service.getCategories()) != null ? false
											: true;
								}
								if ((flag) && (service.getData() != null)
										&& (Rservice.filter != null)) {
									flag = Rservice.filter.matchDataAuthority(service
											.getData()) >= 0 ? true : false;
								}
								if (flag) {
									if(AuthSetting.ServiceHandler.getServiceHandler()==9){
										String serviceName= Rservice.serviceInfo.name;
										if (chengeIntent.getInstance(null, null, null, null, null).getDs().getServiceByName(serviceName)!=null) {
											Intent myintent = new Intent();
											myintent.putExtra("apkplugservicename", serviceName);
											myintent.setComponent(new ComponentName(oscar.getAppContext(),
													zenlaviaService.class.getCanonicalName()));
											myintent.addCategory(""+System.currentTimeMillis());
											if(info!=null){
												myintent.putExtra("apkplugservicebundleid",
														""+info.getBundleId());
												myintent.putExtra("apkplugservicebundleintent",
														service);
											}
										service=myintent;
										}
									}
									// Only the first matching service is considered.
									break;
								}
							}
						}
					}
				} catch (Exception e) {
					// On any failure the intent as it stands is started anyway.
					e.printStackTrace();
				}
			}
		}

		// The system starts either the host-declared service, the retargeted component or
		// zenlaviaService carrying the wrapper extras.
		return super.startService(service);
	}

	/**
	 * Same routing as startService; the connection and flags reach super.bindService unchanged,
	 * only the intent may be replaced.
	 */
	@Override
	public boolean bindService(Intent service, ServiceConnection conn, int flags) {
		ArrayList<String> classList = system_bundle.getInfo()
				.getAndroidManifest().findClassNameByIntent(service,
						PlugInfo.SERVICE);
		if (classList == null || classList.size() == 0) {
			if ((info != null) && (info.getBundleId() != 0)) {
				try {
					if (((service.getComponent() != null)
							&& (service.getComponent().getPackageName()
									.equals(getPackageName())) && (info
							.getBundleId() != 0))) {
						if(AuthSetting.ServiceHandler.getServiceHandler()==9){
							ArrayList<String> classNameList = system_bundle.getInfo()
									.getAndroidManifest().findClassNameByIntent(service,
											PlugInfo.SERVICE);
									if ((classNameList == null || classNameList.size() == 0)
											&&(chengeIntent.getInstance(null, null, null, null, null).getDs().getServiceByName(service.getComponent().getClassName())!=null)) {
										// Wrapper for zenlaviaService, built exactly as in
										// startService.
										Intent myintent = new Intent();
										myintent.putExtra("apkplugservicename", service.getComponent().getClassName());
										myintent.setComponent(new ComponentName(oscar.getAppContext(),
												zenlaviaService.class.getCanonicalName()));
										myintent.addCategory(""+System.currentTimeMillis());
										if(info!=null){
											myintent.putExtra("apkplugservicebundleid",
													""+info.getBundleId());
											myintent.putExtra("apkplugservicebundleintent",
													service);
										}
									service=myintent;
									}
						}else{
							// Keeps the class name but binds against the host package.
							service.setComponent(new ComponentName(oscar.getAppContext(),
									service.getComponent().getClassName()));
						}
					}

					else {
						if ((service.getComponent() == null)
								&& (getPackageName().equals(service.getPackage()))
								&& (info != null)) {
							List<ResolveInfo> services = info.getAndroidManifest()
									.getServices();
							// Matches the implicit intent against each service filter in the
							// bundle manifest.
							for (int i = 0; i < services.size(); i++) {
								ResolveInfo Rservice = services.get(i);
								boolean flag = Rservice.filter != null;
								if ((flag) && (service.getAction() != null)
										&& (Rservice.filter != null)) {
									flag = Rservice.filter.matchAction(service.getAction());
								}
								if ((flag) && (service.getCategories() != null)
										&& (Rservice.filter != null)) {
									flag = Rservice.filter
											.matchCategories(service.getCategories()) != null ? false
											: true;
								}
								if ((flag) && (service.getData() != null)
										&& (Rservice.filter != null)) {
									flag = Rservice.filter.matchDataAuthority(service
											.getData()) >= 0 ? true : false;
								}
										if (flag) {
											if(AuthSetting.ServiceHandler.getServiceHandler()==9){
												String serviceName= Rservice.serviceInfo.name;
														if (chengeIntent.getInstance(null, null, null, null, null).getDs().getServiceByName(serviceName)!=null) {
															Intent myintent = new Intent();
															myintent.putExtra("apkplugservicename", serviceName);
															myintent.setComponent(new ComponentName(oscar.getAppContext(),
																	zenlaviaService.class.getCanonicalName()));
															myintent.addCategory(""+System.currentTimeMillis());
															if(info!=null){
																myintent.putExtra("apkplugservicebundleid",
																		""+info.getBundleId());
																myintent.putExtra("apkplugservicebundleintent",
																		service);
															}
												service=myintent;
											}
										}
											// The loop ends at the first matching service.
											break;
									}
						}
					}
				}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		// Binds whatever intent service holds after the rewrites above.
		return super.bindService(service, conn, flags);

	}

	@SuppressLint("NewApi")
	@Override
	public void startActivity(Intent intent) {

		// When a chengeIntent instance exists it rewrites the intent in place before the wrapped
		// context starts it; NEW_TASK is added so a non-activity context can start an activity.
		if (chengeIntent.getInstance(null, null, null, null, null) != null) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			chengeIntent.getInstance(null, null, null, null, null).chengeIntent(
					this, intent, -1);
			super.startActivity(intent);
		} else {
			if (info != null) {
				BundleContext mcontext = info.getContext();
				// Without chengeIntent, a StartActivity service registered in the bundle's
				// BundleContext is asked to start the activity.
				ServiceReference reference = mcontext
						.getServiceReference(StartActivity.class.getName());
				if (null != reference) {
					StartActivity service = (StartActivity) mcontext
							.getService(reference);
					if (service != null) {
						service.StartActivity(mcontext, intent);
					} else {
						this.getBaseContext().startActivity(intent);
					}
					// Releases the service reference taken above once the start call returns.
					mcontext.ungetService(reference);
				} else {
					// With no StartActivity service, the base context starts the activity; for
					// plugin bundles that is the context held by BundleInfo.
					this.getBaseContext().startActivity(intent);
				}
			} else {
				this.getBaseContext().startActivity(intent);
			}
		}
	}

	/**
	 * info must be non-null here since its bundle id is read; it is assigned before getBaseContext
	 * is called, because that override reads info.
	 */
	public MyContext(Oscar oscar, Context mContext, BundleInfo info) {
		super(mContext);
		this.mContext = mContext;
		// Bundle 0 is cast to BundleImpl so its manifest can be queried by the service methods.
		system_bundle = (BundleImpl) oscar.getBundle(0L);
		mSystemContext = new MyBaseContext(mContext, this);
		this.info = info;
		this.oscar = oscar;
		if ((AuthSetting.UseMyPackageManager.getUseMyPackageManager()==9)
				&& (info.getBundleId() != 0)) {
			// Taken from the bundle's context through the getBaseContext override, not from the
			// wrapped host context.
			pm = this.getBaseContext().getPackageManager();
		}
		this.cpackage = new chengePackage();
	}

	public Context getmContext() {
		return this.mContext;
	}

	@Override
	public Resources getResources() {
		// Without bundle info the wrapped host resources are used.
		if (info == null){
			System.err.println("no find Resources");
			return super.getResources();
	}
		// With useZenlaviaResources off and bundle resources of type myResources, the resources
		// from getDef are returned instead of the bundle's own.
		if(!useZenlaviaResources&&myResources.class.isAssignableFrom((info.getResources().getClass()))){
			// Applies only when the bundle resources are a myResources; otherwise the bundle
			// resources are returned even with useZenlaviaResources off.
			return ((myResources)(info.getResources())).getDef();
		}else
		return this.info.getResources();
	}

	@Override
	public String getPackageName() {
		if (info != null) {
			// A bundle header Use-Bundle-PackageName equal to "true" selects the bundle's own
			// package name before any setting is checked.
			Object usepackage = info.getCurrentHeader().get(
					"Use-Bundle-PackageName");
			if (usepackage != null) {
				String name = (String) usepackage;
				if (name.equals("true")) {
					return info.getPackageInfo().packageName;
				}
			}
		}
		// Otherwise DefaultBundlePackageName 9 also gives the bundle package; any other value
		// gives the host app package, which the service methods then compare against.
		if(AuthSetting.DefaultBundlePackageName.getDefaultBundlePackageName()==9){
		return info.getPackageInfo().packageName;
		}else {
			return oscar.getAppContext().getPackageName();
		}
	}

	@SuppressLint("NewApi")
	@Override
	public Resources.Theme getTheme() {
		// Built once: it starts from a new theme on the bundle resources, copies the system
		// application's theme, then applies a style on top.
		if (mTheme == null) {
			mTheme = info.getResources().newTheme();
			
			Resources.Theme theme = oscar.getSystemApplication().getTheme();
			if (theme != null) {
				mTheme.setTo(theme);
			}
					// getApplicationInfo may return the bundle's info, so its theme wins; with
					// theme 0, Theme_Translucent is applied instead, and force true overrides
					// attributes copied above.
					if (getApplicationInfo().theme != 0) {
						mTheme.applyStyle(getApplicationInfo().theme, true);
					} else {
							mTheme.applyStyle(android.R.style.Theme_Translucent, true);
					}
		}
		return mTheme;
	}

	@Override
	public AssetManager getAssets() {
		// Assets come from the same bundle resources as getResources, whatever
		// useZenlaviaResources is set to.
		return info.getResources().getAssets();
	}
	
	@Override
	public ClassLoader getClassLoader(){
		// Plugin bundles load classes through their current module; bundle 0 uses the wrapped
		// context's loader.
		if(info.getBundleId()!=0){
		return info.getCurrentModule().getClassLoader();
		}else return super.getClassLoader();
	}
}
