/*
 * Wraps an INotificationManager and forwards each call to it by reflection: every method looks up
 * the method of the same name and exact parameter types on the wrapped im, then invokes it with
 * its own arguments. The enqueue methods first rewrite the Notification using the host Context and
 * the BundleInfo. The icon is set to the host's. When the bundle id is nonzero, a notification
 * whose content view, sound or LED values fail the checks is swapped for a plain one. Actions, the
 * big content view and the ticker view that fail the id checks are then dropped. The three
 * collaborators are fixed at construction and shared by all methods. Lookup or reflection failures
 * end in a log line and a null, false or empty return rather than an exception.
 */
package org.bramevo.NotificationHandler;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.INotificationManager;
import android.app.ITransientNotification;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.service.notification.INotificationListener;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;

import org.cymeza.util.Reflict.RefInvoke;
import org.cymeza.util.print.printStackTrace;
import org.bramevo.zenlavia.BundleInfo;

@TargetApi(Build.VERSION_CODES.KITKAT)
public class MyINotificationManager extends INotificationManager.Default
{
	/**
	 * Tag passed to the shared logger below; the enqueue methods instead log lookup failures under
	 * the literal tag "error".
	 */
	final static public String TAG = "Notification";
	/**
	 * Static, so one logger serves every instance; each catch block hands it the exception and the
	 * wrapped manager's class at VERBOSE level.
	 */
	static public printStackTrace logger = new printStackTrace(TAG,Log.ERROR);
	/**
	 * Target of every forwarded call; asBinder and every catch block dereference it, so it must be
	 * non-null once the object is used.
	 */
	private INotificationManager im = null;
	/**
	 * Supplies the host application icon and the Context for setLatestEventInfo; only the enqueue
	 * methods read it.
	 */
	private Context base = null;
	/**
	 * Its bundle id decides whether the three whole-notification replacement checks run: 0 skips
	 * them, any other value enables them.
	 */
	private BundleInfo info = null;
	/**
	 * Stores the three references as given, with no null check or copy; nothing reassigns them
	 * later.
	 */
	public MyINotificationManager(Context base,BundleInfo info,INotificationManager im)
	{
		this.im = im;
		this.base = base;
		this.info = info;
	}


	@Override
    public IBinder asBinder() {
		// Hands out im's binder rather than one for this object, so anything that goes through
		// asBinder reaches im directly.
		return this.im.asBinder();
	}

	@Override
    public void cancelAllNotifications(String pkg, int userId) {
		// Every delegating method follows this pattern. It looks up the method on im by name and
		// exact parameter types, forces access and invokes it. When the lookup yields null,
		// nothing is called and nothing is logged. Reflection failures are logged at VERBOSE and
		// swallowed, and so are exceptions thrown by im itself, which arrive wrapped in
		// InvocationTargetException. The caller sees a normal return either way, except from the
		// enqueue methods and areNotificationsEnabledForPackage, which throw im's own
		// RemoteException or RuntimeException on to the caller.
		Method m = RefInvoke.getDeclaredMethod(this.im, "cancelAllNotifications", new Class[]{String.class,int.class});
		if(m!=null)
		{
			m.setAccessible(true);
			try {
				m.invoke(this.im, new Object[]{pkg,userId});
			} catch (IllegalArgumentException e) {
				logger.logger(Log.VERBOSE, e, this.im.getClass());
			} catch (IllegalAccessException e) {
				logger.logger(Log.VERBOSE, e, this.im.getClass());
			} catch (InvocationTargetException e) {
				logger.logger(Log.VERBOSE, e, this.im.getClass());
				
			}
		}
	}

    /**
     * Forwards the toast request with the callback untouched; unlike the enqueue notification
     * paths, every exception from im is logged and dropped.
     */
    public void enqueueToast(String pkg, ITransientNotification callback, int duration) {
		Method m = RefInvoke.getDeclaredMethod(this.im, "enqueueToast", new Class[]{String.class,ITransientNotification.class,int.class});
		if(m!=null)
		{
			m.setAccessible(true);
			try {
				m.invoke(this.im, new Object[]{pkg,callback,duration});
			} catch (IllegalArgumentException e) {
				logger.logger(Log.VERBOSE, e, this.im.getClass());
			} catch (IllegalAccessException e) {
				logger.logger(Log.VERBOSE, e, this.im.getClass());
			} catch (InvocationTargetException e) {
				logger.logger(Log.VERBOSE, e, this.im.getClass());
				
			}
		}
		
	}

    /**
     * Same forwarding as enqueueToast, with no duration argument.
     */
    public void cancelToast(String pkg, ITransientNotification callback) {
		Method m = RefInvoke.getDeclaredMethod(this.im, "cancelToast", new Class[]{String.class,ITransientNotification.class});
		if(m!=null)
		{
			m.setAccessible(true);
			try {
				m.invoke(this.im, new Object[]{pkg,callback});
			} catch (IllegalArgumentException e) {
				logger.logger(Log.VERBOSE, e, this.im.getClass());
			} catch (IllegalAccessException e) {
				logger.logger(Log.VERBOSE, e, this.im.getClass());
			} catch (InvocationTargetException e) {
				logger.logger(Log.VERBOSE, e, this.im.getClass());
				
			}
		}
	}

