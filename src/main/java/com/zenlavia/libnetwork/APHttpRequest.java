/*
 * Supplies a request's parameters as name-value strings; building them may throw.
 */
package com.zenlavia.libnetwork;

import java.util.Map;

public interface APHttpRequest {
	public Map<String, String> getParams() throws Exception ;
}
