/*
 * Static reflection helpers resolve a class by name with Class.forName, or take a Class directly.
 * They find its declared or public fields, methods and constructors, and read, write or invoke
 * them, often calling setAccessible first. Most helpers catch the checked reflection exceptions,
 * pass each to the shared logger with level 2 and an empty message, and then return null or false,
 * which is then the caller's only failure signal. Others render constructors, methods or field
 * types as text, or extract the innermost type argument of a nested generic field. No state is
 * kept besides the logger, so calls need no order.
 */
package org.cymeza.util.Reflict;

import android.util.Log;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.cymeza.util.print.printStackTrace;

public class RefInvoke {

	public static final String TAG = "RefInvoke";
	/**
	 * Shared by the catch blocks of most helpers below; each calls logger(2, e, "") and then ends
	 * the call with the method's fallback result.
	 */
	public static printStackTrace logger = new printStackTrace(TAG, Log.ERROR);
	
	/**
	 * 根据一个类的class 来   获取他的内部类
	 * @param clazz
	 */
	public static void printInnerClass(Class clazz) {
		// getDeclaredClasses gives the member classes declared directly in clazz at any access
		// level, but not ones inherited from superclasses; an empty array leaves the loop with
		// nothing to do.
		final Class[] classes = clazz.getDeclaredClasses();

		for (Class c : classes) {

			final int mod = c.getModifiers();

		}
	}

	/**
	 * 得到系统类的一个method. 给外部反射调用用的
	 * 
	 * @param class_name
	 * @param method_name
	 * @param pareTyple
	 */
	public static Method getinvokeMethod(String class_name, String method_name, Object obj, Class[] pareTyple) {

		try {
			// Class.forName loads and initialises the class through the caller's class loader, so
			// a name it cannot see gives ClassNotFoundException and a null result.
			Class obj_class = Class.forName(class_name);

			// getMethod finds only public methods, including inherited ones, and needs pareTyple
			// to match the parameter types exactly, e.g. new Class[]{int.class} for an int
			// parameter rather than Integer.class; null or an empty array selects a no-argument
			// method.
			Method method = obj_class.getMethod(method_name, pareTyple);
			return method;
		} catch (SecurityException e) {
			logger.logger(2, e, "");
		} catch (IllegalArgumentException e) {
			logger.logger(2, e, "");
		} catch (NoSuchMethodException e) {
			logger.logger(2, e, "");
		} catch (ClassNotFoundException e) {
			logger.logger(2, e, "");
		}
		// Every caught failure lands here as null, so a missing class and a missing method look
		// the same to the caller.
		return null;
	}

	/**
	 * 得到系统类中的一个属性的值
	 * 
	 * @param class_name
	 * @param obj
	 * @param filedName
	 * @return
	 */
	public static Object getFieldOjbect(String class_name, Object obj, String filedName) {

		try {
			Class obj_class = Class.forName(class_name);

			// 喜欢搞破坏是吧，直接将你的私有方法，内部方法掏个遍
			Field field = obj_class.getDeclaredField(filedName);
			// The field must be declared by class_name itself, since getDeclaredField skips
			// inherited fields; setAccessible then lifts the access check so private fields can be
			// read.
			field.setAccessible(true);
			// For a static field obj is ignored and may be null; for an instance field obj must be
			// an instance of the class, otherwise IllegalArgumentException gives null, while a
			// null obj raises NullPointerException, which is not caught. Primitive values come
			// back boxed, e.g. an int field as Integer.
			return field.get(obj);

		} catch (SecurityException e) {
			logger.logger(2, e, "");
		} catch (NoSuchFieldException e) {
			logger.logger(2, e, "");
		} catch (IllegalArgumentException e) {
			logger.logger(2, e, "");
		} catch (IllegalAccessException e) {
			logger.logger(2, e, "");
		} catch (ClassNotFoundException e) {
			logger.logger(2, e, "");
		}
		// null here also matches a field whose value really is null, so the result alone cannot
		// tell success from failure.
		return null;
	}

	/**
	 * 得到一个静态的属性
	 * 
	 * @param class_name
	 * @param filedName
	 * @return
	 */
	public static Object getStaticFieldOjbect(String class_name, String filedName) {

		try {
			Class obj_class = Class.forName(class_name);

			// 喜欢搞破坏是吧，直接将你的私有方法，内部方法掏个遍
			Field field = obj_class.getDeclaredField(filedName);

			// Passing null to field.get below works only for static fields; an instance field
			// makes it throw NullPointerException, which escapes to the caller.
			field.setAccessible(true);

			// 获取字段中的内容
			return field.get(null);

		} catch (SecurityException e) {
			logger.logger(2, e, "");
		} catch (NoSuchFieldException e) {
			logger.logger(2, e, "");
		} catch (IllegalArgumentException e) {
			logger.logger(2, e, "");
		} catch (IllegalAccessException e) {
			logger.logger(2, e, "");
		} catch (ClassNotFoundException e) {
			logger.logger(2, e, "");
		}
		return null;
	}

