/*
 * Routes content-provider calls aimed at plugin authorities to providers declared in plugin
 * bundles. It publishes itself as both the ProxyProvider and DefualtProvider services and keeps
 * one mProvider record per manifest provider of each bundle it sees. Whenever records are added or
 * removed, it refreshes the authority list of the host proxy provider. The host provider handed to
 * onCreate is the one whose authorities are rewritten; until then, changes are only recorded. Each
 * CRUD call picks the record by the URI's authority and creates the plugin's provider on first
 * use, starting its bundle if needed.
 */
package org.bramevo.ContentProviderHandler;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.zenlavia.app.ProxyProvider;
import org.cymeza.androidPlugin.util.PlugInfo;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleEvent;
import org.osgi.framework.ServiceRegistration;
import org.osgi.framework.SynchronousBundleListener;
import org.bramevo.zenlavia.BundleImpl;
import org.bramevo.zenlavia.Oscar;
import org.bramevo.moduleloader.Smith;

public class ContentProviderManager implements BundleActivator,ProxyProvider,DefualtProvider {
	private static final String TAG="ContentProviderManager";
	/**
	 * Both registrations are kept so stop can withdraw them; they stay null until start runs.
	 */
	private ServiceRegistration m_reg=null;
	private ServiceRegistration m_reg_1=null;
	private Oscar oscar=null;
	private ArrayList<mProvider> mprovider=new ArrayList<mProvider>();
	/**
	 * Host proxy provider set by onCreate; while null, initContentProviderAuth does nothing.
	 */
	private ContentProvider provider=null;
	/**
	 * One manifest provider of one bundle; its instance is created lazily by getContentProvider.
	 */
	class mProvider
	{
		long BundleID=-1;
		private ContentProvider provider=null;
		ProviderInfo providerinfo=null;
		
		public synchronized ContentProvider getContentProvider()
		{
			// Created on the first call and reused afterwards. A null result, from a missing
			// bundle, a bundle that fails to start or an unloadable class, is not kept, so later
			// calls try again.
			if(provider==null){
				BundleImpl bundle=(BundleImpl) oscar.getBundle(BundleID);
				if (bundle != null) {
					if (bundle.getState() != Bundle.ACTIVE) {
						try {
							bundle.start();
						} catch (Exception e) {
							e.printStackTrace();
							return null;
						}
					}	
					provider=CreateContentProvider(bundle, providerinfo);
					if(provider!=null){
						// Gives the plugin provider the bundle's own context and its manifest
						// info; on Android, attachInfo also calls the provider's onCreate.
						provider.attachInfo(bundle.getInfo().getAndroidContext(), providerinfo);
					}
				}	
			}
			return provider;
		}
		
