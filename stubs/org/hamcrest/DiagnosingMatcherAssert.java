// Small stand-in written for this project, replacing the missing library class
// org.hamcrest.DiagnosingMatcherAssert.
package org.hamcrest;

/** Asserts that a value matches a matcher, reporting the matcher's mismatch description. */
public final class DiagnosingMatcherAssert {

	private DiagnosingMatcherAssert() {
	}

	public static <T> void assertThat(T actual, Matcher<? super T> matcher) {
		if (!matcher.matches(actual)) {
			Description description = new StringDescription();
			description.appendText("Expected: ").appendDescriptionOf(matcher).appendText("\n     but: ");
			matcher.describeMismatch(actual, description);
			throw new AssertionError(description.toString());
		}
	}
}
