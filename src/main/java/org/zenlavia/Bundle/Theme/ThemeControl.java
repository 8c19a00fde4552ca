package org.zenlavia.Bundle.Theme;

import java.util.Dictionary;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

/**
 * The service through which bundles choose the theme bundle and add style services that are
 * published only while their bundle is the theme.
 */
public interface ThemeControl {
    boolean setTheme(BundleContext context, long bundleid);

    boolean setTheme(BundleContext context, Bundle bundle);

    boolean setTheme(BundleContext context, Bundle bundle, int themeid);

    Bundle currentTheme(BundleContext context);

    boolean addStyles(BundleContext context, String servicename, Object serviceImp);

    boolean addStyles(BundleContext context, String servicename, Object serviceImp, Dictionary dict);

    boolean addDefaultStyles(BundleContext context, ZenlaviaTheme serviceImp);

    boolean removeStyles(BundleContext context, String servicename);
}
