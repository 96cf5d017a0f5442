// Small stand-in written for this project, replacing the missing hamsandwich library class
// org.hamsandwich.core.AdaptingMatcher.
package org.hamsandwich.core;

import java.util.Arrays;

import org.hamcrest.BaseMatcher;
import org.hamcrest.Description;
import org.hamcrest.Matcher;

/**
 * Matches an object when it can be adapted by {@link #get} and the adapted value satisfies every
 * given matcher. A {@link CannotAdaptException} or {@link ClassCastException} gives no match.
 */
public abstract class AdaptingMatcher<I, O> extends BaseMatcher<I> {

	private final Matcher<? super O>[] matchers;

	@SafeVarargs
	public AdaptingMatcher(Matcher<? super O>... matchers) {
		this.matchers = matchers;
	}

	public abstract O get(I in) throws CannotAdaptException;

	@SuppressWarnings("unchecked")
	@Override
	public boolean matches(Object item) {
		try {
			O value = get((I) item);
			for (Matcher<? super O> matcher : matchers) {
				if (!matcher.matches(value)) {
					return false;
				}
			}
			return true;
		} catch (CannotAdaptException | ClassCastException e) {
			return false;
		}
	}

	@Override
	public void describeTo(Description description) {
		description.appendList("adapted value (", " and ", ")", Arrays.asList(matchers));
	}

	@SuppressWarnings("unchecked")
	@Override
	public void describeMismatch(Object item, Description description) {
		O value;
		try {
			value = get((I) item);
		} catch (CannotAdaptException | ClassCastException e) {
			description.appendText("could not adapt ").appendValue(item).appendText(": " + e);
			return;
		}
		description.appendText("adapted value ");
		String separator = "";
		for (Matcher<? super O> matcher : matchers) {
			if (!matcher.matches(value)) {
				description.appendText(separator);
				matcher.describeMismatch(value, description);
				separator = ", and ";
			}
		}
	}
}
