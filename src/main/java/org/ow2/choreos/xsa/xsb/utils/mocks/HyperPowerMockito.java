package org.ow2.choreos.xsa.xsb.utils.mocks;

import org.mockito.Mockito;
import org.mockito.cglib.proxy.Factory;
import org.mockito.stubbing.Answer;
import org.powermock.api.mockito.PowerMockito;
import org.powermock.core.MockRepository;

/**
 * Creates mocks whose constructor really ran, so field initialisers are set. The mocks work with
 * Mockito stubbing and verification and with PowerMock's by-name stubbing of protected methods,
 * without PowerMock's JUnit runner.
 */
public final class HyperPowerMockito {

	private HyperPowerMockito() {
	}

	public static <T> T mock(Class<T> type, Answer answer) {
		return mock(type, answer, new Class<?>[0], new Object[0]);
	}

	public static <T> T mock(Class<T> type, Answer answer, Class<?>... ctorTypes) {
		Object[] ctorArgs = new Object[ctorTypes.length];
		for (int i = 0; i < ctorTypes.length; i++) {
			ctorArgs[i] = Mockito.mock(ctorTypes[i]);
		}
		return mock(type, answer, ctorTypes, ctorArgs);
	}

	public static <T> T mock(Class<T> type, Answer answer, Class<?>[] ctorTypes, Object[] ctorArgs) {
		// PowerMock registers its mock (by identity) for by-name stubbing. A second instance of the
		// same CGLIB class, built through its real constructor, shares the mock handler and is
		// registered with the same invocation control in place of the first.
		T prototype = PowerMockito.mock(type, answer);
		Factory factory = (Factory) prototype;
		T mock = type.cast(factory.newInstance(ctorTypes, ctorArgs, factory.getCallbacks()));
		MockRepository.putInstanceMethodInvocationControl(mock,
				MockRepository.getInstanceMethodInvocationControl(prototype));
		MockRepository.remove(prototype);
		return mock;
	}
}
