package org.zenlavia.Bundle;

import android.app.Dialog;

import org.osgi.framework.BundleContext;

/** Prepares a bundle's dialog so that its layouts inflate with the bundle's resources. */
public interface StartDialog {
	Dialog StartDialog(BundleContext context, Dialog mDialog);
}