	/**
	 * 得到一个静态的属性
	 * 
	 * @param obj_class
	 * @param filedName
	 * @return
	 */
	public static Object getStaticFieldOjbect(Class obj_class, String filedName) {

		// Same as the name-based overload but starting from a Class the caller already holds, so
		// no class loading happens and ClassNotFoundException cannot occur.
		try {
			// 喜欢搞破坏是吧，直接将你的私有方法，内部方法掏个遍
			Field field = obj_class.getDeclaredField(filedName);

			field.setAccessible(true);

			// 获取字段中的内容
			return field.get(null);

		} catch (SecurityException e) {
			logger.logger(2, e, "");
		} catch (NoSuchFieldException e) {
			logger.logger(2, e, "");
		} catch (IllegalArgumentException e) {
			logger.logger(2, e, "");
		} catch (IllegalAccessException e) {
			logger.logger(2, e, "");
		}
		return null;
	}

	/**
	 * <li>SecurityException</li>
	 * 
	 * <li>IllegalArgumentExcetion</li>
	 * <li>IllegalAccessException</li> 修改系统类指定类型的属性值
	 * 
	 * @param obj_class
	 * @param obj
	 * @param filedVaule
	 * @param typeName
	 * @param fieldName
	 * @return
	 */
	public static boolean setFieldOjbectByType(Class obj_class, Object obj, Object filedVaule, String typeName,
			String fieldName) {

		// Only the fields of type typeName are candidates; when there is exactly one, fieldName is
		// ignored and that field is used.
		try {
			// 喜欢搞破坏是吧，直接将你的私有方法，内部方法掏个遍
			Field[] fields = obj_class.getDeclaredFields();
			List<Field> filter = new ArrayList<Field>();
			Field field = null;
			for (int i = 0; i < fields.length; i++) {
				// Matching uses canonical names, so typeName must be written like
				// "java.lang.String", "int", "java.lang.String[]" or a dotted pkg.Outer.Inner for
				// a nested class, not the "Outer$Inner" form that getName gives.
				if (fields[i].getType().getCanonicalName().equals(typeName)) {
					filter.add(fields[i]);
				}
			}
			// A class with no field of that type returns false before any lookup.
			if (filter.size() == 0) {
				return false;
			}
			// Example: fields String a, String b and int c with typeName "java.lang.String" give
			// filter [a, b]; fieldName "b" selects b, null selects a (first in getDeclaredFields
			// order, which is unspecified), and "c" selects nothing and returns false.
			if (filter.size() == 1) {
				field = filter.get(0);
			} else {
				if (fieldName != null) {
					for (int i = 0; i < filter.size(); i++) {
						Field f = filter.get(i);
						if (f.getName().equals(fieldName)) {
							field = f;
							break;
						}
					}
				} else {
					field = filter.get(0);
				}
				// If fieldName matches none of the fields of that type, nothing is written.
				if (field == null) {
					return false;
				}
			}
			if (field.getType().getCanonicalName().equals(typeName)) {
				// field.set then ignores obj for a static field and unboxes a wrapper for a
				// primitive field. A value of the wrong type throws IllegalArgumentException, and
				// a static final field refuses the write with IllegalAccessException; both give
				// false.
				field.setAccessible(true);

				// 设置字段中的内容
				field.set(obj, filedVaule);
				return true;
			}

		} catch (SecurityException e) {
			logger.logger(2, e, "");
		} catch (IllegalArgumentException e) {
			logger.logger(2, e, "");
		} catch (IllegalAccessException e) {
			logger.logger(2, e, "");
		}
		return false;
	}

