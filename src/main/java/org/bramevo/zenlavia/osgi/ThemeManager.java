/*
 * Tracks which bundle supplies the app theme and which theme resource id to use. Both are kept as
 * text properties in Oscar under two keys. When Settering's open-theme flag is off, lookups fall
 * back to bundle 0 and the system application theme. start registers RegThemeChengeListener and
 * ThemeControl services and adds a synchronous bundle listener. That listener reverts to bundle 0
 * when the theme bundle is uninstalled and drops listeners of stopped or uninstalled bundles.
 * setThemeBundle updates the properties, and this class, itself an OnThemeChengeListener, fans
 * beforeChenge and afterChenged out to every registered listener.
 */
package org.bramevo.zenlavia.osgi;

import android.content.Context;
import android.content.res.Resources;

import java.util.ArrayList;
import java.util.List;

import org.zenlavia.Bundle.Theme.OnThemeChengeListener;
import org.zenlavia.Bundle.Theme.RegThemeChengeListener;
import org.zenlavia.Bundle.Theme.ThemeControl;
import org.cymeza.androidPlugin.util.Settering;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleEvent;
import org.osgi.framework.BundleException;
import org.osgi.framework.ServiceRegistration;
import org.osgi.framework.SynchronousBundleListener;
import org.bramevo.zenlavia.BundleImpl;
import org.bramevo.zenlavia.BundleInfo;
import org.bramevo.zenlavia.Oscar;
import org.bramevo.moduleloader.ModuleClassLoader;
import org.bramevo.moduleloader.MyPluginClassLoader;

/**
 * 主题属性管理器
 */
public class ThemeManager implements BundleActivator,OnThemeChengeListener
{
	/**
	 * Property key whose value is the theme bundle id as decimal text.
	 */
	private static String theme = "DFWWEDZDFSEFDSD";
	/**
	 * Property key whose value is the theme resource id as decimal text.
	 */
	private static String themeid = "FFSEXSFFESEEFF";
	/**
	 * The constructor also assigns this, so the most recently constructed instance is what
	 * getInstance returns.
	 */
	private static ThemeManager _instance = null;
	/**
	 * Cached context of the theme bundle; setThemeBundle clears it so the next getThemeContext
	 * reloads it.
	 */
	private Context Themecontext = null;						// 主题上下文
	
	private Oscar oscar = null;
	
	private ImpThemeControl imp = null;
	private ImpRegThemeChengeListener impListener = null;
	private ServiceRegistration m_reg_tc = null;
	private ServiceRegistration m_reg_rc = null;
	
	public static synchronized ThemeManager getInstance(Oscar oscar)
	{
        if (_instance == null){
            _instance = new ThemeManager(oscar);
        }
        return _instance;
    }
	
	/**
	 * Registered listeners tagged with owning bundle ids; every access locks on this list.
	 */
	private ArrayList<BundleOnThemeListener> mBundleOnThemeListeners = new ArrayList<BundleOnThemeListener>();
	
	public ThemeManager(Oscar oscar)
	{
		this.oscar = oscar;
		_instance = this;
	}
	
	/**
	 * 是否有改变主题
	 */
	public boolean isChengeTheme()
	{
		// Bundle 0 is returned when themes are off, no id is stored, or the stored id has no
		// bundle.
		if (getThememBundle().getBundleId()==0) {
			return false;
		}
		return true;
	}
	
	/**
	 * 获取主题包 资源
	 */
	public Resources getThemeResources()
	{
		BundleImpl bi = getThememBundle();
		return bi.getInfo().getResources();
	}
	
	/**
	 * 获取主题包 上下文信息
	 */
	public Context getThemeContext()
	{
		// Served from the cache until setThemeBundle resets it.
		if(Themecontext!=null)
		{
			return Themecontext;
		}
		BundleImpl bi = getThememBundle();
		return Themecontext = bi.getInfo().getAndroidContext();
	}
	
	/**获取主题包主题信息id*/
	public int getResid()
	{
		// With themes off, the stored id is ignored and the system application theme is used.
		if (!Settering.getInstance().isOpenTheme())
		{
			return oscar.getSystemApplicationInfo().theme;
		}
		BundleImpl bi = getThememBundle();
		// A stored id overrides the bundle's package theme; both a missing value and the text
		// "null" count as unset, e.g. "7" yields 7. Non-numeric text makes Integer.parseInt throw.
		String idstr = oscar.getProperty().getProperty(themeid);
		int id=0;
		// Bundles without package info fall back to the system application theme.
		if (bi.getInfo().getPackageInfo()!=null)
		{
			id = bi.getInfo().getPackageInfo().applicationInfo.theme;
		}
		else
		{
			id = oscar.getSystemApplicationInfo().theme;
		}
		if(idstr!=null&&!idstr.equals("null"))
		{
			id = Integer.parseInt(idstr);
		}
		return id;
	}
	
