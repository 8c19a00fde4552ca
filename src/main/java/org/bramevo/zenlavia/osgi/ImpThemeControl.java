/*
 * Switches the app theme through ThemeManager and keeps a list of style service entries, each
 * keyed by bundle ID and service name. A style entry is published in the OSGi registry only while
 * its bundle is the current theme bundle. addStyles publishes at once in that case, and the
 * theme-change listener unpublishes the old theme bundle's entries before a switch and publishes
 * the new one's after it. A bundle listener drops a bundle's entries when that bundle goes away.
 * The shared list is touched only under its own lock, and the loops work on the copies that
 * getStylesServices returns.
 */
package org.bramevo.zenlavia.osgi;

import android.annotation.SuppressLint;

import java.util.ArrayList;
import java.util.Dictionary;
import java.util.Iterator;
import java.util.List;

import org.zenlavia.Bundle.Theme.ZenlaviaTheme;
import org.zenlavia.Bundle.Theme.OnThemeChengeListener;
import org.zenlavia.Bundle.Theme.RegThemeChengeListener;
import org.zenlavia.Bundle.Theme.ThemeControl;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleEvent;
import org.osgi.framework.BundleListener;
import org.osgi.framework.ServiceRegistration;
import org.bramevo.zenlavia.Oscar;

public class ImpThemeControl implements ThemeControl{
	
	private Oscar oscar=null;
	private ThemeManager tm=null;
 
	private BundleContext context = null;
	public ImpThemeControl(ThemeManager tm,Oscar oscar,BundleContext context,RegThemeChengeListener service ){
		this.oscar=oscar;
		this.tm=tm;
		this.context=context;
		context.addBundleListener(new BundleListener() {
			public void bundleChanged(BundleEvent event) {
				 // On UNINSTALLED, STOPPED or UPDATED the bundle's style entries are dropped from the
				 // list.
				 if( ((BundleEvent.UNINSTALLED == event.getType())) ||
	                     ((BundleEvent.STOPPED == event.getType())) ||             
	                     ((BundleEvent.UPDATED == event.getType())) 
	                   ) {
					 // getStylesServices returns a fresh list, so removeStylesService can edit the
					 // shared list while this loop runs.
					 List<stylesService> ss=getStylesServices(event.getBundle().getBundleId());
					 for(int i=0;i<ss.size();i++){
						 stylesService si=ss.get(i);
						 if(si!=null){
							 removeStylesService(si.BundleID,si.servicename);
							 si=null;
						 }
					 }
				 } 
			}
		});
		service.registerOnThemeListener(new OnThemeChengeListener() {
			
			@SuppressLint("NewApi")
			@Override
			public void afterChenged(Bundle tob, int resid) {
				List<stylesService> ss=getStylesServices(tob.getBundleId());
				for(int i=0;i<ss.size();i++){
					stylesService si=ss.get(i);
					// The null check keeps an entry from being registered twice, for example when
					// the theme is set again to the same bundle.
					if(si!=null&&si.m_reg==null){
						si.m_reg=si.context.registerService(si.servicename,si.serviceImp, si.dict);
					}
				}
			}
			@Override
			public void beforeChenge(Bundle bb, int bresid, Bundle tob, int toresid) {
				// Skipped when the old and new theme bundles are the same, so that bundle's
				// services stay registered across the switch.
				if(bb.getBundleId()!=tob.getBundleId()){
					List<stylesService> ss=getStylesServices(bb.getBundleId());
					for(int i=0;i<ss.size();i++){
						stylesService si=ss.get(i);
						if(si!=null&&si.m_reg!=null){
							si.m_reg.unregister();
							si.m_reg=null;
						}
					}
				}
			}
		});
	}
	

	public boolean setTheme(BundleContext context, long bundleid){
		Bundle bundle=oscar.getBundle(bundleid);
		return tm.setThemeBundle(bundle);
	}
	
	public boolean setTheme(BundleContext context, Bundle bundle){
		return tm.setThemeBundle(bundle);
	}
	
	public boolean setTheme(BundleContext context, Bundle bundle,int themeid){
		// The numeric theme ID is passed as its decimal string, so 7 becomes "7".
		return tm.setThemeBundle(bundle,""+themeid);
	}
	
