package org.bramevo.moduleloader;

import java.lang.reflect.Field;

/**
 * A handle on one field of an object (or a static field of its class), found by name in the class
 * or its superclasses: new Smith<T>(obj, "mField").get() / set(v).
 */
public class Smith<T> {
	private final Object obj;
	private final String fieldName;
	private Field field;

	public Smith(Object obj, String fieldName) {
		if (obj == null) {
			throw new IllegalArgumentException("obj cannot be null");
		}
		this.obj = obj;
		this.fieldName = fieldName;
	}

	private Field field() throws NoSuchFieldException {
		if (field == null) {
			for (Class<?> c = obj.getClass(); c != null; c = c.getSuperclass()) {
				try {
					field = c.getDeclaredField(fieldName);
					field.setAccessible(true);
					break;
				} catch (NoSuchFieldException e) {
					// look in the superclass
				}
			}
			if (field == null) {
				throw new NoSuchFieldException(fieldName + " in " + obj.getClass().getName());
			}
		}
		return field;
	}

	@SuppressWarnings("unchecked")
	public T get() throws NoSuchFieldException, IllegalAccessException, IllegalArgumentException {
		return (T) field().get(obj);
	}

	public void set(T value) throws NoSuchFieldException, IllegalAccessException, IllegalArgumentException {
		field().set(obj, value);
	}
}
