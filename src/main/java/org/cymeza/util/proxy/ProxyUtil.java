package org.cymeza.util.proxy;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.LinkedHashSet;
import java.util.Set;

public class ProxyUtil {

	/**
	 * A java.lang.reflect.Proxy implementing every interface of original's class and its
	 * superclasses, whose calls go through methodProxy to original. Null for a null original; the
	 * original itself when its class implements no interface (no Proxy can stand in for it).
	 */
	public static Object createProxy(final Object original, final MethodProxy methodProxy) {
		if (original == null) {
			return null;
		}
		Set<Class<?>> interfaces = new LinkedHashSet<Class<?>>();
		for (Class<?> c = original.getClass(); c != null; c = c.getSuperclass()) {
			for (Class<?> i : c.getInterfaces()) {
				interfaces.add(i);
			}
		}
		if (interfaces.isEmpty()) {
			return original;
		}
		ClassLoader loader = original.getClass().getClassLoader();
		if (loader == null) {
			loader = ProxyUtil.class.getClassLoader();
		}
		return Proxy.newProxyInstance(loader,
				interfaces.toArray(new Class<?>[interfaces.size()]), new InvocationHandler() {
					@Override
					public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
						return methodProxy.invoke(original, method, args);
					}
				});
	}
}
