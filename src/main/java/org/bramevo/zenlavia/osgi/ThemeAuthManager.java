/*
 * Registers a ThemeAuth service whose checkauth decides whether theme switching is allowed and
 * records the result in Settering's open-theme flag. It reads a string from the app's manifest
 * meta-data and Base64-decodes it. It then decrypts it with the public key from ThemeKeys and
 * parses the result as JSON. Themes are turned on only when the JSON's package field equals this
 * app's package name and its theme field is exactly "true". Every other path turns them off,
 * including missing meta-data and any exception. The flag is later read by ThemeManager.
 */
package org.bramevo.zenlavia.osgi;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import org.json.JSONObject;
import org.cymeza.androidPlugin.util.RSACoder;
import org.cymeza.androidPlugin.util.Settering;
import org.cymeza.util.print.printStackTrace;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.bramevo.zenlavia.Oscar;

public class ThemeAuthManager implements BundleActivator
{
	
	public static final String TAG = "themeauth";
	public static printStackTrace logger=new printStackTrace(TAG,Log.ERROR);
	public static String Main_Bundle_Activity = "Main-Bundle-Activity";
	public static String Main_Activity = "Main-Activity";
	public static String Bundle_Activity = "Bundle-Activity";
	public static String Bundle_HideActivity = "Bundle-HideActivity";
	public static String Main_Bundle_Hide = "Main-Bundle-Hide";
	
	private ServiceRegistration m_reg = null;
	private Oscar oscar = null;
	
	public ThemeAuthManager(Oscar oscar)
	{
		this.oscar = oscar;
	}
	
	public interface ThemeAuth
	{
		public void checkauth();
	}
	
	@Override
	public void start(BundleContext context) throws Exception
	{
		m_reg = context.registerService(ThemeAuth.class.getName(), new ThemeAuth(){

			// Meta-data key, built from bytes when the anonymous service object is created.
			private String zenlavia_theme_auth = new String(new byte[]{97, 112, 107, 112, 108, 117, 103, 45, 116, 104, 101, 109, 101, 45, 97, 117, 116, 104});
			
			@Override
			public void checkauth() 
			{
				try 
				{
					ApplicationInfo appInfo = oscar.getAppContext().getPackageManager().getApplicationInfo(
						oscar.getAppContext().getPackageName(), PackageManager.GET_META_DATA);
					try
					{
						// When the app has no meta-data, ApplicationInfo.metaData is null. The
						// NullPointerException lands in the catch below, which turns themes off.
						String msg = appInfo.metaData.getString(zenlavia_theme_auth);
						if (msg==null)
						{
							Settering.getInstance().setOpenTheme(false);
							return ;
						}
						// 解密授权信息
						byte[] decodedData = RSACoder.decryptByPublicKey(RSACoder.decryptBASE64(msg),new String(new ThemeKeys().getpub()));
						// The decrypted bytes are turned into JSON text using the platform default
						// charset.
						String pname = new String(decodedData);
						JSONObject jsonObject = new JSONObject(pname);
						// JSONObject.getString throws JSONException for a missing field. That
						// exception goes to the catch below, so a missing field also turns themes
						// off.
						String packagename = jsonObject.getString(new String(new ThemeKeys().packagename()));
						String theme = jsonObject.getString(new String(new ThemeKeys().theme()));
						if (packagename==null||theme==null)
						{
							Settering.getInstance().setOpenTheme(false);
							return ;
						}
						// The grant is tied to one package, so a grant issued for another package
						// name turns themes off.
						if (packagename.equals(oscar.getAppContext().getPackageName()))
						{
							// Exact, case-sensitive match: "TRUE" or "yes" turns themes off.
							if (theme.equals("true"))
							{
								Settering.getInstance().setOpenTheme(true);
							}
							else
							{
								Settering.getInstance().setOpenTheme(false);
							}
						}
						else
						{
							Settering.getInstance().setOpenTheme(false);
						}
					} 
					catch (Exception e)
					{
						Settering.getInstance().setOpenTheme(false);
						logger.logger(Log.DEBUG, e, "");
					}

				} catch (PackageManager.NameNotFoundException e)
				{
					// The app's own package could not be looked up, so themes stay off.
					Settering.getInstance().setOpenTheme(false);
					logger.logger(Log.DEBUG, e, "");
				}
			}
		}, null);
	}
	@Override
	public void stop(BundleContext context) throws Exception
	{
		m_reg.unregister();
	}

}
