/*
 * Redirects package-manager lookups for a loaded bundle to that bundle's own PackageInfo,
 * ApplicationInfo and component info. It does this by swapping a PackageManager's mPM field for a
 * dynamic proxy whose handler is this object. installProxy wires in that proxy and fills the
 * inherited sMethods map with a MethodDelegate per intercepted method name. It also swaps the
 * context's mPackageManager for a subclass that routes getPackageInfo and getApplicationInfo
 * through the same delegates. Each lookup delegate compares the requested package name with
 * mainPackageName, the bundle context's package name and a mode value read from AuthSetting, then
 * answers from the BundleInfo or defers to the base delegate.
 */
package org.bramevo.AndroidImp;

import android.app.ApplicationPackageManager;
import android.content.ComponentName;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ServiceInfo;
import android.util.Log;

import java.lang.reflect.Method;

import org.cymeza.androidPlugin.util.AuthSetting;
import org.cymeza.util.Reflict.NewRefInvoker;
import org.cymeza.util.print.printStackTrace;
import org.cymeza.util.proxy.MethodDelegate;
import org.cymeza.util.proxy.MethodProxy;
import org.cymeza.util.proxy.ProxyUtil;
import org.bramevo.zenlavia.BundleInfo;
import org.bramevo.zenlavia.Oscar;

/**
 * Handler given to ProxyUtil.createProxy; the delegates are inner classes, so each one reads info
 * and mainPackageName from the instance that created it.
 */
public class PackageManagerProxy extends MethodProxy {
	public final static String TAG = "PackageManager";

	/**
	 * Logger shared by all instances, tagged with TAG and set to Log.ERROR.
	 */
	public static printStackTrace logger = new printStackTrace(TAG, Log.ERROR,
			false);
	/**
	 * Source of every substituted answer; the lookup delegates dereference it, so it must be set
	 * before any intercepted call arrives.
	 */
	private BundleInfo info = null;
	private Oscar oscar = null;
	/**
	 * In mode 9 this name is never substituted, even when it equals the bundle's package; in any
	 * other mode it is the only name that is.
	 */
	private String mainPackageName;

	public PackageManagerProxy(Oscar oscar, String mainPackageName,
							   BundleInfo info) {
		super();
		this.info = info;
		this.oscar = oscar;
		this.mainPackageName = mainPackageName;
	}

	/**
	 * Reads mPM and mContext by name from pm.getClass() and writes them back through
	 * NewRefInvoker, so pm's runtime class must expose both fields.
	 */
	public void installProxy(PackageManager pm) {

		Object origPM = NewRefInvoker.getFieldObject(pm,
				pm.getClass(), "mPM");
		// The proxy is built around origPM with this object as its handler, then stored back into
		// the same pm field.
		Object proxyPM = ProxyUtil.createProxy(
				origPM, this);
		NewRefInvoker.setFieldObject(pm, pm.getClass(), "mPM",
				proxyPM);
		installMethods();
		// On SDK 35 getPackageInfo and getApplicationInfo don't pass through mPM (PackageManager's
		// cache asks ActivityThread's package manager), so pm's ContextImpl gets a package manager
		// that answers them by the same rules first.
		Object context = NewRefInvoker.getFieldObject(pm, pm.getClass(), "mContext");
		// Built after mPM was replaced, so BundlePackageManager copies the proxy rather than
		// origPM, and its fallback super calls also pass through the delegates.
		NewRefInvoker.setFieldObject(context, context.getClass(), "mPackageManager",
				new BundlePackageManager(pm));
	}

	/**
	 * pm with its context and mPM, whose getPackageInfo and getApplicationInfo are answered by this
	 * proxy's rules before pm's own way.
	 */
	private class BundlePackageManager extends ApplicationPackageManager {
		/**
		 * super(null, null) leaves the base fields empty; both reflective writes look the fields
		 * up on ApplicationPackageManager.class rather than this subclass, copying pm's context
		 * and already-proxied mPM.
		 */
		BundlePackageManager(PackageManager pm) {
			super(null, null);
			NewRefInvoker.setFieldObject(this, ApplicationPackageManager.class, "mContext",
					NewRefInvoker.getFieldObject(pm, ApplicationPackageManager.class, "mContext"));
			NewRefInvoker.setFieldObject(this, ApplicationPackageManager.class, "mPM",
					NewRefInvoker.getFieldObject(pm, ApplicationPackageManager.class, "mPM"));
		}

