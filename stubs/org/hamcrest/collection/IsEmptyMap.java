// Small stand-in written for this project, replacing the missing library class
// org.hamcrest.collection.IsEmptyMap.
package org.hamcrest.collection;

import java.util.Map;

import org.hamcrest.Description;
import org.hamcrest.Matcher;
import org.hamcrest.TypeSafeMatcher;

/** Builds a matcher for a non-null empty {@link Map}. */
public final class IsEmptyMap {

	private IsEmptyMap() {
	}

	public static Matcher<Map<?, ?>> empty() {
		return new TypeSafeMatcher<Map<?, ?>>() {

			@Override
			protected boolean matchesSafely(Map<?, ?> map) {
				return map.isEmpty();
			}

			@Override
			public void describeTo(Description description) {
				description.appendText("an empty map");
			}
		};
	}
}
