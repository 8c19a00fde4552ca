package org.bramevo.zenlavia.osgi.rpc;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * Lets a caller use an object through an interface the object does not implement: the caller's
 * interface (testrpc, UserBean, logoutcallback) and the object's own types (ProcessorRPC,
 * bUserBean, blogoutcallback) need only agree in method names and parameter shapes.
 *
 * A call on the proxy goes to the target's public method of the same name and parameter count
 * whose parameters take the arguments, where an argument may meet an interface parameter by being
 * wrapped. Each argument for an interface parameter of the application's own (not of the runtime)
 * is wrapped into a proxy of that parameter type, unless it already is of that type and the type
 * has no type arguments: a generic callback (Action2&lt;UserBean, ...&gt; against
 * Action2&lt;bUserBean, ...&gt;) is always wrapped, since its erased type says nothing of what its
 * call expects. The wrapping repeats at every call, so callbacks of callbacks meet too.
 *
 * CallbackHandler is not used as the handler: it tells the application's types from the
 * runtime's by the class loader of Activity, which under Robolectric loads the application's
 * classes as well, and it invokes methods of non-public classes (local and anonymous callbacks)
 * without making them accessible.
 */
public class ProxyRPC {

    /**
     * A proxy of interfaceClass whose calls reach target; null for a null target.
     */
    public static Object createProxy(Object target, Class interfaceClass) {
        if (target == null) {
            return null;
        }
        return Proxy.newProxyInstance(interfaceClass.getClassLoader(), new Class[]{interfaceClass},
                new Handler(target));
    }

    private static class Handler implements InvocationHandler {
        private final Object target;

        Handler(Object target) {
            this.target = target;
        }

        @Override
        public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
            if (args == null) {
                args = new Object[0];
            }
            if (m.getDeclaringClass() == Object.class) {
                // hashCode and equals are the target's, so the object pool keys a proxy as its target
                if (m.getName().equals("equals")) {
                    return proxy == args[0] || target.equals(args[0]);
                }
                return m.invoke(target, args);
            }
            Method callee = findMethod(m, args);
            if (callee == null) {
                throw new UnsupportedOperationException(String.format("not found Method(%s) in %s",
                        m.getName(), target.getClass().getName()));
            }
            Class<?>[] types = callee.getParameterTypes();
            Object[] calleeArgs = new Object[args.length];
            for (int i = 0; i < args.length; i++) {
                calleeArgs[i] = mustWrap(types[i], args[i]) ? createProxy(args[i], types[i]) : args[i];
            }
            callee.setAccessible(true);
            Object result;
            try {
                result = callee.invoke(target, calleeArgs);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
            Class<?> returnType = m.getReturnType();
            if (result != null && ownInterface(returnType) && !returnType.isInstance(result)) {
                return createProxy(result, returnType);
            }
            return result;
        }

        /**
         * The target's method of m's name and parameter count that takes args; one its compiler
         * wrote (a bridge of a generic method) only if there is no other.
         */
        private Method findMethod(Method m, Object[] args) {
            Method bridge = null;
            for (Method candidate : target.getClass().getMethods()) {
                if (candidate.getName().equals(m.getName())
                        && candidate.getParameterTypes().length == args.length
                        && takes(candidate.getParameterTypes(), args)) {
                    if (!candidate.isBridge()) {
                        return candidate;
                    }
                    bridge = candidate;
                }
            }
            return bridge;
        }

        private static boolean takes(Class<?>[] types, Object[] args) {
            for (int i = 0; i < types.length; i++) {
                Class<?> type = types[i];
                Object arg = args[i];
                if (arg == null) {
                    if (type.isPrimitive()) {
                        return false;
                    }
                } else if (type.isPrimitive()) {
                    if (!boxOf(type).isInstance(arg)) {
                        return false;
                    }
                } else if (!type.isInstance(arg) && !ownInterface(type)) {
                    return false;
                }
            }
            return true;
        }

        private static boolean mustWrap(Class<?> type, Object arg) {
            return arg != null && ownInterface(type)
                    && (!type.isInstance(arg) || type.getTypeParameters().length > 0);
        }

        /**
         * An interface of the application or its bundles, not one of the runtime's (their loader is
         * Object's: null on the JVM, the boot loader on Android).
         */
        private static boolean ownInterface(Class<?> type) {
            return type.isInterface() && type.getClassLoader() != null
                    && type.getClassLoader() != Object.class.getClassLoader();
        }

        private static Class<?> boxOf(Class<?> primitive) {
            if (primitive == int.class) return Integer.class;
            if (primitive == long.class) return Long.class;
            if (primitive == boolean.class) return Boolean.class;
            if (primitive == double.class) return Double.class;
            if (primitive == float.class) return Float.class;
            if (primitive == short.class) return Short.class;
            if (primitive == byte.class) return Byte.class;
            if (primitive == char.class) return Character.class;
            return Void.class;
        }
    }
}
