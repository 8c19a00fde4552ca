package org.zenlavia.Bundle;

/** Supplies classes by name to every bundle's class loader, ahead of the bundle's own classes. */
public interface ClassHook {
	boolean isHandler(String className);

	Class loadClass(String className);
}
