/*
 * Wraps a Real service in a proxy whose MethodProxy subclass registers delegates by method name in
 * sMethods. It then checks calls that have a delegate and calls that have none.
 */
package org.cymeza.util.proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.lang.reflect.Method;

import org.junit.Test;

public class ProxyUtilTest {

	public interface Service {
		String name(String who);
		int count();
		void fail() throws java.io.IOException;
	}

	static class Real implements Service {
		public String name(String who) { return "real " + who; }
		public int count() { return 3; }
		public void fail() throws java.io.IOException { throw new java.io.IOException("boom"); }
	}

	static class Hook extends MethodProxy {
		@Override
		protected void installMethods() {
			sMethods.put("name", new MethodDelegate() {
				@Override
				public Object beforeInvoke(Object receiver, Method method, Object[] args) {
					// Only the argument "me" is answered here; any other argument gets null, so
					// the call goes on to Real.
					return "me".equals(args[0]) ? "hooked" : null;
				}
			});
			sMethods.put("count", new MethodDelegate() {
				@Override
				public Object afterInvoke(Object receiver, Method method, Object[] args, Object before, Object result) {
					// Real.count gives 3, so the caller sees 4.
					return (Integer) result + 1;
				}
			});
		}
	}

	@Test
	public void delegatesAnswerOrAdjustAndTheRestReachTheOriginal() throws Exception {
		Hook hook = new Hook();
		Service s = (Service) ProxyUtil.createProxy(new Real(), hook);
		// The delegates are put after the proxy is made, and the calls below still expect them to
		// act.
		hook.installMethods();
		assertEquals("hooked", s.name("me"));      // beforeInvoke answers
		assertEquals("real you", s.name("you"));   // null from beforeInvoke: the original runs
		assertEquals(4, s.count());                // afterInvoke adjusts the original's result
		try {
			s.fail();                              // no delegate; the original's exception, unwrapped
			fail();
		} catch (java.io.IOException e) {
			assertEquals("boom", e.getMessage());
		}
	}
}