		@Override
		public PackageInfo getPackageInfo(String packageName, int flags) throws NameNotFoundException {
			// A fresh delegate is made for each call and given a null Method. Example: in a non-9
			// mode with mainPackageName "a.host" and a bundle with PackageInfo and bundle id 5,
			// asking for "a.host" returns the bundle's PackageInfo, while any other name is left
			// to super.beforeInvoke's answer.
			Object answer = new getPackageInfo().beforeInvoke(this, null, new Object[] {packageName, flags});
			return answer != null ? (PackageInfo) answer : super.getPackageInfo(packageName, flags);
		}

		@Override
		public ApplicationInfo getApplicationInfo(String packageName, int flags) throws NameNotFoundException {
			// Same scheme as getPackageInfo, but the substituted value is the bundle context's
			// ApplicationInfo.
			Object answer = new getApplicationInfo().beforeInvoke(this, null, new Object[] {packageName, flags});
			return answer != null ? (ApplicationInfo) answer : super.getApplicationInfo(packageName, flags);
		}
	}

	/**
	 * Keys are the method names the proxy receives; each call builds new delegate instances, and
	 * put replaces any earlier entry under the same key.
	 */
	@Override
	protected void installMethods() {
		sMethods.put("getInstalledPackages", new getInstalledPackages());
		sMethods.put("getPackageInfo", new getPackageInfo());
		sMethods.put("getApplicationInfo", new getApplicationInfo());
		sMethods.put("getActivityInfo", new getActivityInfo());
		sMethods.put("getReceiverInfo", new getReceiverInfo());
		sMethods.put("getServiceInfo", new getServiceInfo());
		sMethods.put("getProviderInfo", new getProviderInfo());
		sMethods.put("queryIntentActivities", new queryIntentActivities());
		sMethods.put("queryIntentServices", new queryIntentServices());
		sMethods.put("resolveActivity", new resolveActivity());
		sMethods.put("resolveActivityAsUser", new resolveActivityAsUser());
		sMethods.put("resolveService", new resolveService());
		sMethods.put("getComponentEnabledSetting", new getComponentEnabledSetting());
		sMethods.put("getText", new getText());

	}

	public class getPackageInfo extends MethodDelegate {

		@Override
		public Object beforeInvoke(Object receiver, Method method, Object[] args) {
			// Expects args[0] to be a String or null and args[1] to be a non-null Integer (Long on
			// SDK 35). A null second argument makes the unboxing throw NullPointerException.
			String packageName = (String) args[0];
			int flags = ((Number) args[1]).intValue();
			// The mode value decides which name is substituted. With mode 9, bundle package
			// "a.plugin" and mainPackageName "a.host", a request for "a.plugin" returns the
			// bundle's PackageInfo and "a.host" is deferred; in any other mode only "a.host" is
			// substituted.
			if (AuthSetting.DefaultBundlePackageName
					.getDefaultBundlePackageName() == 9) {
				if (packageName != null &&
						packageName.equals(info.getAndroidContext().getPackageName())
						&& !packageName.equals(mainPackageName)) {
					// Both conditions must hold: a bundle id of 0 or a missing PackageInfo defers
					// even when the name matches.
					if (info.getPackageInfo() != null && info.getBundleId() != 0)
						return info.getPackageInfo();
				}
			}
			else if(packageName != null && packageName.equals(mainPackageName) ) {
				if (info.getPackageInfo() != null && info.getBundleId() != 0)
					return info.getPackageInfo();
			}
			return super.beforeInvoke(receiver, method, args);
		}
	}

	public class getInstalledPackages extends MethodDelegate {

		@Override
		public Object afterInvoke(Object receiver, Method method,
								  Object[] args, Object beforeResult, Object invokeResult) {
			// Passes the real call's result through untouched, so the bundle's package is not
			// added to the list.
			return invokeResult;
		}

	}

	public class queryIntentActivities extends MethodDelegate {

		@Override
		public Object beforeInvoke(Object receiver, Method method, Object[] args) {

			// Adds nothing; the answer is whatever the base delegate gives.
			return super.beforeInvoke(receiver, method, args);
		}
	}

	/**
	 * Follows the same name rules as getPackageInfo but answers with the ApplicationInfo of the
	 * bundle's Android context.
	 */
	public class getApplicationInfo extends MethodDelegate {

		@Override
		public Object beforeInvoke(Object receiver, Method method, Object[] args) {

			String packageName = (String) args[0];
			int flags = ((Number) args[1]).intValue();
			if (AuthSetting.DefaultBundlePackageName
					.getDefaultBundlePackageName() == 9) {
				if (packageName != null && packageName.equals(info.getAndroidContext().getPackageName())
						&& !packageName.equals(mainPackageName)) {


					// The context's ApplicationInfo is fetched twice, once for the null check and
					// once as the returned value.
					if (info.getAndroidContext().getApplicationInfo() != null && info.getBundleId() != 0)
						return info.getAndroidContext().getApplicationInfo();
				}
			}
			else if(packageName != null && packageName.equals(mainPackageName) ) {
				if (info.getAndroidContext().getApplicationInfo() != null && info.getBundleId() != 0)
					return info.getAndroidContext().getApplicationInfo();
			}
			return super.beforeInvoke(receiver, method, args);
		}
	}

