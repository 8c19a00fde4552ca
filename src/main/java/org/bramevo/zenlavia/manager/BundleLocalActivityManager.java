/*
 * Extends the platform LocalActivityManager so that each embedded activity start first passes its
 * Intent through a chengeIntent helper, along with the parent activity, Instrumentation and
 * chengePackage stored by the constructor.
 */
package org.bramevo.zenlavia.manager;

import android.app.Activity;
import android.app.Instrumentation;
import android.app.LocalActivityManager;
import android.app.chengeIntent;
import android.app.chengePackage;
import android.content.Intent;
import android.view.Window;

import org.cymeza.util.print.printLogCat;

/**
 * 插件的Activity Manager
 *
 */
public class BundleLocalActivityManager  extends LocalActivityManager{

	@Override
	public Window startActivity(String id, Intent intent) {
		// The Intent goes to cintent before the superclass launches it, so any change that call
		// makes applies to the started activity; -1 is always passed as the last argument.
		cintent.chengeIntent(parent, intent, instr,cpackage,-1);
		return super.startActivity(id, intent);
	}
	
    private ClassLoader mcl=null;
    private chengeIntent cintent=null;
	private Activity parent=null;
	private Instrumentation instr = null;
	private chengePackage cpackage=null;

	public BundleLocalActivityManager(Activity parent, boolean singleMode,chengeIntent cintent,Instrumentation instr,chengePackage cpackage) {
		super(parent, singleMode);
		this.parent=parent;
		this.cintent=cintent;
		this.instr=instr;
		this.cpackage=cpackage;
		mcl=parent.getClass().getClassLoader();
		printLogCat.debug(this.getClass(), parent.getClass().getName());
	}

}