	/**
	 * <li>SecurityException</li>
	 * 
	 * <li>IllegalArgumentExcetion</li>
	 * <li>IllegalAccessException</li>
	 * <li>ClassNotFoundException</li> 修改系统类指定类型的属性值
	 * 
	 * @param class_name
	 * @param obj
	 * @param filedVaule
	 * @param typeName
	 * @param fieldName
	 * @return
	 */
	public static boolean setFieldOjbectByType(String class_name, Object obj, Object filedVaule, String typeName,
			String fieldName) {

		try {
			// Loads class_name, then applies the same type filter and selection as the Class
			// overload; an unknown class name gives false.
			Class obj_class = Class.forName(class_name);

			// 喜欢搞破坏是吧，直接将你的私有方法，内部方法掏个遍
			Field[] fields = obj_class.getDeclaredFields();
			List<Field> filter = new ArrayList<Field>();
			Field field = null;
			for (int i = 0; i < fields.length; i++) {
				if (fields[i].getType().getCanonicalName().equals(typeName)) {
					filter.add(fields[i]);
				}
			}
			if (filter.size() == 0) {
				return false;
			}
			if (filter.size() == 1) {
				field = filter.get(0);
			} else {
				if (fieldName != null) {
					for (int i = 0; i < filter.size(); i++) {
						Field f = filter.get(i);
						if (f.getName().equals(fieldName)) {
							field = f;
							break;
						}
					}
				} else {
					field = filter.get(0);
				}
				if (field == null) {
					return false;
				}
			}
			if (field.getType().getCanonicalName().equals(typeName)) {
				field.setAccessible(true);

				// 设置字段中的内容
				field.set(obj, filedVaule);
				return true;
			}

		} catch (SecurityException e) {
			logger.logger(2, e, "");
		} catch (IllegalArgumentException e) {
			logger.logger(2, e, "");
		} catch (IllegalAccessException e) {
			logger.logger(2, e, "");
		} catch (ClassNotFoundException e) {
			logger.logger(2, e, "");
		}
		return false;
	}

