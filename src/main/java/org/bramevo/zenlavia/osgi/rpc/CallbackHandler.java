/*
 * Forwards calls made on a dynamic proxy to a target object whose parameter types may come from a
 * different class loader. invoke scans the target's public methods for the first one matchMethod
 * accepts, lets proxyCallback rewrite the argument array in place so that interface arguments
 * become ProxyRPC proxies of the target's own types, and then calls that method reflectively. When
 * a target method takes only Object parameters, getMethodGenericClass reads the real types from
 * the type arguments of the target class's generic interfaces. printMethod only writes reflection
 * details to the log and to standard error.
 */
package org.bramevo.zenlavia.osgi.rpc;

import android.util.Log;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

import org.zenlavia.Bundle.bundlerpc.functions.Action;

public class CallbackHandler implements InvocationHandler {

    /**
     * Receives every forwarded call; its runtime class, not an interface, supplies the candidate
     * methods.
     */
    private Object mTarget = null;
    private Class delegate = null;

    public CallbackHandler(Object target,Class delegate) {
        mTarget = target;
        this.delegate = delegate;
    }

    /**
     * Logs the method name and parameter classes under the given tag, and prints the generic
     * interfaces of kls and the generic parameter types of m, with their type arguments, to
     * standard error.
     */
    private void printMethod(String subfix,Class kls,Method m){
        Log.e(subfix, "------start  "+kls.getName()+" "+m.getName() + "------");

        Type[] types = kls.getGenericInterfaces();



        for (Type type:types) {
            System.err.println(" "+type);
            if (type instanceof ParameterizedType) {
                Type[] typeArgument = ((ParameterizedType) type).getActualTypeArguments();
                System.err.println(" TypeArgument: ");
                if(typeArgument[0] instanceof Class){
                    Class c = (Class)typeArgument[0];
                    System.err.println(" "+c.getName());
                }
                for (Type type1 : typeArgument) {
                    System.err.println(" "+type1);
                }
            }
        }


        Class<?> pts[] = m.getParameterTypes();
        for(int i=0;i<pts.length;i++){
            Class<?> pt = pts[i];
            Log.e(subfix,pt.getName());
        }
        Type ptstt[] = m.getGenericParameterTypes();
        for(Type p:ptstt){
            System.err.println(" "+p);
            if (p instanceof ParameterizedType) {
                Type[] typeArgument = ((ParameterizedType) p).getActualTypeArguments();
                System.err.println(" TypeArgument: ");
                for (Type type : typeArgument) {
                    System.err.println(" "+type);
                }
            }
        }
        Log.e(subfix, "------end------");
    }
    @Override
    public Object invoke(Object o, Method m, Object[] objects) throws Throwable {

        //获取注册的接口方法列表
        Method[] methods = mTarget.getClass().getMethods();
        Object obj = null;

        //当前class的方法跟实际的RPC实现类的相同函数进行泛型修正
        boolean finded = false;
        // getMethods includes inherited public methods; the loop stops at the first match, so when
        // two overloads both pass matchMethod, whichever getMethods lists first is called.
        for (Method mm : methods) {
            if (matchMethod(m, mm)) {

                proxyCallback(mTarget.getClass(),mm,objects);
                // Callbacks are often local or anonymous classes, whose methods need this.
                mm.setAccessible(true);
                try {
                    obj = mm.invoke(mTarget, objects);
                } catch (InvocationTargetException e) {
                    // The caller gets what the target threw, as from a direct call.
                    throw e.getTargetException();
                }
                finded = true;
                break;
            }
        }
        if(!finded){
            // A bare Throwable is checked, so unless the interface method declares Throwable the
            // proxy's caller receives it wrapped in an UndeclaredThrowableException.
            throw new Throwable(String.format("not found Method(%s)",m.getName()));
        }
        return obj;
    }
    //参数变形
    public void proxyCallback(Method caller,Method callee, Object[] objects ) throws IllegalAccessException, InstantiationException {

        //检查参数是不是Callback,是则返回Callback的泛型
        Class<?> caller_pts[] = caller.getParameterTypes();
        Class<?> callee_pts[] = callee.getParameterTypes();


        // Parameters loaded by the boot loader (the loader of Object, as of Activity on Android), or having any
        // declared constructor are left as is. What remains, normally interfaces from a plug-in
        // loader, is wrapped to the callee's type.
        for (int i=0;i<caller_pts.length;i++) {
            Class<?> caller_pt = caller_pts[i];
            if(caller_pt.getClassLoader() == null || caller_pt.getClassLoader().equals(Object.class.getClassLoader()) || caller_pt.getDeclaredConstructors().length!=0)
                continue;
            // Both arrays share the index i, so callee needs at least as many parameters as
            // caller; matchMethod guarantees equal counts.
            Class<?> callee_pt = callee_pts[i];
            Object obj = objects[i];
            objects[i] = ProxyRPC.createProxy(obj, callee_pt);
        }
    }
    /**
     * Used by invoke: the types from getMethodGenericClass serve both as the filter and as the
     * wrap type. Example: if the target implements a generic interface whose single type argument
     * is a plug-in interface and the method takes one Object, that argument is wrapped as that
     * interface.
     */
    public void proxyCallback(Class caller,Method callee, Object[] objects ) throws IllegalAccessException, InstantiationException {

        //检查参数是不是Callback,是则返回Callback的泛型
        Class<?> caller_pts[] = getMethodGenericClass(caller,callee);


        for (int i=0;i<caller_pts.length;i++) {
            Class<?> caller_pt = caller_pts[i];
            if(caller_pt.getClassLoader() == null || caller_pt.getClassLoader().equals(Object.class.getClassLoader()) || caller_pt.getDeclaredConstructors().length!=0)
                continue;
            Class<?> callee_pt = caller_pts[i];
            Object obj = objects[i];
            objects[i] = ProxyRPC.createProxy(obj, callee_pt);
        }
    }