	public class getText extends MethodDelegate {

		@Override
		public Object beforeInvoke(Object receiver, Method method, Object[] args) {

			return super.beforeInvoke(receiver, method, args);
		}
	}

	public class getActivityInfo extends MethodDelegate {

		@Override
		public Object beforeInvoke(Object receiver, Method method, Object[] args) {

			// A null ComponentName throws NullPointerException at the first getPackageName call in
			// either mode, before any fallback.
			ComponentName activityName = (ComponentName) args[0];
			int flags = ((Number) args[1]).intValue();
			if (AuthSetting.DefaultBundlePackageName
					.getDefaultBundlePackageName() == 9) {
				if (activityName.getPackageName() != null
						&& activityName.getPackageName().equals(
						info.getAndroidContext().getPackageName())
						&& !(activityName.getPackageName()).equals(
						mainPackageName)) {
					if (info.getPackageInfo() != null && info.getBundleId() != 0) {
						ActivityInfo pis[] = info.getPackageInfo().activities;
						// Returns the first declared activity whose name equals the requested
						// class name; the requested flags are query flags, not the activity's
						// attribute flags. If nothing matches, or the bundle declares no
						// activities, the call falls through to super.beforeInvoke.
						for (int i = 0; pis != null && i < pis.length; i++) {
							ActivityInfo proinfo = pis[i];
							if (proinfo.name.equals(activityName.getClassName())) {
								return proinfo;
							}
						}
					}
				}
			}
			else if( activityName.getPackageName() != null &&
					activityName.getPackageName().equals(mainPackageName) ){
				// Reached only outside mode 9 and only for the host package name; the class-name
				// search is the same as in the mode-9 branch.
				if (info.getPackageInfo() != null && info.getBundleId() != 0) {
					ActivityInfo pis[] = info.getPackageInfo().activities;
					for (int i = 0; pis != null && i < pis.length; i++) {
						ActivityInfo proinfo = pis[i];
						if (proinfo.name.equals(activityName.getClassName())) {
							return proinfo;
						}
					}
				}
			}

			// Reached when no branch matched or no declared activity had the requested class name.
			return super.beforeInvoke(receiver, method, args);
		}
	}

	public class getReceiverInfo extends MethodDelegate {

		@Override
		public Object beforeInvoke(Object receiver, Method method, Object[] args) {

			// Follows getActivityInfo's rules, searching the bundle's declared receivers instead
			// of its activities.
			ComponentName component = (ComponentName) args[0];
			int flags = ((Number) args[1]).intValue();

			if (AuthSetting.DefaultBundlePackageName
					.getDefaultBundlePackageName() == 9) {
				if (component.getPackageName() != null
						&&component.getPackageName().equals(	info.getAndroidContext().getPackageName())
						&& !(	component.getPackageName()).equals(mainPackageName)) {
					if (info.getPackageInfo() != null && info.getBundleId() != 0) {
						// PackageInfo stores receivers as ActivityInfo, so that is the element
						// type returned.
						ActivityInfo pis[] = info.getPackageInfo().receivers;
						for (int i = 0; pis != null && i < pis.length; i++) {
							ActivityInfo proinfo = pis[i];
							if (proinfo.name.equals(component.getClassName())) {

								return proinfo;
							}
						}
					}
				}
			}
			else if( component.getPackageName() != null &&
					component.getPackageName().equals(mainPackageName) ){
				if (info.getPackageInfo() != null && info.getBundleId() != 0) {
					ActivityInfo pis[] = info.getPackageInfo().receivers;
					for (int i = 0; pis != null && i < pis.length; i++) {
						ActivityInfo proinfo = pis[i];
						if (proinfo.name.equals(component.getClassName())) {
							return proinfo;
						}
					}
				}
			}
			// Unmatched receivers defer to the base delegate.
			return super.beforeInvoke(receiver, method, args);
		}
	}

	public class getServiceInfo extends MethodDelegate {