	/**获取主题包*/
	public BundleImpl getThememBundle()
	{
		// Missing property means bundle 0; non-numeric text makes Long.parseLong throw
		// NumberFormatException.
		String idstr = oscar.getProperty().getProperty(theme);
		long id=0;
		if(idstr!=null)
		{
			id = Long.parseLong(idstr);
		}
		// The flag check overrides any stored id.
		if (!Settering.getInstance().isOpenTheme())
		{
			id = 0;
		}
		Bundle b = oscar.getBundle(id);
		if (b!=null)
		{
			// Only INSTALLED or RESOLVED bundles get started. A failed start is ignored and the
			// bundle is returned anyway.
			if (b.getState() != Bundle.ACTIVE && b.getState() != Bundle.STARTING && b.getState() != Bundle.STOPPING && b.getState() != Bundle.UNINSTALLED) {
				try {
					b.start();
				} catch (BundleException e1) {
				}
			}
			return (BundleImpl)b;
		}
		return (BundleImpl)oscar.getBundle(0);
	}
	
	/**设置主题包*/
	public boolean setThemeBundle(Bundle bundle)
	{
		return setThemeBundle(bundle,null);
	}
	/**设置主题包*/
	public boolean setThemeBundle(Bundle bundle,String themeID)
	{
		// Non-short-circuit |, so both sides are evaluated. A null bundle or themes off returns
		// false and changes nothing.
		if (bundle==null | !Settering.getInstance().isOpenTheme()) return false;
		int tresid = 0;
		// A null or "null" themeID is reported to listeners as target id 0.
		if (themeID!=null&&!themeID.equals("null"))
		{
			tresid = Integer.parseInt(themeID);
		}
		// beforeChenge receives the current bundle and id read before the properties change.
		// afterChenged gets them recomputed after the writes, so it sees the new bundle and the id
		// getResid now resolves.
		beforeChenge(getThememBundle(), getResid(), bundle, tresid);
		oscar.getProperty().setProperty(theme, bundle.getBundleId()+"");
		oscar.getProperty().setProperty(themeid, themeID);
		Themecontext = null;
		afterChenged(getThememBundle(), getResid());
		return true;
	}
	
	@Override
	public void start(BundleContext context) throws Exception
	{
		// Created first because ImpThemeControl is given this registration object.
		impListener = new ImpRegThemeChengeListener();
		m_reg_rc = context.registerService(RegThemeChengeListener.class.getName(),impListener, null);
		imp = new ImpThemeControl(this,oscar,context,impListener);
		m_reg_tc = context.registerService(ThemeControl.class.getName(),imp, null);
		
		
		context.addBundleListener(new SynchronousBundleListener(){
			@Override
			public void bundleChanged(BundleEvent event) 
			{
				// Uninstalling the current theme bundle reverts to bundle 0 through
				// setThemeBundle, which itself does nothing while themes are off. The bundle's
				// listeners are removed in either case.
				if(BundleEvent.UNINSTALLED == event.getType())
				{
					String idstr = oscar.getProperty().getProperty(theme);
					long id=0;
					if(idstr!=null)
					{
						id = Long.parseLong(idstr);
					}
					
					if (id == event.getBundle().getBundleId())
					{
						Bundle b =  oscar.getBundle(0);
						setThemeBundle(b);
					}
					impListener.unregisterOnThemeListener(event.getBundle());
				}
				else if(BundleEvent.STOPPED == event.getType())
				{
					impListener.unregisterOnThemeListener(event.getBundle());
				}
			}
		});
	}
	
	@Override
	public void stop(BundleContext context) throws Exception
	{
		m_reg_tc.unregister();
		m_reg_rc.unregister();
	}
	
	/**
	 * BundleID stays 0 when the owning bundle could not be determined.
	 */
	class BundleOnThemeListener
	{
		long BundleID = 0;
		OnThemeChengeListener listener = null;
	}
	
