package org.bramevo.LayoutInflater;

import android.content.Context;
import android.util.AttributeSet;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;

import java.lang.reflect.Constructor;

/**
 * A bundle's LayoutInflater factory: a view named by its full class name is loaded through the
 * bundle's class loader, which the host's inflater doesn't search, so a bundle's own custom views
 * inflate from its layouts. Platform views (short names) are left to the inflater.
 */
public class MyFactory implements LayoutInflater.Factory {

    private static final Class<?>[] CONSTRUCTOR_SIGNATURE = new Class[]{Context.class, AttributeSet.class};

    private final Context bundleContext;

    public MyFactory(Context bundleContext) {
        this.bundleContext = bundleContext;
    }

    @Override
    public View onCreateView(String name, Context context, AttributeSet attrs) {
        if (name.indexOf('.') < 0) {
            return null;
        }
        Class<? extends View> viewClass;
        try {
            viewClass = bundleContext.getClassLoader().loadClass(name).asSubclass(View.class);
        } catch (ClassNotFoundException e) {
            return null;
        }
        try {
            Constructor<? extends View> constructor = viewClass.getConstructor(CONSTRUCTOR_SIGNATURE);
            return constructor.newInstance(context, attrs);
        } catch (Exception e) {
            InflateException ie = new InflateException("Error inflating class " + name);
            ie.initCause(e);
            throw ie;
        }
    }
}
