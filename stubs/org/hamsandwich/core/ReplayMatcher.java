// Small stand-in written for this project, replacing the missing hamsandwich library class
// org.hamsandwich.core.ReplayMatcher.
package org.hamsandwich.core;

import java.lang.reflect.Array;
import java.lang.reflect.Method;

import org.hamcrest.Description;
import org.hamcrest.Matcher;
import org.mockito.cglib.proxy.MethodInterceptor;
import org.mockito.internal.creation.MockSettingsImpl;
import org.mockito.internal.creation.instance.InstantiatorProvider;
import org.powermock.api.mockito.repackaged.ClassImposterizer;

/**
 * Builds matchers from a recorded method call: {@code replayMatcher(on(Foo.class).getBar(), m)}
 * matches a Foo whose {@code getBar()} result satisfies {@code m}. The recorder is a plain CGLIB
 * proxy, not a Mockito mock, so it leaves Mockito's stubbing state alone.
 */
public final class ReplayMatcher {

	private static final ThreadLocal<Object[]> RECORDED = new ThreadLocal<>();

	private static final MethodInterceptor RECORDER = (proxy, method, args, methodProxy) -> {
		RECORDED.set(new Object[] { method, args });
		Class<?> type = method.getReturnType();
		return type.isPrimitive() && type != void.class ? Array.get(Array.newInstance(type, 1), 0) : null;
	};

	private ReplayMatcher() {
	}

	public static <T> T on(Class<T> type) {
		return new ClassImposterizer(new InstantiatorProvider().getInstantiator(new MockSettingsImpl<T>()))
				.imposterise(RECORDER, type);
	}

	@SafeVarargs
	@SuppressWarnings("unchecked")
	public static <T, V> Matcher<T> replayMatcher(V recordedCall, Matcher<? super V>... matchers) {
		Object[] recorded = RECORDED.get();
		RECORDED.remove();
		if (recorded == null) {
			throw new IllegalStateException("No method call recorded with on(..)");
		}
		final Method method = (Method) recorded[0];
		final Object[] args = (Object[]) recorded[1];
		method.setAccessible(true);
		return new AdaptingMatcher<T, V>(matchers) {

			@SuppressWarnings("unchecked")
			@Override
			public V get(T in) throws CannotAdaptException {
				try {
					return (V) method.invoke(in, args);
				} catch (ReflectiveOperationException | RuntimeException e) {
					throw new CannotAdaptException(e);
				}
			}

			@Override
			public void describeTo(Description description) {
				description.appendText(method.getName() + "() ");
				super.describeTo(description);
			}
		};
	}
}
