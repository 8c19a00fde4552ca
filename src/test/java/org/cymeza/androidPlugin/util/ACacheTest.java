/*
 * Checks that ACache keeps one value per key whichever put overload wrote it. A missing key reads
 * as null.
 */
package org.cymeza.androidPlugin.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ACacheTest {

	@Test
	public void cacheKeepsStringsAndObjectsUnderOneKey() {
		ACache c = ACache.get(RuntimeEnvironment.getApplication());
		c.put("k", new java.util.ArrayList<String>(Arrays.asList("a")));
		assertEquals(Arrays.asList("a"), c.getAsObject("k"));
		c.put("k", "");                      // what ActivityLifecycleCallbacksManager does on a bad stack
		// An empty string is not a stored object, so the object read gives null while the string
		// read still returns it.
		assertNull(c.getAsObject("k"));
		assertEquals("", c.getAsString("k"));
		assertNull(c.getAsString("none"));
	}
}
