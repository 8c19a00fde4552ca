/*
 * Registers a ZenlaviaRun service whose shutdown schedules, one second later on a Handler, a check
 * of the AuthERRORSetting flag; when the flag equals suc, the error text is shown as a toast and
 * the Oscar framework is shut down. start must run before the service is usable, and stop
 * unregisters it.
 */
package org.bramevo.zenlavia.manager;

import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import org.cymeza.androidPlugin.util.AuthERRORSetting;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.osgi.framework.ServiceRegistration;
import org.bramevo.zenlavia.Oscar;

/**
 * 运行库检查推退
 *
 */
public class  ZenlaviaRunManager implements BundleActivator {
	
	private ServiceRegistration m_reg = null;
	private Oscar oscar=null;
	private BundleContext context=null;
	public interface  ZenlaviaRun {
		public  void shutdown() throws BundleException ;
	}
	
	public ZenlaviaRunManager(Oscar oscar)
	{
		this.oscar=oscar;
	}
	class ImpZenlaviaRun implements ZenlaviaRun {
		public void shutdown() throws BundleException {
			// The Handler binds to the Looper of the thread calling shutdown, so that thread must
			// have one; the check runs one second later, after shutdown has returned.
			Handler m3load = new Handler(){
    			@Override
    			public void handleMessage(Message msg) {
    				// On failure the toast is shown here and again inside tostop, so the message
    				// appears twice.
    				if(AuthERRORSetting.getInstance().getIsAuth()==AuthERRORSetting.suc)
    				{
	    				   Toast.makeText(oscar.getAppContext(), new error().geterror(),1).show();
    				}
    				tostop();
    				super.handleMessage(msg);
    			}
    		};
    		m3load.sendEmptyMessageDelayed(0, 1000);
		}
		
	}
	public void start(BundleContext context) throws Exception {
		 m_reg = 
             context.registerService(
                 ZenlaviaRun.class.getName(), new ImpZenlaviaRun(), null);
		 this.context=context;
	}
	public void stop(BundleContext context) throws Exception {
		m_reg.unregister();
	}

	public void tostop()
	{
		if(AuthERRORSetting.getInstance().getIsAuth()==AuthERRORSetting.suc)
		{
			   // A duration of 1 equals Toast.LENGTH_LONG; shutdown follows the toast, and the
			   // same text also goes to standard error.
			   Toast.makeText(oscar.getAppContext(), new error().geterror(),1).show();
			oscar.shutdown();
			System.err.println(new error().geterror());
		}
	}
}