    /**
     * Needs equal names and parameter counts; a parameter of a is then compared by class name only
     * if its class has a loader and either shares Object's loader or declares a constructor, and
     * is not an Action. So foo(String, Callback) matches another foo(String, Callback) whose
     * Callback interface comes from a different loader.
     */
    static public boolean matchMethod(Method a,Method b){

        //比较方法名
        if(!a.getName().equals(b.getName())){
            return false;
        }
        //比较方法参数数量
        Class<?> a_pts[] = a.getParameterTypes();
        Class<?> b_pts[] = b.getParameterTypes();

        if(a_pts.length != b_pts.length){
            return false;
        }

        //比较参数类名

        for(int i=0;i<a_pts.length;i++){

            Class<?> a_pt = a_pts[i];
            Class<?> b_pt = b_pts[i];

            //非接口参数(或与Object同一类加载器的参数)
            if(a_pt.getClassLoader() != null && (a_pt.getClassLoader().equals(Object.class.getClassLoader()) || a_pt.getDeclaredConstructors().length!=0)) {
                //Action参数不比较类名
                if(Action.class.isAssignableFrom(a_pt)){


                }else {
                    String a_pt_name = a_pt.getName();
                    String b_pt_name = b_pt.getName();
                    if (!a_pt_name.equals(b_pt_name)) {
                        return false;
                    }
                }
            }

        }
        return true;
    }

    /**
     * Only when every parameter is erased to Object and the generic interface declares exactly as
     * many type arguments as the method has parameters are they replaced positionally. A
     * non-Class argument (for example a parameterized type) falls back to the interface's raw type.
     */
    private Class<?>[] getMethodGenericClass(Class kls,Method m){

        Class<?> pts[] = m.getParameterTypes();

        boolean all_obj = true;
        for(int i=0;i<pts.length;i++) {

            Class<?>pt = pts[i];
            // Only parameters erased to Object stand for the interface's type arguments.
            if(pt == Object.class){
                continue;
            }
            all_obj = false;
            break;
        }

        //替换参数泛型
        if(all_obj){

            Type[] gtypes = kls.getGenericInterfaces();
            // getGenericInterfaces lists only interfaces declared directly by kls; when several
            // have the right argument count, each one in turn sets the positions, so the last
            // listed one decides them.
            for (Type gtype:gtypes) {

                if (gtype instanceof ParameterizedType) {

                    Type[] typeArgument = ((ParameterizedType) gtype).getActualTypeArguments();
                    if(typeArgument.length == pts.length){
                        for(int i=0;i<typeArgument.length;i++){
                            Type type = typeArgument[i];
                            if(type instanceof Class){
                                pts[i] = (Class)type;
                            }else {
                                if (gtype instanceof ParameterizedType) {
                                    Type subtype = ((ParameterizedType) gtype).getRawType();
                                    if(subtype instanceof Class){
                                        pts[i] = (Class)subtype;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        return pts;
    }
}
