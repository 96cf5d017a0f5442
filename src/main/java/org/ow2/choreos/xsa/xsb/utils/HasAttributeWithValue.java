/*
 * Builds a Hamcrest matcher that finds a field by name in the item's class or its superclasses,
 * reads it by reflection and passes its value to another matcher.
 */
package org.ow2.choreos.xsa.xsb.utils;

import java.lang.reflect.Field;

import org.hamcrest.Description;
import org.hamcrest.DiagnosingMatcher;
import org.hamcrest.Matcher;

/**
 * Matches an object whose field of a given name, searched up the class hierarchy and read by
 * reflection, matches a value matcher.
 */
public final class HasAttributeWithValue {

	private HasAttributeWithValue() {
	}

	public static <T> Matcher<T> hasAttribute(final String field, final Matcher<?> valueMatcher) {
		return new DiagnosingMatcher<T>() {

			@Override
			protected boolean matches(Object item, Description mismatch) {
				// The nearest declaring class wins, and a field of the same name higher up is
				// never checked. A null item skips the loop and is reported as having no
				// attribute.
				for (Class<?> c = item == null ? null : item.getClass(); c != null; c = c.getSuperclass()) {
					try {
						Field f = c.getDeclaredField(field);
						// Needed to read private or protected fields.
						f.setAccessible(true);
						Object value = f.get(item);
						if (valueMatcher.matches(value)) {
							return true;
						}
						mismatch.appendText("attribute \"" + field + "\" ");
						valueMatcher.describeMismatch(value, mismatch);
						return false;
					} catch (NoSuchFieldException e) {
						// searches the superclass
					} catch (IllegalAccessException e) {
						throw new IllegalStateException(e);
					}
				}
				mismatch.appendText("no attribute \"" + field + "\" in ").appendValue(item);
				return false;
			}

			@Override
			public void describeTo(Description description) {
				description.appendText("has attribute \"" + field + "\" with value ").appendDescriptionOf(valueMatcher);
			}
		};
	}
}