		/**
		 * 返回此Provider旗下 所有authorities
		 */
		protected final String[] getAuthorities()
		{
			if(providerinfo==null){
				return null;
			}
			String[] mAuthorities = null;
			String authorities = providerinfo.authority;
			if (authorities != null) {
				if (authorities.indexOf(';') == -1) {
					mAuthorities = new String[] { authorities };
				} else {
					mAuthorities = authorities.split(";");
				}
			}
			return mAuthorities;
		}
	}
	public ContentProviderManager(Oscar oscar) {
		super();
		this.oscar=oscar;
	}
	@Override
	public void start(BundleContext context) throws Exception {
		m_reg=context.registerService(ProxyProvider.class.getName(), this,null);
		m_reg_1=context.registerService(DefualtProvider.class.getName(), this,null);

		// Bundles already present are recorded here; later installs, updates and uninstalls arrive
		// through the listener below.
		Bundle[] bs=context.getBundles();
		for(int i=0;i<bs.length;i++){
			registerProviderForBundle((BundleImpl)bs[i]);
		}
		context.addBundleListener(new SynchronousBundleListener() {
			@Override
			public void bundleChanged(BundleEvent event) {
				if(BundleEvent.UNINSTALLED==event.getType()){
					unregisterProviderForBundle(event.getBundle().getBundleId());
				}else if(BundleEvent.INSTALLED==event.getType()){
					registerProviderForBundle((BundleImpl)event.getBundle());
				}else if(BundleEvent.UPDATED==event.getType()){
					// An update drops the old records and re-reads the manifest, so authorities
					// and class names follow the updated manifest.
					unregisterProviderForBundle(event.getBundle().getBundleId());
					registerProviderForBundle((BundleImpl)event.getBundle());
				}


			}
		});
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		m_reg.unregister();
		m_reg_1.unregister();
		
	}
	/**
	 * Appends one record per manifest provider without checking for existing ones, then pushes the
	 * enlarged authority list to the host provider. A bundle with no manifest info adds nothing
	 * and leaves the host list untouched.
	 */
	private void registerProviderForBundle(BundleImpl bundle)
	{					
		PlugInfo pi=bundle.getInfo().getAndroidManifest();
		if(pi==null)return;
		java.util.List<ProviderInfo> providers=pi.getProviders();			
		for(int i=0;i<providers.size();i++){
			mProvider rs=new mProvider();
			rs.BundleID=bundle.getBundleId();
			rs.providerinfo=(providers.get(i));
			synchronized (mprovider) {	
				mprovider.add(rs);
			}
		}
		initContentProviderAuth(provider);
	}//end private void registerProviderForBundle(BundleImpl bundle)
	private void unregisterProviderForBundle(long bundleid){
		removeByID(bundleid);
		initContentProviderAuth(provider);
	}
	/**
	 * Loads the class named in the ProviderInfo from the bundle's module class loader and creates
	 * it through its no-argument constructor. Every failure, including a bundle that won't start,
	 * is printed and turned into null.
	 */
	private ContentProvider CreateContentProvider(BundleImpl bundle,ProviderInfo info)
	{
		if(bundle!=null){
			if(bundle.getState()!=Bundle.ACTIVE){
				try {
					bundle.start();
				} catch(Exception e){
					e.printStackTrace();
					return null;
				}
				
			}
			Class clazz = null;
			try {
				clazz = bundle.getInfo().getCurrentModule().getClassLoader()
						.loadClass(info.name);
				return (ContentProvider) clazz.newInstance();
			} catch (ClassNotFoundException e) {	
				e.printStackTrace();
				return null;
			} catch (InstantiationException e) {	
				e.printStackTrace();
				return null;
			} catch (IllegalAccessException e) {
				e.printStackTrace();
				return null;
			}
		}else{
			return null;
		}	
	}

	/**
	 * Removes from the live list while looping over a snapshot taken beforehand.
	 */
	private void removeByID(long bundleid)
	{
		Object[] callbacks = collectProviders();
		if(callbacks!=null){
			for (int i = 0; i<callbacks.length; i++ ) {
				mProvider bb=(mProvider)callbacks[i];
				if(bb.BundleID==bundleid){
					synchronized (mprovider) {
						mprovider.remove(bb);
					}
				}
			}
		}
	}
	/**
	 * 通过ID查找
	 * @param bundleid
	 * @return
	 */
	private java.util.List<mProvider> getByID(long bundleid)
	{
		java.util.List<mProvider> bbs=new ArrayList<mProvider>();
		Object[] callbacks = collectProviders();
		if(callbacks!=null){
			for (int i = 0; i<callbacks.length; i++ ) {
				mProvider bb=(mProvider)callbacks[i];
				if(bb.BundleID==bundleid){
					bbs.add(bb);
				}
			}
		}
		return bbs;
	}
	/**
	 * 通过authority查找
	 * @param authority
	 */
	private mProvider getByAuthority(String authority)
	{	
		Object[] callbacks = collectProviders();
		if(callbacks!=null){
			for (int i = 0; i<callbacks.length; i++ ) {
				mProvider bb=(mProvider)callbacks[i];
				// Exact match on one of the entry's ';'-separated authorities; the first entry in
				// list order wins.
				if(Arrays.asList(bb.getAuthorities()).contains(authority)){
					return bb;
				}
			}
		}
		return null;
	}
	/**
	 * 通过authority获取contentprovider
	 */
	private ContentProvider getContentProviderByAuthority(String authority)
	{		
		Object[] callbacks = collectProviders();
		if(callbacks!=null){
			for (int i = 0; i<callbacks.length; i++ ) {
				mProvider bb=(mProvider)callbacks[i];
				if(Arrays.asList(bb.getAuthorities()).contains(authority)){
					ContentProvider contentprovider=bb.getContentProvider();
					if(contentprovider!=null){
						return contentprovider;
					}
				}
			}
		}
		return null;
	}
	
