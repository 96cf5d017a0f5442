// Small stand-in written for this project, replacing the missing library class
// org.hamcrest.AllOf.
package org.hamcrest;

import java.util.Arrays;

/** Builds a matcher that matches when all given matchers match, describing each mismatch. */
public final class AllOf {

	private AllOf() {
	}

	@SafeVarargs
	public static <T> Matcher<T> allOf(final Matcher<? super T>... matchers) {
		return new DiagnosingMatcher<T>() {

			@Override
			protected boolean matches(Object item, Description mismatch) {
				boolean result = true;
				for (Matcher<? super T> matcher : matchers) {
					if (!matcher.matches(item)) {
						mismatch.appendText(result ? "" : ", and ").appendDescriptionOf(matcher).appendText(" ");
						matcher.describeMismatch(item, mismatch);
						result = false;
					}
				}
				return result;
			}

			@Override
			public void describeTo(Description description) {
				description.appendList("(", " and ", ")", Arrays.asList(matchers));
			}
		};
	}
}
