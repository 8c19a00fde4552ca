package org.cymeza.util.proxy;

import java.lang.reflect.Method;

/**
 * What a MethodProxy does around one method name. beforeInvoke runs first: a non-null result is
 * the call's answer and the original is not called. Otherwise the original runs, and afterInvoke
 * gets both results and gives the value the caller sees.
 */
public class MethodDelegate {

	public Object beforeInvoke(Object receiver, Method method, Object[] args) {
		return null;
	}

	public Object afterInvoke(Object receiver, Method method, Object[] args, Object beforeResult,
			Object invokeResult) {
		return invokeResult;
	}
}
