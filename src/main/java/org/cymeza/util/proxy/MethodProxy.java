package org.cymeza.util.proxy;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Intercepts the calls made on a proxy that ProxyUtil.createProxy built around an original object.
 * Subclasses fill sMethods in installMethods(), keyed by method name; every overload of a name
 * goes to the same delegate, and names without one go straight to the original.
 */
public abstract class MethodProxy {

	/**
	 * One map per MethodProxy, so two proxies (e.g. of two bundles) keep their own delegates.
	 */
	protected final Map<String, MethodDelegate> sMethods = new ConcurrentHashMap<String, MethodDelegate>();

	protected abstract void installMethods();

	/**
	 * Runs method on original through its delegate, if any. An exception thrown by the original
	 * reaches the caller unwrapped.
	 */
	public Object invoke(Object original, Method method, Object[] args) throws Throwable {
		MethodDelegate delegate = sMethods.get(method.getName());
		if (delegate == null) {
			return callOriginal(original, method, args);
		}
		Object beforeResult = delegate.beforeInvoke(original, method, args);
		Object invokeResult = beforeResult != null ? beforeResult : callOriginal(original, method, args);
		return delegate.afterInvoke(original, method, args, beforeResult, invokeResult);
	}

	private static Object callOriginal(Object original, Method method, Object[] args) throws Throwable {
		try {
			method.setAccessible(true);
			return method.invoke(original, args);
		} catch (InvocationTargetException e) {
			throw e.getTargetException();
		}
	}
}
