package org.ow2.choreos.xsa.xsb.utils.mocks;

import java.lang.reflect.Modifier;

import org.mockito.Mockito;
import org.mockito.invocation.InvocationOnMock;
import org.mockito.stubbing.Answer;

/**
 * Mock answer for partial mocks of abstract classes: calls the real method, or answers with
 * Mockito's defaults when the invoked method is abstract (including interface methods).
 */
public class PartialMockAbstractClassAnswer implements Answer<Object> {

	@Override
	public Object answer(InvocationOnMock invocation) throws Throwable {
		if (Modifier.isAbstract(invocation.getMethod().getModifiers())) {
			return Mockito.RETURNS_DEFAULTS.answer(invocation);
		}
		return invocation.callRealMethod();
	}
}
