package org.cymeza.util.Reflict;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RefInvokeTest {

	static class Target {
		String first;
		String second;
		int count;
	}

	@Test
	public void setByTypeTakesOnlyFieldsOfThatType() throws Exception {
		Target t = new Target();
		// the only int field, declared after the Strings: found by its type alone, in both overloads
		assertTrue(RefInvoke.setFieldOjbectByType(Target.class, t, 7, "int", null));
		assertEquals(7, t.count);
		assertTrue(RefInvoke.setFieldOjbectByType(Target.class.getName(), t, 8, "int", null));
		assertEquals(8, t.count);
		// several String fields: the name picks one
		assertTrue(RefInvoke.setFieldOjbectByType(Target.class, t, "b", "java.lang.String", "second"));
		assertEquals("b", t.second);
	}
}