	public Bundle currentTheme(BundleContext context){
		return tm.getThememBundle();
	}
	
	public boolean addStyles(BundleContext context,String servicename, Object serviceImp){
		return addStyles(context, servicename, serviceImp, null);
	}
	
	public boolean addDefaultStyles(BundleContext context, ZenlaviaTheme serviceImp){
		// Default styles use the ZenlaviaTheme canonical class name as the service name.
		return addStyles(context, ZenlaviaTheme.class.getCanonicalName(), serviceImp, null);
	}
	
	
	/**
	 * Style entries for all bundles, with one entry per pair of bundle ID and service name.
	 */
	ArrayList<stylesService> mstylesServices=new ArrayList<stylesService>();
	public boolean addStyles(BundleContext context, String servicename, Object serviceImp,Dictionary dict){
		if(context==null||servicename==null||serviceImp==null){
			return false;
		}
		
		// An entry is identified by the caller's bundle ID plus the service name, so two bundles
		// may add the same service name.
		stylesService ss=getStylesService(context.getBundle().getBundleId(),servicename);
		if(ss!=null){//防止重复添加
			return false;
		}else{
			ss=new stylesService();
			ss.BundleID=context.getBundle().getBundleId();
			ss.context=context;
			ss.serviceImp=serviceImp;
			ss.servicename=servicename;
			ss.dict=dict;
			// Publishes now only if the caller's bundle is the current theme bundle. Otherwise the
			// entry waits until afterChenged publishes it when the theme switches to that bundle.
			if(ThemeManager.getInstance(null).getThememBundle().getBundleId()==context.getBundle().getBundleId()){
				ss.m_reg=context.registerService(servicename, serviceImp,dict);
			}
			synchronized (mstylesServices) {
				mstylesServices.add(ss);
		    }
		}
		 
		return true;
	}
	
	public boolean removeStyles(BundleContext context, String servicename){
		if(context==null||servicename==null){
			return false;
		}
		stylesService ss=getStylesService(context.getBundle().getBundleId(),servicename);
		if(ss==null){
			return false;
		}else{
			// Only a published entry has a registration to undo. An unpublished entry is just
			// dropped.
			if(ss.m_reg!=null){
				ss.m_reg.unregister();
				ss.m_reg=null;
				
			}
			removeStylesService(ss.BundleID,ss.servicename);
		}
		ss=null;
		return true;
	}
	
	
	/**
	 * One style entry. m_reg holds the registration while the service is published and is null
	 * otherwise, and BundleID stays -1 until addStyles sets it.
	 */
	class stylesService{
		long BundleID=-1;
		BundleContext context;
		String servicename;
		Object serviceImp;
		Dictionary dict;
		ServiceRegistration m_reg=null;
	}
	
	private stylesService getStylesService(long bundleid, String servicename) {
		synchronized (mstylesServices) {
			for (int i = 0; i < mstylesServices.size(); i++) {
				stylesService bb = mstylesServices.get(i);
				// servicename is not null here because addStyles rejects a null name.
				if (bb.BundleID == bundleid && bb.servicename.equals(servicename)) {
					return bb;
				}
			}
			return null;
		}
	}
	
	private void removeStylesService(long bundleid, String servicename) {
		synchronized (mstylesServices) {
			for (Iterator<stylesService> it = mstylesServices.iterator(); it.hasNext();) {
				stylesService bb = it.next();
				if (bb.BundleID == bundleid && bb.servicename.equals(servicename)) {
					it.remove();
				}
			}
		}
	}
	private void removeStylesServices(long bundleid) {
		synchronized (mstylesServices) {
			for (Iterator<stylesService> it = mstylesServices.iterator(); it.hasNext();) {
				stylesService bb = it.next();
				if (bb.BundleID == bundleid ) {
					it.remove();
				}
			}
		}
	}
	private List<stylesService> getStylesServices(long bundleid) {
		List<stylesService> bbs=new ArrayList<stylesService>();
		synchronized (mstylesServices) {
			for (int i = 0; i < mstylesServices.size(); i++) {
				stylesService bb = mstylesServices.get(i);
				if (bb.BundleID == bundleid ) {
					bbs.add(bb);
				}
			}
			return bbs;
		}
	}
}