		@Override
		public Object beforeInvoke(Object receiver, Method method, Object[] args) {

			// Follows getActivityInfo's rules over the bundle's declared services; the class name
			// must equal a ServiceInfo name exactly.
			ComponentName component = (ComponentName) args[0];
			int flags = ((Number) args[1]).intValue();

			if (AuthSetting.DefaultBundlePackageName
					.getDefaultBundlePackageName() == 9) {
				if (component.getPackageName() != null
						&& component.getPackageName().equals(info.getAndroidContext().getPackageName())
						&& !(	component.getPackageName()).equals(mainPackageName)) {
					if (info.getPackageInfo() != null && info.getBundleId() != 0) {
						ServiceInfo pis[] = info.getPackageInfo().services;
						for (int i = 0; pis != null && i < pis.length; i++) {
							ServiceInfo proinfo = pis[i];
							if (proinfo.name.equals(component.getClassName())) {

								return proinfo;
							}
						}
					}
				}
			}
			else if( component.getPackageName() != null &&
					component.getPackageName().equals(mainPackageName) ){
				if (info.getPackageInfo() != null && info.getBundleId() != 0) {
					ServiceInfo pis[] = info.getPackageInfo().services;
					for (int i = 0; pis != null && i < pis.length; i++) {
						ServiceInfo proinfo = pis[i];
						if (proinfo.name.equals(component.getClassName())) {
							return proinfo;
						}
					}
				}
			}
			// Unmatched services defer to the base delegate.
			return super.beforeInvoke(receiver, method, args);
		}
	}

	public class getProviderInfo extends MethodDelegate {

		@Override
		public Object beforeInvoke(Object receiver, Method method, Object[] args) {


			// Providers are matched by the ComponentName's class name, not by authority, using the
			// same two-mode rules.
			ComponentName component = (ComponentName) args[0];
			int flags = ((Number) args[1]).intValue();

			if (AuthSetting.DefaultBundlePackageName
					.getDefaultBundlePackageName() == 9) {
				if (component.getPackageName() != null
						&& component.getPackageName().equals(info.getAndroidContext().getPackageName())
						&& !(	component.getPackageName()).equals(mainPackageName)) {
					if (info.getPackageInfo() != null && info.getBundleId() != 0) {
						ProviderInfo pis[] = info.getPackageInfo().providers;
						for (int i = 0; pis != null && i < pis.length; i++) {
							ProviderInfo proinfo = pis[i];
							if (proinfo.name.equals(component.getClassName())) {

								return proinfo;
							}
						}
					}
				}
			}
			else if( component.getPackageName() != null &&
					component.getPackageName().equals(mainPackageName) ){
				if (info.getPackageInfo() != null && info.getBundleId() != 0) {
					ProviderInfo pis[] = info.getPackageInfo().providers;
					for (int i = 0; pis != null && i < pis.length; i++) {
						ProviderInfo proinfo = pis[i];
						if (proinfo.name.equals(component.getClassName())) {
							return proinfo;
						}
					}
				}
			}
			// Unmatched providers defer to the base delegate.
			return super.beforeInvoke(receiver, method, args);
		}
	}

	public class queryIntentServices extends MethodDelegate {

		@Override
		public Object beforeInvoke(Object receiver, Method method, Object[] args) {

			// Adds nothing; the answer is whatever the base delegate gives.
			return super.beforeInvoke(receiver, method, args);
		}
	}

	public class resolveIntent extends MethodDelegate {

		@Override
		public Object beforeInvoke(Object receiver, Method method, Object[] args) {

			return super.beforeInvoke(receiver, method, args);
		}
	}

	public class resolveService extends MethodDelegate {

		@Override
		public Object beforeInvoke(Object receiver, Method method, Object[] args) {


			// Adds nothing; the answer is whatever the base delegate gives.
			return super.beforeInvoke(receiver, method, args);
		}
	}

	public class resolveActivity extends MethodDelegate {

		@Override
		public Object beforeInvoke(Object receiver, Method method, Object[] args) {

			// Adds nothing; the answer is whatever the base delegate gives.
			return super.beforeInvoke(receiver, method, args);
		}
	}

	public class resolveActivityAsUser extends MethodDelegate {

		@Override
		public Object beforeInvoke(Object receiver, Method method, Object[] args) {

			// Adds nothing; the answer is whatever the base delegate gives.
			return super.beforeInvoke(receiver, method, args);
		}
	}

	/*
     * Reports components of the HTC setup wizard as disabled.
     */
	public class getComponentEnabledSetting extends MethodDelegate {
		@Override
		public Object beforeInvoke(Object receiver, Method method, Object[] args) {
			// The instanceof test lets a null or non-ComponentName first argument reach the base
			// delegate instead of failing on a cast.
			if (args[0] instanceof ComponentName) {
				ComponentName component = (ComponentName) args[0];
				// Compared ignoring case, so any capitalisation of that package name matches;
				// every component in it gets the same answer.
				if ("com.htc.android.htcsetupwizard".equalsIgnoreCase(component.getPackageName())) {
					// Returned as a boxed Integer, which becomes the proxied call's result in
					// place of the real query.
					return PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
				}
			}

			return super.beforeInvoke(receiver, method, args);
		}
	}
}
