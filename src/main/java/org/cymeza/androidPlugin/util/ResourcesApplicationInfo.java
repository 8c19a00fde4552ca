package org.cymeza.androidPlugin.util;

import android.content.pm.ApplicationInfo;
import android.content.res.AssetManager;
import android.content.res.Resources;

/**
 * What check2apk reads from a bundle archive: its ApplicationInfo (with the host's dataDir and
 * packageName), an AssetManager holding the archive, and the Resources built on it.
 */
public class ResourcesApplicationInfo {
	public ApplicationInfo mApplicationInfo = null;
	public AssetManager am = null;
	public Resources mResources = null;
}