    /**
     * Runs the rewrite pipeline in a fixed order: icon overwrite, up to three whole-notification
     * replacements, then the action, big-view and ticker-view strips, and only then the forward. A
     * null notification throws NullPointerException on the first statement, before im is
     * consulted.
     */
    @SuppressLint("NewApi")
	public void enqueueNotificationWithTag(String pkg, String basePkg, String tag, int id,
											Notification notification, int[] idReceived, int userId) throws RemoteException {
		// The icon is overwritten with the host application's icon, at its default level, on every
		// call, whatever the bundle id. The caller's Notification object is modified in place before any check below
		// runs.
		notification.icon = base.getApplicationInfo().icon;
		// Resets the level too, so a level the caller chose for its own icon does not carry over
		// to the host icon.
		notification.iconLevel = 0;
		// plugin resources (ids above 0x7f000000) cannot be resolved by the host, so such notifications are replaced
		if(info.getBundleId()!=0 && ( notification.contentView != null && notification.contentView.getLayoutId()>0x7f000000) )
		{
			// The replacement carries only the host icon, a fixed ticker text, the current time
			// and the contentIntent of the notification it replaces; extras, views, sound and
			// flags of that notification are not copied.
			Notification n = new Notification(base.getApplicationInfo().icon
					, "custom layout Notification error"
					, System.currentTimeMillis());
			// Plain assignment, so FLAG_AUTO_CANCEL is the only flag on the replacement.
			n.flags = Notification.FLAG_AUTO_CANCEL;
			n.setLatestEventInfo(base
					, "custom layout Notification error"
					, "Zenlavia plug can not use a \ncustom layout Notification"
					, notification.contentIntent);
			// From here on the local variable points at the replacement, while the caller's object
			// keeps only the icon change; the later checks and strips act on the replacement.
			notification = n;
		}
		// Any non-null sound triggers this for a nonzero bundle id. When the first replacement
		// already ran, this test reads the replacement's sound field, and the contentIntent still
		// carries through because setLatestEventInfo stored it.
		if(info.getBundleId()!=0 && ( notification.sound != null ) )
		{
			Notification n = new Notification(base.getApplicationInfo().icon
					, "custom sound Notification error"
					, System.currentTimeMillis());
			n.flags = Notification.FLAG_AUTO_CANCEL;
			n.setLatestEventInfo(base
					, "custom layout Notification error"
					, "Zenlavia plug can not use a \nsound Notification"
					, notification.contentIntent);
			notification = n;
		}
		// Signed int comparisons. For example, ledOnMS 0x7f000001 is greater and triggers a swap,
		// while ledARGB 0xFF00FF00 is negative as an int and passes; equal to 0x7f000000 also
		// passes because the test is strict.
		if(info.getBundleId()!=0 && ( notification.ledARGB > 0x7f000000 || notification.ledOffMS > 0x7f000000 || notification.ledOnMS > 0x7f000000) )
		{
			Notification n = new Notification(base.getApplicationInfo().icon
					, "custom sound Notification error"
					, System.currentTimeMillis());
			n.flags = Notification.FLAG_AUTO_CANCEL;
			n.setLatestEventInfo(base
					, "custom layout Notification error"
					, "Zenlavia plug can not use a \nsound Notification"
					, notification.contentIntent);
			notification = n;
		}
		// The three strips below each touch their field only when the running platform is at or
		// above the named level.
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT)
		{
			if(notification.actions!=null)
			{
				// In-place compaction: kept is both the count of retained actions and the next
				// write slot, and never exceeds i.
				int kept=0;
				for(int i=0;i<notification.actions.length;i++)
				{
					// Matching entries are dropped; the others keep their order.
					if(notification.actions[i].icon<=0x7f000000)
						notification.actions[kept++] = notification.actions[i];
				}
				// Truncates to the kept prefix. For example, icons {0x01, 0x7f020001, 0x02} keep
				// the first and third, so kept is 2 and the array becomes {a, c}; if none pass,
				// the result is an empty array, not null.
				notification.actions = Arrays.copyOf(notification.actions, kept);
			}
		}
		// Only the expanded view is nulled; the regular contentView stays, since for a nonzero
		// bundle id a failing one was already replaced above.
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN)
		{
			if( notification.bigContentView != null && notification.bigContentView.getLayoutId()>0x7f000000 )
				notification.bigContentView = null;
		}
		// A dropped ticker view still leaves the tickerText field as it was.
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB)
		{
			if(notification.tickerView != null && notification.tickerView.getLayoutId()>0x7f000000)
				notification.tickerView = null;
		}
		Method m;
		try {
			// Matches the seven-parameter signature exactly; a wrapped manager that declares a
			// different parameter list yields null here.
			m = RefInvoke.getDeclaredMethod(this.im, "enqueueNotificationWithTag",
					new Class[]{String.class,String.class,String.class,int.class,Notification.class,int[].class,int.class});
			if(m!=null)
			{
				m.setAccessible(true);
				m.invoke(this.im, new Object[]{pkg,basePkg,tag,id,notification,idReceived,userId});
			}
			else{
				// Unlike the non-enqueue methods, a missing method here is logged at error level,
				// though the call still returns normally.
				Log.e("error","enqueueNotificationWithTag");
			}

		}catch (IllegalArgumentException e) {
			logger.logger(Log.VERBOSE, e, this.im.getClass());
		} catch (IllegalAccessException e) {
			logger.logger(Log.VERBOSE, e, this.im.getClass());
		} catch (InvocationTargetException e) {
			logger.logger(Log.VERBOSE, e, this.im.getClass());
			// Only these two cause types reach the caller; any other cause, such as an Error, is
			// logged and dropped.
			if(e.getCause() instanceof RemoteException) throw (RemoteException) e.getCause();
			if(e.getCause() instanceof RuntimeException) throw (RuntimeException) e.getCause();

		}
	}

    /**
     * Declares RemoteException, but nothing in the body rethrows im's exceptions, so a failure on
     * im's side returns normally.
     */
    public void cancelNotificationWithTag(String pkg, String tag, int id, int userId) throws RemoteException {
		Method m = RefInvoke.getDeclaredMethod(this.im, "cancelNotificationWithTag", new Class[]{String.class,String.class,int.class,int.class});
		if(m!=null)
		{
			m.setAccessible(true);
			try {
				m.invoke(this.im, new Object[]{pkg,tag,id,userId});
			} catch (IllegalArgumentException e) {
				logger.logger(Log.VERBOSE, e, this.im.getClass());
			} catch (IllegalAccessException e) {
				logger.logger(Log.VERBOSE, e, this.im.getClass());
			} catch (InvocationTargetException e) {
				logger.logger(Log.VERBOSE, e, this.im.getClass());
				
			}
		
		}
	}

	/**
	 * Forwards pkg, uid and enabled in that order; a failed lookup means the setting is never
	 * applied and the caller is not told.
	 */
	@Override
    public void setNotificationsEnabledForPackage(String pkg, int uid, boolean enabled) throws RemoteException {
		Method m = RefInvoke.getDeclaredMethod(this.im, "setNotificationsEnabledForPackage", new Class[]{String.class,int.class,boolean.class});
		if(m!=null)
		{
			m.setAccessible(true);
			try {
				m.invoke(this.im, new Object[]{pkg,uid,enabled});
			} catch (IllegalArgumentException e) {
				logger.logger(Log.VERBOSE, e, this.im.getClass());
			} catch (IllegalAccessException e) {
				logger.logger(Log.VERBOSE, e, this.im.getClass());
			} catch (InvocationTargetException e) {
				logger.logger(Log.VERBOSE, e, this.im.getClass());
				
			}
		
		}
		
		
	}

	@Override
    public boolean areNotificationsEnabledForPackage(String pkg, int uid) throws RemoteException {
		Method m = RefInvoke.getDeclaredMethod(this.im, "areNotificationsEnabledForPackage", new Class[]{String.class,int.class});
		if(m!=null)
		{
			m.setAccessible(true);
			try {
				// Method.invoke boxes the primitive boolean result, so the cast to Boolean unboxes
				// it for the return.
				return (Boolean) m.invoke(this.im, new Object[]{pkg,uid});
			} catch (IllegalArgumentException e) {
				logger.logger(Log.VERBOSE, e, this.im.getClass());
			} catch (IllegalAccessException e) {
				logger.logger(Log.VERBOSE, e, this.im.getClass());
			} catch (InvocationTargetException e) {
				logger.logger(Log.VERBOSE, e, this.im.getClass());
				if(e.getCause() instanceof RemoteException) throw (RemoteException) e.getCause();
				if(e.getCause() instanceof RuntimeException) throw (RuntimeException) e.getCause();
				
			}
		
		}
		// Reached on a failed lookup or a reflection failure, so false also means the query could
		// not be made.
		return false;
	}

	/**
	 * Returns null, not an empty array, when the lookup fails or reflection throws, so callers
	 * must check for null before reading the array.
	 */
	@Override
    public StatusBarNotification[] getActiveNotifications(String callingPkg) {
		Method m = RefInvoke.getDeclaredMethod(this.im, "getActiveNotifications", new Class[]{String.class});
		if(m!=null)
		{
			m.setAccessible(true);
			try {
				// Passes through whatever array im returns, with no filtering of other packages'
				// entries.
				return (StatusBarNotification[]) m.invoke(this.im, new Object[]{callingPkg});
			} catch (IllegalArgumentException e) {
				logger.logger(Log.VERBOSE, e, this.im.getClass());
			} catch (IllegalAccessException e) {
				logger.logger(Log.VERBOSE, e, this.im.getClass());
			} catch (InvocationTargetException e) {
				logger.logger(Log.VERBOSE, e, this.im.getClass());
				
			}
		
		}
		return null;
	}

    /**
     * count is forwarded unchanged, with no range check here; failure again gives null.
     */
    public StatusBarNotification[] getHistoricalNotifications(
			String callingPkg, int count) {
		Method m = RefInvoke.getDeclaredMethod(this.im, "getHistoricalNotifications", new Class[]{String.class,int.class});
		if(m!=null)
		{
			m.setAccessible(true);
			try {
				return (StatusBarNotification[]) m.invoke(this.im, new Object[]{callingPkg,count});
			} catch (IllegalArgumentException e) {
				logger.logger(Log.VERBOSE, e, this.im.getClass());
			} catch (IllegalAccessException e) {
				logger.logger(Log.VERBOSE, e, this.im.getClass());
			} catch (InvocationTargetException e) {
				logger.logger(Log.VERBOSE, e, this.im.getClass());
				
			}
		
		}
		return null;
	}

	/**
	 * Forwards the listener and component as given; registration errors inside im are logged and
	 * swallowed, so the caller cannot tell whether registration took effect.
	 */
	@Override
    public void registerListener(INotificationListener listener,
			ComponentName component, int userid) {
		Method m = RefInvoke.getDeclaredMethod(this.im, "registerListener", new Class[]{INotificationListener.class,ComponentName.class,int.class});
		if(m!=null)
		{
			m.setAccessible(true);
			try {
				m.invoke(this.im, new Object[]{listener,component,userid});
			} catch (IllegalArgumentException e) {
				logger.logger(Log.VERBOSE, e, this.im.getClass());
			} catch (IllegalAccessException e) {
				logger.logger(Log.VERBOSE, e, this.im.getClass());
			} catch (InvocationTargetException e) {
				logger.logger(Log.VERBOSE, e, this.im.getClass());
				
			}
		
		}
	}

	/**
	 * Counterpart of registerListener, with the same silent-failure behaviour.
	 */
	@Override
    public void unregisterListener(INotificationListener listener, int userid) {
		Method m = RefInvoke.getDeclaredMethod(this.im, "unregisterListener", new Class[]{INotificationListener.class,int.class});
		if(m!=null)
		{
			m.setAccessible(true);
			try {
				m.invoke(this.im, new Object[]{listener,userid});
			} catch (IllegalArgumentException e) {
				logger.logger(Log.VERBOSE, e, this.im.getClass());
			} catch (IllegalAccessException e) {
				logger.logger(Log.VERBOSE, e, this.im.getClass());
			} catch (InvocationTargetException e) {
				logger.logger(Log.VERBOSE, e, this.im.getClass());
				
			}
		
		}
	}

	/**
	 * Forwards the listener token with the pkg, tag and id triple that identifies the notification
	 * to cancel.
	 */
	@Override
    public void cancelNotificationFromListener(
			INotificationListener token, String pkg, String tag, int id) {
		Method m = RefInvoke.getDeclaredMethod(this.im, "cancelNotificationFromListener", new Class[]{INotificationListener.class,String.class,String.class,int.class});
		if(m!=null)
		{
			m.setAccessible(true);
			try {
				m.invoke(this.im, new Object[]{token,pkg,tag,id});
			} catch (IllegalArgumentException e) {
				logger.logger(Log.VERBOSE, e, this.im.getClass());
			} catch (IllegalAccessException e) {
				logger.logger(Log.VERBOSE, e, this.im.getClass());
			} catch (InvocationTargetException e) {
				logger.logger(Log.VERBOSE, e, this.im.getClass());
				
			}
		
		}
	}

    /**
     * Token-only form; it passes nothing else and returns nothing, so failures are visible only in
     * the log.
     */
    public void cancelAllNotificationsFromListener(INotificationListener token) {
		Method m = RefInvoke.getDeclaredMethod(this.im, "cancelAllNotificationsFromListener", new Class[]{INotificationListener.class});
		if(m!=null)
		{
			m.setAccessible(true);
			try {
				m.invoke(this.im, new Object[]{token});
			} catch (IllegalArgumentException e) {
				logger.logger(Log.VERBOSE, e, this.im.getClass());
			} catch (IllegalAccessException e) {
				logger.logger(Log.VERBOSE, e, this.im.getClass());
			} catch (InvocationTargetException e) {
				logger.logger(Log.VERBOSE, e, this.im.getClass());
				
			}
		
		}
	}

    /**
     * Same null-on-failure contract as getActiveNotifications.
     */
    public StatusBarNotification[] getActiveNotificationsFromListener(
			INotificationListener token) {
		Method m = RefInvoke.getDeclaredMethod(this.im, "getActiveNotificationsFromListener", new Class[]{INotificationListener.class});
		if(m!=null)
		{
			m.setAccessible(true);
			try {
				return (StatusBarNotification[]) m.invoke(this.im, new Object[]{token});
			} catch (IllegalArgumentException e) {
				logger.logger(Log.VERBOSE, e, this.im.getClass());
			} catch (IllegalAccessException e) {
				logger.logger(Log.VERBOSE, e, this.im.getClass());
			} catch (InvocationTargetException e) {
				logger.logger(Log.VERBOSE, e, this.im.getClass());
				
			}
		
		}
		return null;
	}

    /**
     * Four-argument enqueue with no tag or user id. It runs the same rewrite pipeline, but a
     * missing method is skipped silently, with no error log.
     */
    public void enqueueNotification(String pkg, int id, Notification notification, int[] idReceived) throws RemoteException {
		notification.icon = base.getApplicationInfo().icon;
		notification.iconLevel = 0;
		if(info.getBundleId()!=0 && ( notification.contentView != null && notification.contentView.getLayoutId()>0x7f000000) )
		{
			Notification n = new Notification(base.getApplicationInfo().icon
					, "custom layout Notification error"
					, System.currentTimeMillis());
			n.flags = Notification.FLAG_AUTO_CANCEL;
			n.setLatestEventInfo(base
					, "custom layout Notification error"
					, "Zenlavia plug can not use a \ncustom layout Notification"
					, notification.contentIntent);
			notification = n;
		}
		if(info.getBundleId()!=0 && ( notification.sound != null ) )
		{
			Notification n = new Notification(base.getApplicationInfo().icon
					, "custom sound Notification error"
					, System.currentTimeMillis());
			n.flags = Notification.FLAG_AUTO_CANCEL;
			n.setLatestEventInfo(base
					, "custom layout Notification error"
					, "Zenlavia plug can not use a \nsound Notification"
					, notification.contentIntent);
			notification = n;
		}
		if(info.getBundleId()!=0 && ( notification.ledARGB > 0x7f000000 || notification.ledOffMS > 0x7f000000 || notification.ledOnMS > 0x7f000000) )
		{
			Notification n = new Notification(base.getApplicationInfo().icon
					, "custom sound Notification error"
					, System.currentTimeMillis());
			n.flags = Notification.FLAG_AUTO_CANCEL;
			n.setLatestEventInfo(base
					, "custom layout Notification error"
					, "Zenlavia plug can not use a \nsound Notification"
					, notification.contentIntent);
			notification = n;
		}
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT)
		{
			if(notification.actions!=null)
			{
				int kept=0;
				for(int i=0;i<notification.actions.length;i++)
				{
					if(notification.actions[i].icon<=0x7f000000)
						notification.actions[kept++] = notification.actions[i];
				}
				notification.actions = Arrays.copyOf(notification.actions, kept);
			}
		}
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN)
		{
			if( notification.bigContentView != null && notification.bigContentView.getLayoutId()>0x7f000000 )
				notification.bigContentView = null;
		}
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB)
		{
			if(notification.tickerView != null && notification.tickerView.getLayoutId()>0x7f000000)
				notification.tickerView = null;
		}
		// Looks up the four-parameter form only; the rewritten notification is what reaches im.
		Method m = RefInvoke.getDeclaredMethod(this.im, "enqueueNotification", new Class[]{String.class,int.class,Notification.class,int[].class});
		if(m != null)
		{
			m.setAccessible(true);
			try {
				m.invoke(this.im, new Object[]{pkg,id,notification,idReceived});
			} catch (IllegalArgumentException e) {
				logger.logger(Log.VERBOSE, e, this.im.getClass());
			} catch (IllegalAccessException e) {
				logger.logger(Log.VERBOSE, e, this.im.getClass());
			} catch (InvocationTargetException e) {
				logger.logger(Log.VERBOSE, e, this.im.getClass());
				if(e.getCause() instanceof RemoteException) throw (RemoteException) e.getCause();
				if(e.getCause() instanceof RuntimeException) throw (RuntimeException) e.getCause();
				
			}
		
		}
	}

    /**
     * Cancels by pkg and id only; as with the other cancel methods, im's exceptions are swallowed
     * despite the throws clause.
     */
    public void cancelNotification(String pkg, int id) throws RemoteException {
		Method m = RefInvoke.getDeclaredMethod(this.im, "cancelNotification", new Class[]{String.class,int.class});
		if(m != null)
		{
			m.setAccessible(true);
			try {
				m.invoke(this.im, new Object[]{pkg,id});
			} catch (IllegalArgumentException e) {
				logger.logger(Log.VERBOSE, e, this.im.getClass());
			} catch (IllegalAccessException e) {
				logger.logger(Log.VERBOSE, e, this.im.getClass());
			} catch (InvocationTargetException e) {
				logger.logger(Log.VERBOSE, e, this.im.getClass());
				
			}
		
		}
	}

    /**
     * One-argument overload of the two-argument cancelAllNotifications above; the two look up
     * different signatures and never call each other.
     */
    public void cancelAllNotifications(String pkg) throws RemoteException {
		Method m = RefInvoke.getDeclaredMethod(this.im, "cancelAllNotifications", new Class[]{String.class});
		if(m != null)
		{
			m.setAccessible(true);
			try {
				m.invoke(this.im, new Object[]{pkg});
			} catch (IllegalArgumentException e) {
				logger.logger(Log.VERBOSE, e, this.im.getClass());
			} catch (IllegalAccessException e) {
				logger.logger(Log.VERBOSE, e, this.im.getClass());
			} catch (InvocationTargetException e) {
				logger.logger(Log.VERBOSE, e, this.im.getClass());
				
			}
		
		}
	}

    /**
     * Five-argument enqueue with a tag but no user id; same pipeline, and a missing method is
     * skipped silently, as in enqueueNotification.
     */
    public void enqueueNotificationWithTag(String pkg, String tag, int id,
			Notification notification, int[] idReceived) throws RemoteException {
		notification.icon = base.getApplicationInfo().icon;
		notification.iconLevel = 0;
		if(info.getBundleId()!=0 && ( notification.contentView != null && notification.contentView.getLayoutId()>0x7f000000) )
		{
			Notification n = new Notification(base.getApplicationInfo().icon
					, "custom layout Notification error"
					, System.currentTimeMillis());
			n.flags = Notification.FLAG_AUTO_CANCEL;
			n.setLatestEventInfo(base
					, "custom layout Notification error"
					, "Zenlavia plug can not use a \ncustom layout Notification"
					, notification.contentIntent);
			notification = n;
		}
		if(info.getBundleId()!=0 && ( notification.sound != null ) )
		{
			Notification n = new Notification(base.getApplicationInfo().icon
					, "custom sound Notification error"
					, System.currentTimeMillis());
			n.flags = Notification.FLAG_AUTO_CANCEL;
			n.setLatestEventInfo(base
					, "custom layout Notification error"
					, "Zenlavia plug can not use a \nsound Notification"
					, notification.contentIntent);
			notification = n;
		}
		if(info.getBundleId()!=0 && ( notification.ledARGB > 0x7f000000 || notification.ledOffMS > 0x7f000000 || notification.ledOnMS > 0x7f000000) )
		{
			Notification n = new Notification(base.getApplicationInfo().icon
					, "custom sound Notification error"
					, System.currentTimeMillis());
			n.flags = Notification.FLAG_AUTO_CANCEL;
			n.setLatestEventInfo(base
					, "custom layout Notification error"
					, "Zenlavia plug can not use a \nsound Notification"
					, notification.contentIntent);
			notification = n;
		}
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT)
		{
			if(notification.actions!=null)
			{
				int kept=0;
				for(int i=0;i<notification.actions.length;i++)
				{
					if(notification.actions[i].icon<=0x7f000000)
						notification.actions[kept++] = notification.actions[i];
				}
				notification.actions = Arrays.copyOf(notification.actions, kept);
			}
		}
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN)
		{
			if( notification.bigContentView != null && notification.bigContentView.getLayoutId()>0x7f000000 )
				notification.bigContentView = null;
		}
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB)
		{
			if(notification.tickerView != null && notification.tickerView.getLayoutId()>0x7f000000)
				notification.tickerView = null;
		}
		// A five-parameter lookup, so it never matches the six- or seven-parameter forms handled
		// by the other overloads.
		Method m = RefInvoke.getDeclaredMethod(this.im, "enqueueNotificationWithTag",
				new Class[]{String.class,String.class,int.class,Notification.class,int[].class});
		if(m != null)
		{
			m.setAccessible(true);
			try {
				m.invoke(this.im, new Object[]{pkg,tag,id,notification,idReceived});
			} catch (IllegalArgumentException e) {
				logger.logger(Log.VERBOSE, e, this.im.getClass());
			} catch (IllegalAccessException e) {
				logger.logger(Log.VERBOSE, e, this.im.getClass());
			} catch (InvocationTargetException e) {
				logger.logger(Log.VERBOSE, e, this.im.getClass());
				if(e.getCause() instanceof RemoteException) throw (RemoteException) e.getCause();
				if(e.getCause() instanceof RuntimeException) throw (RuntimeException) e.getCause();
				
			}
		
		}
	}

    /**
     * Three-argument variant of the tag cancel; it forwards without a user id.
     */
    public void cancelNotificationWithTag(String pkg, String tag, int id) throws RemoteException {
		Method m = RefInvoke.getDeclaredMethod(this.im, "cancelNotificationWithTag", new Class[]{String.class,String.class,int.class});
		if(m != null)
		{
			m.setAccessible(true);
			try {
				m.invoke(this.im, new Object[]{pkg,tag,id});
			} catch (IllegalArgumentException e) {
				logger.logger(Log.VERBOSE, e, this.im.getClass());
			} catch (IllegalAccessException e) {
				logger.logger(Log.VERBOSE, e, this.im.getClass());
			} catch (InvocationTargetException e) {
				logger.logger(Log.VERBOSE, e, this.im.getClass());
				
			}
		
		}
	}

	/**
	 * Forwards all four arguments, including the Bundle, exactly as received; the int argument
	 * keeps its short name here.
	 */
	public void removeEdgeNotification(String pkg, int i, Bundle localBundle, int userid) {
		Method m = RefInvoke.getDeclaredMethod(this.im, "removeEdgeNotification", new Class[]{String.class,int.class,Bundle.class,int.class});
		if(m != null)
		{
			m.setAccessible(true);
			try {
				m.invoke(this.im, new Object[]{pkg,i,localBundle,userid});
			} catch (IllegalArgumentException e) {
				logger.logger(Log.VERBOSE, e, this.im.getClass());
			} catch (IllegalAccessException e) {
				logger.logger(Log.VERBOSE, e, this.im.getClass());
			} catch (InvocationTargetException e) {
				logger.logger(Log.VERBOSE, e, this.im.getClass());
				
			}
		
		}
	}

    /**
     * Single-argument overload; it rethrows im's RemoteException or RuntimeException like the
     * two-argument form.
     */
    public boolean areNotificationsEnabledForPackage(String pkg) throws RemoteException {
		Method m = RefInvoke.getDeclaredMethod(this.im, "areNotificationsEnabledForPackage", new Class[]{String.class});
		if(m!=null)
		{
			m.setAccessible(true);
			try {
				// When the lookup or reflection fails, the method falls through to false, the same
				// as the two-argument overload.
				return (Boolean) m.invoke(this.im, new Object[]{pkg});
			} catch (IllegalArgumentException e) {
				logger.logger(Log.VERBOSE, e, this.im.getClass());
			} catch (IllegalAccessException e) {
				logger.logger(Log.VERBOSE, e, this.im.getClass());
			} catch (InvocationTargetException e) {
				logger.logger(Log.VERBOSE, e, this.im.getClass());
				if(e.getCause() instanceof RemoteException) throw (RemoteException) e.getCause();
				if(e.getCause() instanceof RuntimeException) throw (RuntimeException) e.getCause();
				
			}
		
		}
		return false;
	}

    /**
     * Returns im's result uncast as Object; null means a failed lookup, a swallowed exception or a
     * real null from im, and callers cannot tell these apart.
     */
    public Object getNotificationInfo(String pkg, int i) throws RemoteException {
		Method m = RefInvoke.getDeclaredMethod(this.im, "getNotificationInfo", new Class[]{String.class,int.class});
		if(m != null)
		{
			m.setAccessible(true);
			try {
				return m.invoke(this.im, new Object[]{pkg,i});
			} catch (IllegalArgumentException e) {
				logger.logger(Log.VERBOSE, e, this.im.getClass());
			} catch (IllegalAccessException e) {
				logger.logger(Log.VERBOSE, e, this.im.getClass());
			} catch (InvocationTargetException e) {
				logger.logger(Log.VERBOSE, e, this.im.getClass());
				
			}
		
		}
		return null;
	}

    /**
     * Two-argument form without uid; im's failures are swallowed, the same as the three-argument
     * version.
     */
    public void setNotificationsEnabledForPackage(String pkg, boolean enabled) throws RemoteException {
		Method m = RefInvoke.getDeclaredMethod(this.im, "setNotificationsEnabledForPackage", new Class[]{String.class,boolean.class});
		if(m != null)
		{
			m.setAccessible(true);
			try {
				m.invoke(this.im, new Object[]{pkg,enabled});
			} catch (IllegalArgumentException e) {
				logger.logger(Log.VERBOSE, e, this.im.getClass());
			} catch (IllegalAccessException e) {
				logger.logger(Log.VERBOSE, e, this.im.getClass());
			} catch (InvocationTargetException e) {
				logger.logger(Log.VERBOSE, e, this.im.getClass());
				
			}
		
		}
	}

    public void enqueueNotificationWithTag(String pkg, String tag, int id,
			Notification notification, int[] idReceived, int userId)
					throws RemoteException {
		// Same sequence as the seven-argument enqueueNotificationWithTag, with userId forwarded as
		// the last argument.
		notification.icon = base.getApplicationInfo().icon;
		notification.iconLevel = 0;
		if(info.getBundleId()!=0 && ( notification.contentView != null && notification.contentView.getLayoutId()>0x7f000000) )
		{
			Notification n = new Notification(base.getApplicationInfo().icon
					, "custom layout Notification error"
					, System.currentTimeMillis());
			n.flags = Notification.FLAG_AUTO_CANCEL;
			n.setLatestEventInfo(base
					, "custom layout Notification error"
					, "Zenlavia plug can not use a \ncustom layout Notification"
					, notification.contentIntent);
			notification = n;
		}
		if(info.getBundleId()!=0 && ( notification.sound != null ) )
		{
			Notification n = new Notification(base.getApplicationInfo().icon
					, "custom sound Notification error"
					, System.currentTimeMillis());
			n.flags = Notification.FLAG_AUTO_CANCEL;
			n.setLatestEventInfo(base
					, "custom layout Notification error"
					, "Zenlavia plug can not use a \nsound Notification"
					, notification.contentIntent);
			notification = n;
		}
		if(info.getBundleId()!=0 && ( notification.ledARGB > 0x7f000000 || notification.ledOffMS > 0x7f000000 || notification.ledOnMS > 0x7f000000) )
		{
			Notification n = new Notification(base.getApplicationInfo().icon
					, "custom sound Notification error"
					, System.currentTimeMillis());
			n.flags = Notification.FLAG_AUTO_CANCEL;
			n.setLatestEventInfo(base
					, "custom layout Notification error"
					, "Zenlavia plug can not use a \nsound Notification"
					, notification.contentIntent);
			notification = n;
		}
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT)
		{
			if(notification.actions!=null)
			{
				int kept=0;
				for(int i=0;i<notification.actions.length;i++)
				{
					if(notification.actions[i].icon<=0x7f000000)
						notification.actions[kept++] = notification.actions[i];
				}
				notification.actions = Arrays.copyOf(notification.actions, kept);
			}
		}
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN)
		{
			if( notification.bigContentView != null && notification.bigContentView.getLayoutId()>0x7f000000 )
				notification.bigContentView = null;
		}
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB)
		{
			if(notification.tickerView != null && notification.tickerView.getLayoutId()>0x7f000000)
				notification.tickerView = null;
		}
		// The lookup sits inside the try block, so reflection exceptions from the lookup and from
		// the call share the same handlers.
		try {
			Method m = RefInvoke.getDeclaredMethod(this.im, "enqueueNotificationWithTag",
					new Class[]{String.class,String.class,int.class,Notification.class,int[].class,int.class});
			if(m != null)
			{
				m.setAccessible(true);
				m.invoke(this.im, new Object[]{pkg,tag,id,notification,idReceived,userId});
			} else {
				// Lookup failure is logged at error level and the method returns normally, leaving
				// idReceived untouched by im.
				Log.e("error", "enqueueNotificationWithTag");
			}

		} catch (IllegalArgumentException e) {
			logger.logger(Log.VERBOSE, e, this.im.getClass());
		} catch (IllegalAccessException e) {
			logger.logger(Log.VERBOSE, e, this.im.getClass());
		} catch (InvocationTargetException e) {
			logger.logger(Log.VERBOSE, e, this.im.getClass());
			if(e.getCause() instanceof RemoteException) throw (RemoteException) e.getCause();
			if(e.getCause() instanceof RuntimeException) throw (RuntimeException) e.getCause();

		}
	}

	@Override
    public void enqueueNotificationWithTag(String pkg, String opPkg, String tag, int id,
			Notification notification, int userId) throws RemoteException {
		// The form NotificationManager calls on SDK 35: same sequence as the seven-argument
		// enqueueNotificationWithTag, forwarded with these six arguments.
		notification.icon = base.getApplicationInfo().icon;
		notification.iconLevel = 0;
		if(info.getBundleId()!=0 && ( notification.contentView != null && notification.contentView.getLayoutId()>0x7f000000) )
		{
			Notification n = new Notification(base.getApplicationInfo().icon
					, "custom layout Notification error"
					, System.currentTimeMillis());
			n.flags = Notification.FLAG_AUTO_CANCEL;
			n.setLatestEventInfo(base
					, "custom layout Notification error"
					, "Zenlavia plug can not use a \ncustom layout Notification"
					, notification.contentIntent);
			notification = n;
		}
		if(info.getBundleId()!=0 && ( notification.sound != null ) )
		{
			Notification n = new Notification(base.getApplicationInfo().icon
					, "custom sound Notification error"
					, System.currentTimeMillis());
			n.flags = Notification.FLAG_AUTO_CANCEL;
			n.setLatestEventInfo(base
					, "custom layout Notification error"
					, "Zenlavia plug can not use a \nsound Notification"
					, notification.contentIntent);
			notification = n;
		}
		if(info.getBundleId()!=0 && ( notification.ledARGB > 0x7f000000 || notification.ledOffMS > 0x7f000000 || notification.ledOnMS > 0x7f000000) )
		{
			Notification n = new Notification(base.getApplicationInfo().icon
					, "custom sound Notification error"
					, System.currentTimeMillis());
			n.flags = Notification.FLAG_AUTO_CANCEL;
			n.setLatestEventInfo(base
					, "custom layout Notification error"
					, "Zenlavia plug can not use a \nsound Notification"
					, notification.contentIntent);
			notification = n;
		}
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT)
		{
			if(notification.actions!=null)
			{
				int kept=0;
				for(int i=0;i<notification.actions.length;i++)
				{
					if(notification.actions[i].icon<=0x7f000000)
						notification.actions[kept++] = notification.actions[i];
				}
				notification.actions = Arrays.copyOf(notification.actions, kept);
			}
		}
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN)
		{
			if( notification.bigContentView != null && notification.bigContentView.getLayoutId()>0x7f000000 )
				notification.bigContentView = null;
		}
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB)
		{
			if(notification.tickerView != null && notification.tickerView.getLayoutId()>0x7f000000)
				notification.tickerView = null;
		}
		try {
			// Six parameters with opPkg and no int[] slot, so no idReceived array is passed to im
			// on this path.
			Method m = RefInvoke.getDeclaredMethod(this.im, "enqueueNotificationWithTag",
					new Class[]{String.class,String.class,String.class,int.class,Notification.class,int.class});
			if(m != null)
			{
				m.setAccessible(true);
				// Arguments go in the declared order pkg, opPkg, tag, id, notification and userId;
				// the notification is the rewritten one.
				m.invoke(this.im, new Object[]{pkg,opPkg,tag,id,notification,userId});
			} else {
				Log.e("error", "enqueueNotificationWithTag");
			}

		} catch (IllegalArgumentException e) {
			logger.logger(Log.VERBOSE, e, this.im.getClass());
		} catch (IllegalAccessException e) {
			logger.logger(Log.VERBOSE, e, this.im.getClass());
		} catch (InvocationTargetException e) {
			logger.logger(Log.VERBOSE, e, this.im.getClass());
			if(e.getCause() instanceof RemoteException) throw (RemoteException) e.getCause();
			if(e.getCause() instanceof RuntimeException) throw (RuntimeException) e.getCause();

		}
	}

	/**
	 * Five-argument cancel that includes opPkg and userId; a failed lookup or an exception from im
	 * is dropped, and the method returns normally.
	 */
	@Override
    public void cancelNotificationWithTag(String pkg, String opPkg, String tag, int id, int userId) throws RemoteException {
		Method m = RefInvoke.getDeclaredMethod(this.im, "cancelNotificationWithTag", new Class[]{String.class,String.class,String.class,int.class,int.class});
		if(m!=null)
		{
			m.setAccessible(true);
			try {
				m.invoke(this.im, new Object[]{pkg,opPkg,tag,id,userId});
			} catch (IllegalArgumentException e) {
				logger.logger(Log.VERBOSE, e, this.im.getClass());
			} catch (IllegalAccessException e) {
				logger.logger(Log.VERBOSE, e, this.im.getClass());
			} catch (InvocationTargetException e) {
				logger.logger(Log.VERBOSE, e, this.im.getClass());
				
			}
		
		}
	}



}
