package org.cymeza.util.Reflict;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;

import org.junit.Test;

public class RefInvokeTest {

	static class Target {
		String first;
		String second;
		int count;
		List<List<Integer>> nested;
	}

	@Test
	public void setByTypeTakesOnlyFieldsOfThatType() throws Exception {
		Target t = new Target();
		// the only int field, declared after the Strings: found by its type alone
		assertTrue(RefInvoke.setFieldOjbectByType(Target.class, t, 7, "int", null));
		assertEquals(7, t.count);
		// several String fields: the name picks one, no name takes the first of that type
		assertTrue(RefInvoke.setFieldOjbectByType(Target.class.getName(), t, "b", "java.lang.String", "second"));
		assertTrue(RefInvoke.setFieldOjbectByType(Target.class, t, "a", "java.lang.String", null));
		assertEquals("a", t.first);
		assertEquals("b", t.second);
		// a name that no String field has writes nothing
		assertFalse(RefInvoke.setFieldOjbectByType(Target.class, t, "x", "java.lang.String", "third"));
		assertEquals("a", t.first);
	}

	@Test
	public void genericFieldPrintsItsDeepestType() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		System.setOut(new PrintStream(bytes, true));
		try {
			RefInvoke.printParameterizedType(Target.class.getDeclaredField("nested"));
		} finally {
			System.setOut(out);
		}
		assertEquals("java.lang.Integer", bytes.toString().trim());
	}

	@Test
	public void methodMissingFromAnInterfaceIsNull() {
		assertNull(RefInvoke.getDeclaredMethod(Runnable.class, "call"));
		assertEquals("run", RefInvoke.getDeclaredMethod(Runnable.class, "run").getName());
	}
}
