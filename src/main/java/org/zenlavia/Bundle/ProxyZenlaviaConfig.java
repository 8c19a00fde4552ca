package org.zenlavia.Bundle;

/** The framework's version and whether it started. */
public interface ProxyZenlaviaConfig {
	String Version();

	boolean InitSuccess();
}
