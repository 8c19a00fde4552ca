/*
 * Wraps a base context but answers resources from a second context, leaving every other call with
 * the base.
 */
package org.bramevo.zenlavia.ContextImp;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;

public class MyBaseContext extends ContextWrapper
{
	public Context bundlebase = null;

	@Override
	public Resources getResources()
	{
		return bundlebase.getResources();
	}

	public MyBaseContext(Context base, Context bundlebase)
	{
		super(base);
		this.bundlebase = bundlebase;
	}
}