	/**
	 * 得到一个类的所有method 并打印成字符串
	 * 
	 * @param demo
	 *            操作的对象
	 * @param buf
	 *            输出缓冲
	 **/
	public static void printMethod(Class<?> demo, StringBuffer buf) {
		// With a null buf a new buffer is used instead, but it is never returned, so the text
		// reaches a caller only through a non-null buf.
		if (buf == null) {
			buf = new StringBuffer();
		}
		// 获得本类名字
		buf.append("本类:" + demo.getCanonicalName() + "\n");
		//// 获得父类名字
		if (demo.getSuperclass() != null) {
			// getSuperclass is null for Object, interfaces and primitive types, so the superclass
			// line is left out for them.
			buf.append("父类:" + demo.getSuperclass().getCanonicalName() + "\n");
		}
//////获取本类的构造函数
		buf.append("===============本类构造函数========================" + "\n");
		// getDeclaredConstructors lists constructors of every access level declared by demo. A
		// public constructor taking an int and a String prints as "public pkg.Foo (int
		// arg0,java.lang.String arg1)", with arg names generated by position.
		Constructor cos[] = demo.getDeclaredConstructors();// 获得构造函数
		for (int i = 0; i < cos.length; i++) {
			// 获得参数列表
			Class<?>[] para = cos[i].getParameterTypes();
			// 获得修饰符
			int temp = cos[i].getModifiers();
			buf.append(Modifier.toString(temp) + " ");
			// 获得方法的名字
			buf.append(cos[i].getName() + " ");
			buf.append("(");

			// 遍历参数组
			for (int j = 0; j < para.length; j++) {
				buf.append(para[j].getName() + " " + "arg" + j);
				if (j < (para.length - 1)) {
					buf.append(",");
				}

			}

			// 读取异常组
			Class<?>[] exce = cos[i].getExceptionTypes();
			// 判断异常数组的长度，以便拼接出异常throws
			if (exce.length > 0) {
				// Exceptions replace the bare closing parenthesis with a throws clause; two
				// exceptions print as ") throws java.io.IOException
				// ,java.lang.InterruptedException ", since each name is followed by a space and
				// every name but the last by a comma.
				buf.append(") throws ");
				// 读取异常
				for (int k = 0; k < exce.length; k++) {
					buf.append(exce[k].getName() + " ");
					if (k < (exce.length - 1)) {
						buf.append(",");
					}
				}
			} else {
				buf.append(")");
			}
			buf.append("\n");
		}

//////获取本类的所有的方法
		buf.append("===============本类方法========================" + "\n");
		// getDeclaredMethods returns methods of every access level declared by demo itself,
		// excluding inherited ones, in no guaranteed order.
		Method method[] = demo.getDeclaredMethods();// 获得本类方法
		for (int i = 0; i < method.length; i++) {
			// 获得返回值
			Class<?> returnType = method[i].getReturnType();
			// 获得参数列表
			Class<?>[] para = method[i].getParameterTypes();
			// 获得修饰符
			int temp = method[i].getModifiers();
			buf.append(Modifier.toString(temp) + " ");
			// The return type is followed by a no-break space and an ordinary space. Types use
			// getName, so an int array shows as "[I" and a String array as "[Ljava.lang.String;".
			buf.append(returnType.getName() + "\u00a0 ");
			// 获得方法的名字
			buf.append(method[i].getName() + " ");
			buf.append("(");

			// 遍历参数组
			for (int j = 0; j < para.length; j++) {
				buf.append(para[j].getName() + " " + "arg" + j);
				if (j < (para.length - 1)) {
					buf.append(",");
				}

			}

			// 读取异常组
			Class<?>[] exce = method[i].getExceptionTypes();
			// 判断异常数组的长度，以便拼接出异常throws
			if (exce.length > 0) {
				buf.append(") throws ");
				// 读取异常
				for (int k = 0; k < exce.length; k++) {
					buf.append(exce[k].getName() + " ");
					if (k < (exce.length - 1)) {
						buf.append(",");
					}
				}
			} else {
				buf.append(")");
			}
			buf.append("\n");
		}
/////获取本类的公共构造函数
		buf.append("===============父类构造函数========================" + "\n");
		// getConstructors returns only the public constructors of demo itself, because
		// constructors are not inherited; they are a subset of the declared constructors already
		// listed.
		Constructor fcos[] = demo.getConstructors();// 获得公共构造函数
		for (int i = 0; i < fcos.length; i++) {
			// 获得参数列表
			Class<?>[] para = fcos[i].getParameterTypes();
			// 获得修饰符
			int temp = fcos[i].getModifiers();
			buf.append(Modifier.toString(temp) + " ");
			// 获得方法的名字
			buf.append(fcos[i].getName() + " ");
			buf.append("(");

			// 遍历参数组
			for (int j = 0; j < para.length; j++) {
				buf.append(para[j].getName() + " " + "arg" + j);
				if (j < (para.length - 1)) {
					buf.append(",");
				}

			}

			// 读取异常组
			Class<?>[] exce = fcos[i].getExceptionTypes();
			// 判断异常数组的长度，以便拼接出异常throws
			if (exce.length > 0) {
				buf.append(") throws ");
				// 读取异常
				for (int k = 0; k < exce.length; k++) {
					buf.append(exce[k].getName() + " ");
					if (k < (exce.length - 1)) {
						buf.append(",");
					}
				}
			} else {
				buf.append(")");
			}
			buf.append("\n");
		}

//////获取实现的接口或父类的方法
		buf.append("===============实现的接口或者父类的方法========================" + "\n");
		// getMethods returns all public methods, including those inherited from superclasses and
		// interfaces, so for a class the public methods of Object such as toString and hashCode
		// also appear here.
		Method method1[] = demo.getMethods();// 获得所有公共方法(含继承的)
		for (int i = 0; i < method1.length; i++) {
			// 获得返回值
			Class<?> returnType = method1[i].getReturnType();
			// 获得参数列表
			Class<?>[] para = method1[i].getParameterTypes();
			// 获得修饰符
			int temp = method1[i].getModifiers();
			buf.append(Modifier.toString(temp) + " ");
			buf.append(returnType.getName() + "\u00a0 ");
			// 获得方法的名字
			buf.append(method1[i].getName() + " ");
			buf.append("(");

			// 遍历参数组
			for (int j = 0; j < para.length; j++) {
				buf.append(para[j].getName() + " " + "arg" + j);
				if (j < (para.length - 1)) {
					buf.append(",");
				}

			}

			// 读取异常组
			Class<?>[] exce = method1[i].getExceptionTypes();
			// 判断异常数组的长度，以便拼接出异常throws
			if (exce.length > 0) {
				buf.append(") throws ");
				// 读取异常
				for (int k = 0; k < exce.length; k++) {
					buf.append(exce[k].getName() + " ");
					if (k < (exce.length - 1)) {
						buf.append(",");
					}
				}
			} else {
				buf.append(")");
			}
			buf.append("\n");
		}

	}
	/**
	 * Lists only the public constructors, one per line. A constructor Foo(int, String) becomes
	 * "name===pkg.Foo [ ,int ,java.lang.String ]", because every parameter is prefixed with " ,";
	 * a no-argument one gives "name===pkg.Foo [ ]".
	 */
	public static  String DeclaredMethods(Class classType){
		
		StringBuffer buf = new StringBuffer();
		Constructor ms[] = classType.getConstructors();
		for(int i = 0;i<ms.length;i++){
			buf.append("name==="+ms[i].getName());
			buf.append(" [");
			Class cl[] = ms[i].getParameterTypes();
			for(int j = 0;j<cl.length;j++){
				buf.append(" ,"+cl[j].getCanonicalName());
			}
			buf.append(" ]");
			buf.append("\n");
		}
		return buf.toString();
	}
	//打印对象
	 public static String  printObject(Object obj,Class classType){
		 StringBuffer buf = new StringBuffer();
		 buf.append("start");
		 Field fields[] = classType.getDeclaredFields();
		 for(int i = 0;i<fields.length;i++){
			 Field f = fields[i];
			 f.setAccessible(true);;
			 buf.append("[type="+f.getType().getCanonicalName());
			 buf.append("  name="+f.getName());
			 try {
				// obj must be an instance of classType for instance fields; otherwise get throws
				// IllegalArgumentException, whose stack trace is printed, and the entry closes
				// without a value type. A null obj with an instance field raises
				// NullPointerException, which is not caught; static fields are read whatever obj
				// is.
				Object j = f.get(obj);
				if(j!=null){
					buf.append("{type ="+j.getClass().getCanonicalName());
					buf.append("}");
				}
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
			 buf.append("]  \n");
		 }
		 return buf.toString();
	 }
	/**
	 * 按名字查找一个类中声明的第一个方法
	 * 
	 * @param class_name
	 * @param method_name
	 * @return
	 */
	public static Method getStaticMethod(String class_name, String method_name) {

		try {
			Class obj_class = Class.forName(class_name);

			// 喜欢搞破坏是吧，直接将你的私有方法，内部方法掏个遍
			Method method[] = obj_class.getDeclaredMethods();
			// Returns the first declared method with that name in getDeclaredMethods order, static
			// or not and of any access, ignoring parameter types; among overloads the pick is
			// unspecified. It is not made accessible, so a private result needs setAccessible
			// before invoke.
			for (int i = 0; i < method.length; i++) {

				if (method[i].getName().equals(method_name)) {
					return method[i];
				}
			}

		} catch (SecurityException e) {
			logger.logger(2, e, "");
		} catch (IllegalArgumentException e) {
			logger.logger(2, e, "");
		} catch (ClassNotFoundException e) {
			logger.logger(2, e, "");
		}
		return null;
	}

	/**
	 * 调用一个  System类的静态方法
	 * 
	 * @param class_name
	 * @param method_name
	 * @param pareTyple
	 * @param pareVaules
	 * @return
	 */
	public static Object invokeStaticMethod(String class_name, String method_name, Class[] pareTyple,
			Object[] pareVaules) {

		try {
			Class obj_class = Class.forName(class_name);

			// 喜欢搞破坏是吧，直接将你的私有方法，内部方法掏个遍
			Method method = obj_class.getDeclaredMethod(method_name, pareTyple);
			// 提前声明权限是否可取
			method.setAccessible(true);
			// pareTyple must match the declared parameter types exactly (int.class for int).
			// invoke(null, ...) works only for a static method; an instance method raises
			// NullPointerException, which is not caught. An exception thrown by the target arrives
			// wrapped in InvocationTargetException and yields null, as do void methods and null
			// results.
			return method.invoke(null, pareVaules);
		} catch (SecurityException e) {
			logger.logger(2, e, "");
		} catch (IllegalArgumentException e) {
			logger.logger(2, e, "");
		} catch (IllegalAccessException e) {
			logger.logger(2, e, "");
		} catch (NoSuchMethodException e) {
			logger.logger(2, e, "");
		} catch (InvocationTargetException e) {
			logger.logger(2, e, "");
		} catch (ClassNotFoundException e) {
			logger.logger(2, e, "");
		}
		return null;
	}

	/**
	 * 调用一个  System类的方法
	 * 
	 * @param class_name
	 * @param method_name
	 * @param obj
	 * @param pareTyple
	 * @param pareVaules
	 * @return
	 */
	public static Object invokeMethod(String class_name, String method_name, Object obj, Class[] pareTyple,
			Object[] pareVaules) {

		try {
			Class obj_class = Class.forName(class_name);

			// 喜欢搞破坏是吧，直接将你的私有方法，内部方法掏个遍
			Method method = obj_class.getDeclaredMethod(method_name, pareTyple);
			// 提前声明权限是否可取
			method.setAccessible(true);
			// Only methods declared by class_name itself are found, not inherited ones. For an
			// instance method obj must be an instance of that class, else IllegalArgumentException
			// gives null; for a static method obj is ignored. Primitive results come back boxed.
			return method.invoke(obj, pareVaules);
		} catch (SecurityException e) {
			logger.logger(2, e, "");
		} catch (IllegalArgumentException e) {
			logger.logger(2, e, "");
		} catch (IllegalAccessException e) {
			logger.logger(2, e, "");
		} catch (NoSuchMethodException e) {
			logger.logger(2, e, "");
		} catch (InvocationTargetException e) {
			logger.logger(2, e, "");
		} catch (ClassNotFoundException e) {
			logger.logger(2, e, "");
		}
		return null;
	}

	/**
	 * 调用一个 System 类的方法并没有返回值
	 * 
	 * @param class_name
	 * @param method_name
	 * @param obj
	 * @param pareTyple
	 * @param pareVaules
	 * @return
	 */
	public static boolean invokeVoidMethod(String class_name, String method_name, Object obj, Class[] pareTyple,
			Object[] pareVaules) {

		try {
			Class obj_class = Class.forName(class_name);

			// 喜欢搞破坏是吧，直接将你的私有方法，内部方法掏个遍
			Method method = obj_class.getDeclaredMethod(method_name, pareTyple);
			// 提前声明权限是否可取
			method.setAccessible(true);
			// The result is discarded; true means only that the call returned without throwing,
			// and any exception from the target gives false through InvocationTargetException.
			method.invoke(obj, pareVaules);
			return true;
		} catch (SecurityException e) {
			logger.logger(2, e, "");
		} catch (IllegalArgumentException e) {
			logger.logger(2, e, "");
		} catch (IllegalAccessException e) {
			logger.logger(2, e, "");
		} catch (NoSuchMethodException e) {
			logger.logger(2, e, "");
		} catch (InvocationTargetException e) {
			logger.logger(2, e, "");
		} catch (ClassNotFoundException e) {
			logger.logger(2, e, "");
		}
		return false;
	}

	/**
	 * 获取系统的 一个参数为执行的参数名的类型 例如 java.util.ArrayList<java.lang.String>
	 * 
	 * @param class_name
	 * @param obj
	 * @param filedName
	 * @return
	 */
	public static String getActivityThreadPackageInfo(String class_name, Object obj, String filedName) {

		try {
			Class obj_class = Class.forName(class_name);

			// 喜欢搞破坏是吧，直接将你的私有方法，内部方法掏个遍
			Field field = obj_class.getDeclaredField(filedName);
			// getGenericType keeps the declared type arguments, unlike getType. A field declared
			// Map<String, List<Integer>> has arguments [String, List<Integer>]; String is skipped
			// as not parameterized, and List<Integer> goes to printParameterizedType, which
			// returns "java.lang.Integer".
			Type mapMainType = field.getGenericType();

			if (mapMainType instanceof ParameterizedType) {

				ParameterizedType parameterizedType = (ParameterizedType) mapMainType;
				parameterizedType.getRawType(); // 得到原始类型
				Type[] types = parameterizedType.getActualTypeArguments(); // 得到泛型里的参数
				// Only type arguments that are themselves parameterized are followed, so a field
				// of type List<String> or a non-generic field yields null.
				for (int i = 0; i < types.length; i++) {
					if (types[i] instanceof ParameterizedType) {
						return printParameterizedType(types[i]);
					}
				}
			}
			return null;
		} catch (ClassNotFoundException e) {
			logger.logger(2, e, "");
			return null;
		} catch (SecurityException e) {
			logger.logger(2, e, "");
			return null;
		} catch (NoSuchFieldException e) {
			logger.logger(2, e, "");
			return null;
		}
	}

	/*
	 * 输入一个Field类型，如果这个Field参数为嵌套泛型，递归直至将最深一层泛型类型打印出来
	 */
	public static void printParameterizedType(Field field) {
		// Prints the result of the recursive overload to standard output, which shows "null" when
		// no type could be found.
		Type mapMainType = field.getGenericType();
		System.out.println(printParameterizedType(mapMainType));
	}

	// 递归方法
	public static String printParameterizedType(Type mapMainType) {
		// Depth-first: returns the first type argument that is not itself parameterized, searching
		// nested arguments in order. Map<String, Integer> gives "java.lang.String", and
		// List<Map<Long, String>> gives "java.lang.Long". The text is the Type's toString with
		// every "class " removed, so interface arguments keep an "interface " prefix and type
		// variables or wildcards print as written, such as "T".
		if (mapMainType instanceof ParameterizedType) {
			ParameterizedType parameterizedType = (ParameterizedType) mapMainType;
			parameterizedType.getRawType(); // 得到原始类型
			Type[] types = parameterizedType.getActualTypeArguments(); // 得到泛型里的参数
			for (int i = 0; i < types.length; i++) {
				if (!(types[i] instanceof ParameterizedType)) {

					return types[i].toString().replace("class ", "");

				} else {
					String nested = printParameterizedType(types[i]);
					if (nested != null) {
						return nested;
					}
				}
			}
		} else {
			// A Type that is not parameterized prints this message and the method returns null.
			System.out.println("获取泛型类型出错!");
		}
		return null;
	}

	/**
	 * 设置父类 ，子类 同名的一个属性
	 * 
	 * @param object
	 * @param fieldName
	 * @param filedVaule
	 */
	public static void setFieldOjbectAndSuper(Object object, String fieldName, Object filedVaule) {

		Method method = null;
		// Starts at the runtime class and walks up to, but not including, Object, setting the
		// same-named field on every level that declares it, so a shadowed field is written at each
		// level. With B extends A and only A declaring the field, B's lookup fails and goes to the
		// logger, then A's field is set. A null object fails at getClass; a wrong value type
		// throws IllegalArgumentException, which is not caught and ends the walk.
		for (Class<?> clazz = object.getClass(); clazz != Object.class; clazz = clazz.getSuperclass()) {
			try {
				Field field = clazz.getDeclaredField(fieldName);
				// 从父类中获取属性并赋值
				field.setAccessible(true);
				field.set(object, filedVaule);
			} catch (NoSuchFieldException e) {
				logger.logger(2, e, "");
			} catch (IllegalAccessException e) {
				logger.logger(2, e, "");
			}
		}
	}

	/**
	 * 设置一个类中的一个属性的值
	 * 
	 * @param classname
	 * @param filedName
	 * @param obj
	 * @param filedVaule
	 */
	public static void setFieldOjbect(String classname, String filedName, Object obj, Object filedVaule) {

		try {
			Class obj_class = Class.forName(classname);

			// 喜欢搞破坏是吧，直接将你的私有方法，内部方法掏个遍
			Field field = obj_class.getDeclaredField(filedName);
			// 提前声明权限是否可取
			field.setAccessible(true);
			// Only fields declared by classname itself are found; obj is ignored for static
			// fields. A wrong value type gives IllegalArgumentException and a static final field
			// IllegalAccessException; both go to the logger and nothing is returned, so callers
			// cannot detect failure.
			field.set(obj, filedVaule);
		} catch (SecurityException e) {
			logger.logger(2, e, "");
		} catch (NoSuchFieldException e) {
			logger.logger(2, e, "");
		} catch (IllegalArgumentException e) {
			logger.logger(2, e, "");
		} catch (IllegalAccessException e) {
			logger.logger(2, e, "");
		} catch (ClassNotFoundException e) {
			logger.logger(2, e, "");
		}
	}

	/**
	 * 设置一个类中的一个属性的值
	 * 
	 * @param obj_class
	 * @param filedName
	 * @param obj
	 * @param filedVaule
	 */
	public static void setFieldOjbect(Class obj_class, String filedName, Object obj, Object filedVaule) {

		// Same as the name-based overload but starting from a Class, so no class loading is
		// involved.
		try {
			// 喜欢搞破坏是吧，直接将你的私有方法，内部方法掏个遍
			Field field = obj_class.getDeclaredField(filedName);
			// 提前声明权限是否可取
			field.setAccessible(true);
			field.set(obj, filedVaule);
		} catch (SecurityException e) {
			logger.logger(2, e, "");
		} catch (NoSuchFieldException e) {
			logger.logger(2, e, "");
		} catch (IllegalArgumentException e) {
			logger.logger(2, e, "");
		} catch (IllegalAccessException e) {
			logger.logger(2, e, "");
		}
	}

	/**
	 * 设置一个类中的一个属性的值 静态的属性
	 * 
	 * @param class_name
	 * @param filedName
	 * @param filedVaule
	 */
	public static void setStaticOjbect(String class_name, String filedName, Object filedVaule) {

		try {
			// field.set(null, ...) suits only static fields; an instance field makes it throw
			// NullPointerException, which escapes. A static final field refuses the write even
			// after setAccessible, sending IllegalAccessException to the logger.
			Class obj_class = Class.forName(class_name);

			// 喜欢搞破坏是吧，直接将你的私有方法，内部方法掏个遍
			Field field = obj_class.getDeclaredField(filedName);
			// 提前声明权限是否可取
			field.setAccessible(true);
			// 设置值,
			field.set(null, filedVaule);
		} catch (SecurityException e) {
			logger.logger(2, e, "");
		} catch (NoSuchFieldException e) {
			logger.logger(2, e, "");
		} catch (IllegalArgumentException e) {
			logger.logger(2, e, "");
		} catch (IllegalAccessException e) {
			logger.logger(2, e, "");
		} catch (ClassNotFoundException e) {
			logger.logger(2, e, "");
		}
	}
	
	/**
	 * 根据类型名 在类里查找出 对应的类型 得到他的字段名
	 * @param demo  对应的class类型
	 * @param fieldType  类型名
	 * @return 对应类型的字段名
	 */
	public static String findFieldName(Class demo, String fieldType) {
		// Returns the name of the first declared field whose type's getName equals fieldType, in
		// getDeclaredFields order; inherited fields are not searched and null means no match.
		Field field[] = demo.getDeclaredFields();
		for (int j = 0; j < field.length; j++) {
			// 获得每个成员
			Field f = field[j];
			// 获得每个成员的修饰符
			int mo = f.getModifiers();
			String priv = Modifier.toString(mo);
			// 获得属性类型
			Class<?> type = f.getType();
			// getName uses binary names, so nested types need "pkg.Outer$Inner" and arrays
			// "[Ljava.lang.String;", unlike the canonical names compared in setFieldOjbectByType.
			if (type.getName().equals(fieldType)) {

				return f.getName();
			}
		}
		return null;
	}
	
	/**
	 * 根据类型 在类里查找出 对应的类型 得到他的字段名
	 * @param demo
	 * @param fieldType
	 * @return
	 */
	public static String findFieldName(Class demo, Class fieldType) {
		Field field[] = demo.getDeclaredFields();
		for (int j = 0; j < field.length; j++) {
			// 获得每个成员
			Field f = field[j];
			// 获得每个成员的修饰符
			int mo = f.getModifiers();
			String priv = Modifier.toString(mo);
			// 获得属性类型
			Class<?> type = f.getType();
			// Class equality is exact: a field declared List is not matched by ArrayList.class,
			// and int.class and Integer.class are different.
			if (type.equals(fieldType)) {

				return f.getName();
			}
		}
		return null;
	}

	/**
	 * <li>NoSuchMethodException</li>
	 * 
	 * <li>SecurityException</li>
	 * 参数已知的 方法
	 * @param demo
	 * @param methodname
	 * @param parameterTypes
	 */
	public static Method findMethod(Class<?> demo, String methodname, Class<?>... parameterTypes) {
		try {
			// getMethod searches public methods including inherited ones with exact parameter
			// types; a miss prints a stack trace rather than going to the logger, and returns
			// null.
			return demo.getMethod(methodname, parameterTypes);
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * 参数 不知道 查找第一个
	 * @param demo
	 * @param methodname
	 */
	public static Method findMethod(Class<?> demo, String methodname) {
		// Returns the first public method, inherited ones included, whose name matches, ignoring
		// parameters; among overloads the pick follows getMethods order, which is unspecified.
		Method method[] = demo.getMethods();
		for (int i = 0; i < method.length; i++) {
			if (method[i].getName().equals(methodname)) {
				return method[i];
			}
		}
		return null;
	}

	/**
	 * 查找 对象上方并循环向上转型,获取对象的DeclaredMethod
	 *
	 * @param object
	 *            : 子类对象
	 * @param methodName
	 *            : 父类中的方法名
	 * @param parameterTypes
	 *            : 父类中的方法参数类型
	 * @return 父类中的方法对象
	 */

	public static Method getDeclaredMethod(Object object, String methodName, Class<?>... parameterTypes) {
		Method method = null;

		// Looks for the method declared on the runtime class, then on each superclass in turn,
		// returning the first hit at any access level without making it accessible. Each miss goes
		// to the logger before moving up; the walk stops before Object, so Object's own methods
		// are never returned, and a null object fails with NullPointerException.
		Class<?> clazz = object.getClass();
		while (clazz != Object.class) {
			try {
				method = clazz.getDeclaredMethod(methodName, parameterTypes);
				return method;
			} catch (NoSuchMethodException e) {
				logger.logger(2, e, "");
				clazz = clazz.getSuperclass();
			}
		}

		return null;
	}

	/**
	 * 	 从 一个类的向上转型 ,获取对象的DeclaredMethod
	 * @param cclass
	 * @param methodName
	 * @param parameterTypes
	 * @return
	 */
	public static Method getDeclaredMethod(Class cclass, String methodName, Class<?>... parameterTypes) {
		Method method = null;

		Class<?> clazz = cclass;
		// Methods declared on Object are never found, because the walk stops before Object; an
		// interface or a primitive type ends the walk at its null superclass.
		while (clazz != null && clazz != Object.class) {
			try {
				method = clazz.getDeclaredMethod(methodName, parameterTypes);
				return method;
			} catch (NoSuchMethodException e) {
				logger.logger(2, e, "");
				// Example: starting from B with methodName "printlnA" and no parameter types, B
				// declares no such method, so one logger call is made, then A's private printlnA
				// is returned.
				clazz = clazz.getSuperclass();
			}
		}

		return null;
	}
}
