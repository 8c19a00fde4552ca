/*
 * Installs the framework's Instrumentation wrapper on the activity thread and keeps the
 * instrumentation field of tracked activities pointed at it. start registers this object with the
 * lifecycle callback registry service, installs the wrapper and begins a timer loop. The created,
 * started and resumed callbacks add an activity to the map, and the paused, stopped, save-state
 * and destroyed callbacks remove it. Resume rewrites the field at once, and the timer rewrites it
 * every second for whatever is still mapped. The map and handler are only created in start, so
 * callbacks or stop arriving before start fail with a NullPointerException.
 */
package org.bramevo.zenlavia.osgi;

import android.app.Activity;
import android.app.Instrumentation;
import android.app.myInstrumentation;
import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.zenlavia.Bundle.Activity.BundleActivityLifecycleCallbacks;
import org.zenlavia.Bundle.Activity.RegActivityLifecycleCallbacks;
import org.zenlavia.Bundle.OSGIServiceAgent;
import org.cymeza.util.Reflict.RefInvoke;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.bramevo.zenlavia.Oscar;

/**
 * Makes the framework's shared Instrumentation wrapper the ActivityThread's Instrumentation, and
 * keeps every tracked activity's instrumentation field pointed at it. Activities are keyed by
 * toString and held weakly, so tracking never keeps one alive.
 */
public class ActivityInstrumentaionManager implements BundleActivator,BundleActivityLifecycleCallbacks {
	/**
	 * Created in start. Puts are guarded by containsKey, so for activities with equal toString
	 * only the first reference added is kept.
	 */
	private  Map<String, WeakReference<Activity>>  m_ActivityMap=null;
	private Oscar oscar=null;
	private OSGIServiceAgent<RegActivityLifecycleCallbacks>	agentt=null;
	/**
	 * Built by the no-argument Handler constructor, so it binds to the Looper of the thread that
	 * calls start, which must have one.
	 */
	private Handler handler=null;
	public ActivityInstrumentaionManager(Oscar oscar) {
		this.oscar=oscar;
	}
	@Override
	public void start(BundleContext context) throws Exception {
		m_ActivityMap = new HashMap<String, WeakReference<Activity>>();
		agentt=new OSGIServiceAgent(context,RegActivityLifecycleCallbacks.class);
		// Registers before installing so lifecycle events from here on reach this object's
		// callbacks.
		agentt.getService().registerActivityLifecycleCallbacks(this);
		oscar.getMyInstrumentation().install(oscar.getActivityThread());
		updateInstrumentaion();
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		// The loop only continues by posting from handleMessage, so removing the pending message
		// with what 0 ends it.
		handler.removeMessages(0);
		agentt.getService().unregisterActivityLifecycleCallbacks(this);
	}
	//设置Instrumentation
	private void setInstrumentaion(final Activity activity){
		// Looks the field up by its Instrumentation type and falls back to the literal name when
		// the lookup returns null.
		String mInstrumentationstr=RefInvoke.findFieldName(Activity.class, Instrumentation.class);
		if(mInstrumentationstr==null)mInstrumentationstr="mInstrumentation";
		Object o=RefInvoke.getFieldOjbect(Activity.class.getCanonicalName(), activity, mInstrumentationstr);
		// Records the activity's current Instrumentation as the wrapped one only if it is not
		// already the wrapper type and its class is outside one excluded package prefix; otherwise
		// the wrapper keeps what it already holds.
		if(!myInstrumentation.isAssignableFromMyInstrumentation(o.getClass()))
			if(!o.getClass().getCanonicalName().startsWith("com.qihoo360"))
				oscar.getMyInstrumentation().setInstr((Instrumentation) o);
		// Runs in every case, so after this call the activity's field holds the shared wrapper.
		RefInvoke.setFieldOjbectByType(Activity.class	
				, activity, oscar.getMyInstrumentation(),Instrumentation.class.getCanonicalName(), mInstrumentationstr);
	}
	// re-applies the Instrumentation to all tracked activities once a second
	private void updateInstrumentaion(){
		handler= new Handler(){
			public void handleMessage(Message msg) {		
				// Copies the values first, so the loop does not iterate the live map.
				List<WeakReference<Activity>>  list = new ArrayList<WeakReference<Activity>>(m_ActivityMap.values());
				Object[] refs=list.toArray(); 
				for(int i=0;i<refs.length;i++){
					try{
						Activity activity=((WeakReference<Activity>)refs[i]).get();
						// Cleared references and finishing activities are skipped, but they stay
						// in the map until a removing callback runs.
						if(activity!=null&&!activity.isFinishing())
							setInstrumentaion(activity);
					}catch(Exception ex){
						// Failures are caught per activity, so one bad entry neither stops the
						// others nor prevents the reschedule below.
						ex.printStackTrace();
					}
				}
				// Reschedules itself each second until stop removes the message; start begins a
				// new loop.
				sendEmptyMessageDelayed(0, 1000);
			}
		};
		handler.sendEmptyMessageDelayed(0, 1000);
	}
	@Override
	public void onActivityStarting(Bundle bundle, String activityName) {
		
	}
	@Override
	public void onActivityCreated(Activity activity, android.os.Bundle savedInstanceState) {		
		if(!m_ActivityMap.containsKey(activity.toString())){
			m_ActivityMap.put(activity.toString(), new WeakReference<Activity>(activity));
		}
		
	}

	@Override
	public void onActivityStarted(Activity activity) {
		if(!m_ActivityMap.containsKey(activity.toString())){
			m_ActivityMap.put(activity.toString(), new WeakReference<Activity>(activity));
		}
	}

	@Override
	public void onActivityResumed(Activity activity) {	
		if(!m_ActivityMap.containsKey(activity.toString())){
			m_ActivityMap.put(activity.toString(), new WeakReference<Activity>(activity));
		}
		// Sets the field immediately on resume instead of waiting up to a second for the timer.
		setInstrumentaion(activity);
		
	}

	@Override
	public void onActivityPaused(Activity activity) {
		// Any of these four callbacks drops the entry, so the timer only reaches activities added
		// since their last pause, stop, save or destroy.
		m_ActivityMap.remove(activity.toString());
	}

	@Override
	public void onActivityStopped(Activity activity) {
		m_ActivityMap.remove(activity.toString());
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity,
			android.os.Bundle outState) {
		m_ActivityMap.remove(activity.toString());	
	}

	@Override
	public void onActivityDestroyed(Activity activity) {
		m_ActivityMap.remove(activity.toString());	
	}


}