	/**
	 * Returns a separate list, so callers can remove the matches from the shared list afterwards.
	 */
	private List<BundleOnThemeListener> getThemeListeners(long bundleid)
	{
		List<BundleOnThemeListener> bbs = new ArrayList<BundleOnThemeListener>();
		synchronized (mBundleOnThemeListeners)
		{
			for (int i = 0; i < mBundleOnThemeListeners.size(); i++)
			{
				BundleOnThemeListener bb = mBundleOnThemeListeners.get(i);
				if (bb.BundleID==bundleid)
				{
					bbs.add(bb);
				}
			}
		}
		return bbs;
	}
	private BundleOnThemeListener getThemeListener(long bundleid,OnThemeChengeListener callback)
	{
		synchronized (mBundleOnThemeListeners)
		{
			for (int i = 0; i < mBundleOnThemeListeners.size(); i++)
			{
				BundleOnThemeListener bb = mBundleOnThemeListeners.get(i);
				if (bb.BundleID==bundleid&&bb.listener.equals(callback))
				{
					return bb;
				}
			}
		}
		return null;
	}
	/**
	 * Matches by listener alone, across all bundles; used to skip duplicate registrations and for
	 * unregistration.
	 */
	private BundleOnThemeListener getThemeListener(OnThemeChengeListener callback)
	{
		synchronized (mBundleOnThemeListeners)
		{
			for (int i = 0; i < mBundleOnThemeListeners.size(); i++)
			{
				BundleOnThemeListener bb = mBundleOnThemeListeners.get(i);
				if (bb.listener.equals(callback))
				{
					return bb;
				}
			}
		}
		return null;
	}
	
	private class ImpRegThemeChengeListener implements RegThemeChengeListener
	{
		public void registerOnThemeListener(OnThemeChengeListener listener) 
		{
			BundleOnThemeListener olistener = getThemeListener(listener);
			if(olistener!=null)
			{// 已经注册过了 就不注册了
				return ;
			}
			// 考虑一下插件，也就是插件自身注册回调的，调回调是，属于本插件的。
			synchronized (mBundleOnThemeListeners) 
			{
				BundleOnThemeListener blistener = new BundleOnThemeListener();
				// The owner is looked up only for listeners loaded by a plugin class loader;
				// listeners from any other loader keep bundle id 0.
				ClassLoader mcl = listener.getClass().getClassLoader();
				if (mcl instanceof MyPluginClassLoader)
				{
					ModuleClassLoader mcl1 = ((MyPluginClassLoader)mcl).getFather();
					
					BundleImpl bundle = (BundleImpl)oscar.getBundle(BundleInfo.getBundleIdFromModuleId(mcl1.getM_module().getId()));
					if(bundle!=null)
					{
						blistener.BundleID = bundle.getBundleId();
					}
				}
				blistener.listener = listener;
				mBundleOnThemeListeners.add(blistener);
			}
		}

		public void unregisterOnThemeListener(OnThemeChengeListener listener) 
		{
			BundleOnThemeListener olistener = getThemeListener(listener);
			if(olistener!=null)
			{
				synchronized (mBundleOnThemeListeners) 
				{
					mBundleOnThemeListeners.remove(olistener);
				}
			}
		}

		/**
		 * Removes every entry owned by bundle b, so a stopped or uninstalled bundle gets no
		 * further callbacks.
		 */
		public void unregisterOnThemeListener(Bundle b) 
		{
			List<BundleOnThemeListener> bbs = getThemeListeners(b.getBundleId());
			synchronized (mBundleOnThemeListeners) 
			{
				for (int i = 0; i < bbs.size(); i++)
				{
					mBundleOnThemeListeners.remove(bbs.get(i));
				}
			}
		}

	};

	  /**
	   * Copies the list under the lock so callbacks run without holding it; returns null when
	   * nothing is registered.
	   */
	  private Object[] collectThemeListeners() 
	  {
		    Object[] callbacks = null;
		    synchronized (mBundleOnThemeListeners) 
		    {
		      if (mBundleOnThemeListeners.size() > 0) 
		      {
		        callbacks = mBundleOnThemeListeners.toArray();
		      }
		    }
		    return callbacks;
	  }
	
	@Override
	public void beforeChenge(Bundle b,int resid,Bundle tob,int toresid) 
	{
		Object[] callbacks = collectThemeListeners();
		if (callbacks!=null)
		{
			// Each entry is an internal BundleOnThemeListener; the call goes to its wrapped
			// listener.
			for (int i = 0; i < callbacks.length; i++)
			{
				((BundleOnThemeListener) callbacks[i]).listener.beforeChenge(b,resid,tob,toresid);
			}
		}
	}

	@Override
	public void afterChenged(Bundle tob,int toresid) 
	{
		Object[] callbacks = collectThemeListeners();
		if (callbacks!=null)
		{
			// Same snapshot as beforeChenge, taken again, so a listener added during beforeChenge
			// also gets afterChenged.
			for (int i = 0; i < callbacks.length; i++)
			{
				((BundleOnThemeListener) callbacks[i]).listener.afterChenged(tob,toresid);
			}
		}
	}

}
