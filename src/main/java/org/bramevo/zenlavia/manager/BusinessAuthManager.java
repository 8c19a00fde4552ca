/*
 * Registers, as a bundle activator, a BusinessAuth service whose checkauth decides whether the
 * host app is authorized and records the outcome in shared singletons: AuthSetting on success,
 * AuthERRORSetting through Notauthorized on failure. The check reads a Base64 token from the app's
 * manifest meta-data, decrypts it with the public key from BusinessAuthst, parses the result as
 * JSON and compares one field with the running package name. start must run before the service can
 * be looked up, and stop unregisters it.
 */
package org.bramevo.zenlavia.manager;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import org.json.JSONObject;
import org.cymeza.androidPlugin.util.AuthERRORSetting;
import org.cymeza.androidPlugin.util.AuthSetting;
import org.cymeza.androidPlugin.util.RSACoder;
import org.cymeza.util.print.printStackTrace;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.osgi.framework.ServiceRegistration;
import org.bramevo.zenlavia.Oscar;

/**
 * 验证业务审核
 * 
 */
public class BusinessAuthManager implements BundleActivator {

	private ServiceRegistration m_reg = null;
	private Oscar oscar = null;

	public BusinessAuthManager(Oscar oscar) {
		this.oscar = oscar;
	}

	public static final String TAG = "bauth";
	public static printStackTrace logger = new printStackTrace(TAG,
			6);

	public interface BusinessAuth {
		public void checkauth() throws BundleException, Exception;
	}

	public void start(final BundleContext context) throws Exception {
		m_reg = context.registerService(BusinessAuth.class.getName(),
				new BusinessAuth() {
					// These strings are built once per service instance from BusinessAuthst byte
					// arrays, using the platform default charset.
					private String business_auth = new String(
							new BusinessAuthst().business_auth());
					private String cn_jj = new String(
							new BusinessAuthst().cn_jj());

					public void checkauth() throws BundleException, Exception {
						// A package whose name begins with the cn_jj prefix is marked authorized
						// at once, without any meta-data being read.
						if (oscar.getAppContext().getPackageName()
								.startsWith(cn_jj)) {
							AuthSetting.getInstance().setIsAuth(AuthSetting.suc);
							return;
						}
						try {
							ApplicationInfo appInfo = oscar.getAppContext()
									.getPackageManager()
									.getApplicationInfo(
											oscar.getAppContext()
													.getPackageName(),
											PackageManager.GET_META_DATA);
							String msg = null;
							// A missing meta-data bundle shows up here as an exception and marks
							// the app unauthorized; msg then stays null, so the else branch below
							// calls Notauthorized again.
							try {
								msg = (String) appInfo.metaData
										.getString(business_auth);
							} catch (Exception e) {
								Notauthorized(context);
								logger.logger(2, e,
										"");
							}
							if (msg != null) {
								try {
									// Any failure in Base64 decoding, decryption, JSON parsing or
									// a missing field lands in the catch below and counts as
									// unauthorized.
									byte[] sign = RSACoder
											.decryptBASE64(msg);
									byte[] decodedData = RSACoder
											.decryptByPublicKey(
													sign,
													new String(
															new BusinessAuthst()
																	.getBusiness_public()));
									String pname = new String(decodedData);
									JSONObject jsonObject = new JSONObject(
											pname);
									String packagename = jsonObject
											.getString(new String(
													new BusinessAuthst()
															.packagename()));
									// Only an exact, case-sensitive match with the running package
									// grants success, so a token made for another package fails.
									if (packagename.equals(oscar
											.getAppContext()
											.getPackageName())) {
										AuthSetting.getInstance().setIsAuth(
												AuthSetting.suc);
									} else
										Notauthorized(context);
								} catch (Exception e) {
									Notauthorized(context);
									logger.logger(2, e,
											"");
								}
							} else
								Notauthorized(context);
						} catch (PackageManager.NameNotFoundException e) {
							Notauthorized(context);
							logger.logger(2, e, "");
						}
					}

				}, null);
	}

	/**
	 * Parses the string SDK field; a non-numeric value leaves the result at 0.
	 */
	public static int getAndroidSDKVersion() {
		int version = 0;
		try {
			version = Integer.valueOf(android.os.Build.VERSION.SDK);
		} catch (NumberFormatException e) {

		}
		return version;
	}

	/**
	 * Stores suc in AuthERRORSetting, which is the value ZenlaviaRunManager checks before showing
	 * the error and shutting Oscar down.
	 */
	private void Notauthorized(BundleContext context) throws BundleException,
			Exception {
		AuthERRORSetting.getInstance().setIsAuth(context,AuthERRORSetting.suc);
	}

	public void stop(BundleContext context) throws Exception {
		// m_reg is set only by start, so stop relies on start having run.
		m_reg.unregister();
	}
}