	/**
	 * 初期化本contentProvider的 mAuthorities,mAuthority
	 * @param provider
	 */
	@Override
	public boolean onCreate(ContentProvider provider) {
		this.provider=provider;
		initContentProviderAuth(this.provider);
		return false;
	}
	/**
	 * 统一获得auth路线
	 */
	@Override
	public String getAuthority(String authority) {
		mProvider provider=getByAuthority(authority);
		if(provider!=null){
			return oscar.getAppContext().getPackageName() + ".apkplugprovider";
		}else{
			return authority;
		}
	}
	/**
	 * The host proxy authority always comes first, followed by each record's authorities in list
	 * order; duplicates are kept. With records for "a.one;a.two" and "b", the result is {host,
	 * "a.one", "a.two", "b"}.
	 */
	protected final String[] getAuthorities()
	{
		List<String> lmAuthorities=new ArrayList<String>();
		lmAuthorities.add(oscar.getAppContext().getPackageName() + ".apkplugprovider");
		Object[] callbacks = collectProviders();
		if(callbacks!=null){
			for (int i = 0; i<callbacks.length; i++ ) {
				mProvider bb=(mProvider)callbacks[i];
				String[] auths=bb.getAuthorities();
				if(auths!=null){
					for(int m=0;m<auths.length;m++){
						lmAuthorities.add(auths[m]);
					}
				}
				}
			}
		return lmAuthorities.toArray(new String[lmAuthorities.size()]);
	}
	/**
	 * Snapshot taken under the lock, or null when there are no records; every caller checks for
	 * null.
	 */
	private Object[] collectProviders()
	{
		Object[] callbacks = null;
		synchronized (mprovider) {
			if (mprovider.size() > 0) {
				callbacks = mprovider.toArray();
			}
		}
		return callbacks;
	}
	
	/**
	 * Uses Smith on the host provider's fields: mAuthorities gets the combined list and mAuthority
	 * is set to null. The second step runs only if the first succeeds, and reflection failures in
	 * either step are ignored.
	 */
	private final void initContentProviderAuth(ContentProvider provider)
	{
		if(provider!=null){
			Smith smAuthorities = new Smith(provider,"mAuthorities");
			try {
				smAuthorities.set(getAuthorities());
				Smith smAuthority = new Smith(provider,"mAuthority");
				try {
					smAuthority.set(null);
				} catch (IllegalArgumentException e) {
				} catch (NoSuchFieldException e) {
				} catch (IllegalAccessException e) {
				} 
				
			} catch (IllegalArgumentException e) {
			} catch (NoSuchFieldException e) {
			} catch (IllegalAccessException e) {
			} 
		}
	}
	
	/**
	 * Returns -1 when no plugin provider answers the authority; update does the same, while
	 * getType, insert and query return null.
	 */
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		String authority=uri.getAuthority();
		ContentProvider contentprovider=getContentProviderByAuthority(authority);
		if(contentprovider!=null){
			return contentprovider.delete(uri, selection, selectionArgs);
		}else{
			return -1;
		}
	}
	@Override
	public String getType(Uri uri) {
		String authority=uri.getAuthority();
		ContentProvider contentprovider=getContentProviderByAuthority(authority);
		if(contentprovider!=null){
			return contentprovider.getType(uri);
		}else{
			return null;
		}
	}
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		String authority=uri.getAuthority();
		ContentProvider contentprovider=getContentProviderByAuthority(authority);
		if(contentprovider!=null){
			return contentprovider.insert(uri,values);
		}else{
			return null;
		}
	}
	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		String authority=uri.getAuthority();
		ContentProvider contentprovider=getContentProviderByAuthority(authority);
		if(contentprovider!=null){
			return contentprovider.query(uri, projection, selection, selectionArgs, sortOrder);
		}else{
			return null;
		}
	}
	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		String authority=uri.getAuthority();
		ContentProvider contentprovider=getContentProviderByAuthority(authority);
		if(contentprovider!=null){
			return contentprovider.update(uri, values, selection, selectionArgs);
		}else{
			return -1;
		}
	}

}
