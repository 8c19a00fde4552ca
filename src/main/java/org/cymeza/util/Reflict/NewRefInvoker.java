package org.cymeza.util.Reflict;

import android.util.Log;

import java.lang.reflect.Field;

import org.cymeza.util.print.printStackTrace;

/**
 * Field helpers that look a field up from a given class upward through its superclasses, so a
 * private field declared by a superclass of the object's runtime class is found. Like RefInvoke,
 * failures are logged and give null or false.
 */
public class NewRefInvoker {

	public static final String TAG = "NewRefInvoker";
	public static printStackTrace logger = new printStackTrace(TAG, Log.ERROR);

	/**
	 * The field named fieldName, declared by clazz or one of its superclasses, made accessible;
	 * null when none declares it.
	 */
	public static Field findField(Class<?> clazz, String fieldName) {
		for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
			try {
				Field field = c.getDeclaredField(fieldName);
				field.setAccessible(true);
				return field;
			} catch (NoSuchFieldException e) {
				// go on with the superclass
			}
		}
		return null;
	}

	/**
	 * Reads fieldName of obj (null obj for a static field), looked up from clazz upward.
	 */
	public static Object getFieldObject(Object obj, Class<?> clazz, String fieldName) {
		Field field = findField(clazz, fieldName);
		if (field == null) {
			logger.logger(2, new NoSuchFieldException(fieldName), clazz);
			return null;
		}
		try {
			return field.get(obj);
		} catch (IllegalAccessException e) {
			logger.logger(2, e, "");
		} catch (IllegalArgumentException e) {
			logger.logger(2, e, "");
		}
		return null;
	}

	/**
	 * Writes value into fieldName of obj, looked up from clazz upward; true when written.
	 */
	public static boolean setFieldObject(Object obj, Class<?> clazz, String fieldName, Object value) {
		Field field = findField(clazz, fieldName);
		if (field == null) {
			logger.logger(2, new NoSuchFieldException(fieldName), clazz);
			return false;
		}
		try {
			field.set(obj, value);
			return true;
		} catch (IllegalAccessException e) {
			logger.logger(2, e, "");
		} catch (IllegalArgumentException e) {
			logger.logger(2, e, "");
		}
		return false;
	}
}
