package org.zenlavia.app;

import android.app.Service;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bramevo.zenlavia.BundleImpl;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

/**
 * The host's Service that runs bundle services. The bundle contexts send it wrapper intents whose
 * extras name the service class (apkplugservicename), its bundle id (apkplugservicebundleid) and the
 * bundle's own intent (apkplugservicebundleintent); it creates that service on the bundle's context
 * once and forwards the calls. While it runs it is the ProxyService that stops one of them.
 */
public class zenlaviaService extends Service implements ProxyService {
	public static final String TAG = "zenlaviaService";
	private final Map<String, Service> services = new HashMap<String, Service>();
	private ServiceRegistration registration = null;

	@Override
	public void onCreate() {
		super.onCreate();
		FrameworkInstance frame = FrameworkFactory.getInstance().getFrame();
		if (frame != null) {
			registration = frame.getSystemBundleContext().registerService(ProxyService.class.getName(), this, null);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Service service = target(intent, true);
		if (service != null) {
			return service.onStartCommand(bundleIntent(intent), flags, startId);
		}
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		Service service = target(intent, true);
		return service != null ? service.onBind(bundleIntent(intent)) : null;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		Service service = target(intent, false);
		return service != null && service.onUnbind(bundleIntent(intent));
	}

	/** Destroys the bundle service the wrapper intent names; false when it isn't running here. */
	@Override
	public boolean onStop(Intent intent) {
		Service service;
		synchronized (services) {
			service = services.remove(key(intent));
		}
		if (service == null) {
			return false;
		}
		service.onDestroy();
		return true;
	}

	@Override
	public void onDestroy() {
		List<Service> running;
		synchronized (services) {
			running = new ArrayList<Service>(services.values());
			services.clear();
		}
		for (Service s : running) {
			s.onDestroy();
		}
		if (registration != null) {
			registration.unregister();
			registration = null;
		}
		super.onDestroy();
	}

	private static String key(Intent intent) {
		return intent.getStringExtra("apkplugservicebundleid") + "/" + intent.getStringExtra("apkplugservicename");
	}

	private static Intent bundleIntent(Intent intent) {
		Intent inner = intent.getParcelableExtra("apkplugservicebundleintent");
		return inner != null ? inner : intent;
	}

	/** The running bundle service of the intent, created (bundle started first) when create is set. */
	private Service target(Intent intent, boolean create) {
		if (intent == null || intent.getStringExtra("apkplugservicename") == null
				|| intent.getStringExtra("apkplugservicebundleid") == null) {
			return null;
		}
		String key = key(intent);
		synchronized (services) {
			Service service = services.get(key);
			if (service != null || !create) {
				return service;
			}
			FrameworkInstance frame = FrameworkFactory.getInstance().getFrame();
			if (frame == null) {
				return null;
			}
			try {
				BundleContext context = frame.getSystemBundleContext();
				BundleImpl bundle = (BundleImpl) context
						.getBundle(Long.parseLong(intent.getStringExtra("apkplugservicebundleid")));
				if (bundle == null) {
					return null;
				}
				if (bundle.getState() != Bundle.ACTIVE) {
					bundle.start();
				}
				Class<?> clazz = bundle.getInfo().getCurrentModule().getClassLoader()
						.loadClass(intent.getStringExtra("apkplugservicename"));
				service = (Service) clazz.newInstance();
				Method attach = ContextWrapper.class.getDeclaredMethod("attachBaseContext", Context.class);
				attach.setAccessible(true);
				attach.invoke(service, bundle.getInfo().getAndroidContext());
				service.onCreate();
				services.put(key, service);
				return service;
			} catch (Exception e) {
				Log.e(TAG, "can not run " + key, e);
				return null;
			}
		}
	}
}
