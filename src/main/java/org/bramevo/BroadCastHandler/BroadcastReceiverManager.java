/*
 * Bridges receivers from plugin manifests onto the host app's Context. When a bundle reaches
 * STARTED, each manifest receiver that has an intent filter gets its own AbBroadcastReceiver,
 * registered against the host app context and recorded with the bundle id. When the bundle STOPs,
 * every receiver recorded for that id is unregistered and its records are dropped. start must run
 * first, since it attaches the listeners that drive both paths. The record list is shared between
 * these calls, and each access to it is synchronized on the list itself.
 */
package org.bramevo.BroadCastHandler;

import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

import org.cymeza.androidPlugin.util.PlugInfo;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleEvent;
import org.osgi.framework.FrameworkEvent;
import org.osgi.framework.FrameworkListener;
import org.osgi.framework.SynchronousBundleListener;
import org.bramevo.zenlavia.BundleImpl;
import org.bramevo.zenlavia.Oscar;

public class BroadcastReceiverManager implements BundleActivator{
	private static final String TAG="BroadcastReceiverManager";
	private Oscar oscar=null;
	/**
	 * Guarded by its own monitor; readers iterate over a snapshot from collectBroadcastCallbacks.
	 */
	private ArrayList<mReceiver> mreceiver=new ArrayList<mReceiver>();
	/**
	 * Ties a registered proxy receiver to its bundle id so it can be found and unregistered when
	 * that bundle stops.
	 */
	class mReceiver
	{
		long BundleID=-1;
		AbBroadcastReceiver receiver=null;
		IntentFilter mfilter=null;
	}
	public BroadcastReceiverManager(Oscar oscar) {
		super();
		this.oscar=oscar;
	}

	@Override
	public void start(final BundleContext context) throws Exception {
		//监听框架
		context.addFrameworkListener(new FrameworkListener() {
			@Override
			public void frameworkEvent(FrameworkEvent event) {//监听框架事件
				if(event.getType()==FrameworkEvent.STARTED){
					Bundle[] bs=context.getBundles();
					for(int i=0;i<bs.length;i++){
					}
					
				}
			}
		});//end context.addFrameworkListener(new FrameworkListener() {

		//监听插件
		context.addBundleListener(new SynchronousBundleListener() {
			@Override
			public void bundleChanged(BundleEvent event) {
				if(BundleEvent.UNINSTALLED==event.getType()
				||BundleEvent.INSTALLED==event.getType()
				){
					
				} else if(BundleEvent.STARTED==event.getType()){
					registerReceiverForBundle((BundleImpl)event.getBundle());
				}else if(BundleEvent.STOPPED==event.getType()){
					unregisterReceiverForBundle(event.getBundle().getBundleId());
				}else if(BundleEvent.UPDATED==event.getType()){

				}


			}
		});//end context.addBundleListener(new SynchronousBundleListener() {
	}//end  public void start(final BundleContext context) throws Exception {
	
	@Override
	public void stop(BundleContext context) throws Exception {
		
	}
	private void registerReceiverForBundle(BundleImpl bundle)
	{					
		PlugInfo pi=bundle.getInfo().getAndroidManifest();
		if(pi==null)return;
		java.util.List<ResolveInfo> receivers=pi.getReceivers();	
		// Receivers without an intent filter are skipped and never registered. Each STARTED event
		// appends new records, with no check for ones already present.
		for(int i=0;i<receivers.size();i++){
			if(receivers.get(i).filter!=null){
			mReceiver rs=new mReceiver();
			rs.BundleID=bundle.getBundleId();
			rs.receiver=(new AbBroadcastReceiver(oscar,bundle.getBundleId(), receivers.get(i)));
				if(receivers.get(i).filter!=null){
					rs.mfilter=receivers.get(i).filter;
				}
			// Exported like a manifest receiver with a filter: it may be sent other apps' broadcasts.
			if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.TIRAMISU)
				oscar.getAppContext().registerReceiver(rs.receiver, rs.mfilter, Context.RECEIVER_EXPORTED);
			else
				oscar.getAppContext().registerReceiver(rs.receiver, rs.mfilter);
			synchronized (mreceiver) {	
				mreceiver.add(rs);
			}
			}
		}

	}
	/**
	 * The bundle's records are collected before removal so each receiver can be unregistered from
	 * the host context first.
	 */
	private void unregisterReceiverForBundle(long bundleid){
		java.util.List<mReceiver> rs=getByID(bundleid);
		for(int i=0;i<rs.size();i++){
			oscar.getAppContext().unregisterReceiver(rs.get(i).receiver);
		}
		removeByID(bundleid);
	}

	/**
	 * Iterates a snapshot, so removing from the live list inside the loop doesn't disturb the
	 * iteration.
	 */
	private void removeByID(long bundleid)
	{
		Object[] callbacks = collectBroadcastCallbacks();
		if(callbacks!=null){
			for (int i = 0; i<callbacks.length; i++ ) {
				mReceiver bb=(mReceiver)callbacks[i];
				if(bb.BundleID==bundleid){
					synchronized (mreceiver) {
						mreceiver.remove(bb);
					}
				}
			}
		}
	}
	private java.util.List<mReceiver> getByID(long bundleid)
	{
		java.util.List<mReceiver> bbs=new ArrayList<mReceiver>();
		Object[] callbacks = collectBroadcastCallbacks();
		if(callbacks!=null){
			for (int i = 0; i<callbacks.length; i++ ) {
				mReceiver bb=(mReceiver)callbacks[i];
				if(bb.BundleID==bundleid){
					bbs.add(bb);
				}
			}
		}
		return bbs;
	}
	/**
	 * Returns null, not an empty array, when nothing is registered; both callers test for that.
	 */
	private Object[] collectBroadcastCallbacks()
	{
		Object[] callbacks = null;
		synchronized (mreceiver) {
			if (mreceiver.size() > 0) {
				callbacks = mreceiver.toArray();
			}
		}
		return callbacks;
	}
	
}
