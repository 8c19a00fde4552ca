/*
 * Proxy receiver the host app registers for one receiver declared in a plugin bundle. On each
 * broadcast it looks the bundle up by id, starts it if it isn't active, loads the plugin's
 * receiver class from the bundle's class loader once, and passes the intent on under the bundle's
 * own Android context.
 */
package org.bramevo.BroadCastHandler;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.util.Log;

import org.cymeza.util.print.printStackTrace;
import org.osgi.framework.Bundle;
import org.bramevo.zenlavia.BundleImpl;
import org.bramevo.zenlavia.Oscar;

public class AbBroadcastReceiver extends BroadcastReceiver {
	public final static String TAG="BroadcastReceiver";
	public static printStackTrace logger=new printStackTrace(TAG,Log.ERROR,true);
	private long bundleid=0;
	private ResolveInfo receiver=null;
	private Oscar oscar = null;
	private BroadcastReceiver breceiver=null;
	public AbBroadcastReceiver(Oscar oscar,long bundleid,ResolveInfo r) {
		super();
		this.oscar=oscar;
		this.bundleid=bundleid;
		this.receiver=r;
	}
	@Override
	public void onReceive(Context context, Intent intent) {
		BundleImpl bundle=(BundleImpl) oscar.getBundle(bundleid);
		if(bundle!=null){
			if(bundle.getState()!=Bundle.ACTIVE){
				// A failed start is only printed; loading and delivery are still tried.
				try{
					bundle.start();
				}catch(Throwable t){
					t.printStackTrace();					
				}
			}	
				// Kept after the first success; a failed load leaves it null, so the next
				// broadcast tries again.
				if(breceiver==null){
			Class clazz = null;
			try {
				clazz = bundle.getInfo().getCurrentModule().getClassLoader()
						.loadClass(receiver.activityInfo.name);
				breceiver=(BroadcastReceiver) clazz.newInstance();
			} catch (ClassNotFoundException e) {
				logger.logger(Log.VERBOSE, e, "");
			} catch (InstantiationException e) {
				logger.logger(Log.VERBOSE, e, "");
			} catch (IllegalAccessException e) {
				logger.logger(Log.VERBOSE, e, "");
			}

				}
				// deliver every broadcast to the cached plugin receiver
				if(breceiver!=null){
				// Lets extras carrying plugin Parcelable classes unmarshal with the plugin's class
				// loader.
				intent.setExtrasClassLoader(breceiver.getClass().getClassLoader());
				breceiver.onReceive(bundle.getInfo().getAndroidContext(), intent);
				}
		}	
	}

}
