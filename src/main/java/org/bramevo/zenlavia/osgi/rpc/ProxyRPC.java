package org.bramevo.zenlavia.osgi.rpc;

import java.lang.reflect.Proxy;

/**
 * Lets a caller use an object through an interface the object does not implement: the caller's
 * interface (testrpc, UserBean, logoutcallback) and the object's own types (ProcessorRPC,
 * bUserBean, blogoutcallback) need only agree in method names and parameter shapes. The calls go
 * through CallbackHandler, which wraps the callback arguments the same way.
 */
public class ProxyRPC {

    /**
     * A proxy of interfaceClass whose calls reach the matching methods of target; null for a null
     * target.
     */
    public static Object createProxy(Object target, Class interfaceClass) {
        if (target == null) {
            return null;
        }
        return Proxy.newProxyInstance(interfaceClass.getClassLoader(), new Class[]{interfaceClass},
                new CallbackHandler(target, interfaceClass));
    }
}
