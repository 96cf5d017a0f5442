/*
 * Hamcrest matchers for the GA messages that the interpreter builds and that the bus receives.
 * Each part matcher checks one bean property, and the per-kind matchers combine the part matchers
 * after first checking the primitive's class. gaMessage checks a message's primitive list one for
 * one and in order. asGAMessage unmarshals a DOM document and accepts it when any of its
 * primitives matches.
 */
package org.ow2.choreos.xsa.xsb.gaPrimitives.tests;

import static org.hamcrest.beans.HasPropertyWithValue.hasProperty;
import static org.hamcrest.collection.IsIterableContainingInOrder.contains;
import static org.hamcrest.core.IsCollectionContaining.hasItem;
import static org.hamcrest.core.IsEqual.equalTo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.hamcrest.Description;
import org.hamcrest.Matcher;
import org.hamcrest.TypeSafeDiagnosingMatcher;
import org.hamcrest.core.AllOf;
import org.hamsandwich.core.AdaptingMatcher;
import org.hamsandwich.core.CannotAdaptException;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.SystemFactory;
import org.ow2.choreos.xsa.xsb.specifications.parsers.dl.TPolicy;
import org.ow2.choreos.xsa.xsb.specifications.parsers.ga.TCoupling;
import org.ow2.choreos.xsa.xsb.specifications.parsers.gaMessage.GaMessage;
import org.ow2.choreos.xsa.xsb.specifications.parsers.gaMessage.TEndGet;
import org.ow2.choreos.xsa.xsb.specifications.parsers.gaMessage.TEndGetAsync;
import org.ow2.choreos.xsa.xsb.specifications.parsers.gaMessage.TGAPrimitive;
import org.ow2.choreos.xsa.xsb.specifications.parsers.gaMessage.TGetAsync;
import org.ow2.choreos.xsa.xsb.specifications.parsers.gaMessage.TGetSync;
import org.ow2.choreos.xsa.xsb.specifications.parsers.gaMessage.TPost;
import org.ow2.choreos.xsa.xsb.specifications.parsers.gaMessage.TSetupGet;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Matchers of GA messages: a primitive of one kind whose parts (coupling, scope, lease, ...) all
 * match, and a message holding matching primitives in order.
 */
public class GAMessageMatchers {

	/**
	 * Each matcher is widened by an unchecked cast so that the list fits contains, which requires
	 * the same count in the same order; for example gaMessage(post(...)) fails on a message
	 * holding setupGet, getSync and endGet.
	 */
	@SafeVarargs
	@SuppressWarnings("unchecked")
	public static Matcher<GaMessage> gaMessage(Matcher<? extends TGAPrimitive>... primitives) {
		List<Matcher<? super TGAPrimitive>> matchers = new ArrayList<>();
		for (Matcher<? extends TGAPrimitive> primitive : primitives) {
			matchers.add((Matcher<? super TGAPrimitive>) primitive);
		}
		return hasProperty("primitives", contains(matchers));
	}

	/**
	 * Matches the document handed to the bus when the GA message that it holds has a matching
	 * primitive.
	 */
	@SuppressWarnings("unchecked")
	public static Matcher<Document> asGAMessage(Matcher<? extends TGAPrimitive> primitive) {
		// Unlike gaMessage, a single matching primitive anywhere in the message is enough, through
		// hasItem.
		return new AdaptingMatcher<Document, Iterable<TGAPrimitive>>(hasItem((Matcher<? super TGAPrimitive>) primitive)) {
			@Override
			public Iterable<TGAPrimitive> get(Document in) throws CannotAdaptException {
				// Any failure to read the document as a GA message is rethrown as
				// CannotAdaptException for the adapting matcher.
				try {
					return SystemFactory.gaMessageFactory.buildGAMessage(in).getPrimitives();
				} catch (Exception e) {
					throw new CannotAdaptException(e);
				}
			}
		};
	}

	public static Matcher<TPost> post(Matcher<?>... parts) {
		return primitive(TPost.class, parts);
	}

	public static Matcher<TSetupGet> setupGet(Matcher<?>... parts) {
		return primitive(TSetupGet.class, parts);
	}

	public static Matcher<TGetSync> getSync(Matcher<?>... parts) {
		return primitive(TGetSync.class, parts);
	}

	public static Matcher<TEndGet> endGet(Matcher<?>... parts) {
		return primitive(TEndGet.class, parts);
	}

	public static Matcher<TGetAsync> getAsync(Matcher<?>... parts) {
		return primitive(TGetAsync.class, parts);
	}

	public static Matcher<TEndGetAsync> endGetAsync(Matcher<?>... parts) {
		return primitive(TEndGetAsync.class, parts);
	}

	/**
	 * The part matchers are typed on Object and read a bean property by name, so they apply to any
	 * primitive kind that has that property; an item without the property does not match.
	 */
	public static Matcher<Object> coupling(TCoupling coupling) {
		return hasProperty("coupling", equalTo(coupling));
	}

	/**
	 * All three scope levels must match, each one tested on the any element that holds its
	 * content.
	 */
	public static Matcher<Object> scope(Matcher<Element> mainscope, Matcher<Element> subscope,
			Matcher<Element> subsubscope) {
		return hasProperty("scope", AllOf.allOf(hasProperty("mainscope", hasProperty("any", mainscope)),
				hasProperty("subscope", hasProperty("any", subscope)),
				hasProperty("subsubscope", hasProperty("any", subsubscope))));
	}

	public static Matcher<Object> lease(Matcher<?> lease) {
		return hasProperty("lease", lease);
	}

	/**
	 * The forever flag is a property of the lease object, which the interpreter sets when the
	 * mapped lease value is negative, so this matcher takes effect as the argument of lease(...).
	 */
	public static Matcher<Object> leaseForever() {
		return hasProperty("forever", equalTo(true));
	}

	public static Matcher<Object> correlation(Matcher<String> correlation) {
		return hasProperty("correlation", correlation);
	}

	public static Matcher<Object> handle(Matcher<String> handle) {
		return hasProperty("handle", handle);
	}

	public static Matcher<Object> policy(TPolicy policy) {
		return hasProperty("policy", equalTo(policy));
	}

	public static Matcher<Object> timeout(Matcher<?> timeout) {
		return hasProperty("timeout", timeout);
	}

	/**
	 * Wait is a property of the timeout object, so this matcher takes effect as the argument of
	 * timeout(...).
	 */
	public static Matcher<Object> timeoutWait() {
		return hasProperty("wait", equalTo(true));
	}

	/**
	 * The type passed to TypeSafeDiagnosingMatcher makes an item of another class fail before any
	 * part is tried.
	 */
	private static <T extends TGAPrimitive> Matcher<T> primitive(final Class<T> type, final Matcher<?>... parts) {
		return new TypeSafeDiagnosingMatcher<T>(type) {
			@Override
			protected boolean matchesSafely(T item, Description mismatch) {
				// Parts are tried in order, and only the first failing part is described, so the
				// mismatch text names a single part.
				for (Matcher<?> part : parts) {
					if (!part.matches(item)) {
						part.describeMismatch(item, mismatch);
						return false;
					}
				}
				return true;
			}

			@Override
			public void describeTo(Description description) {
				// Gives text such as "a TPost with (...)", followed by each part's own
				// description.
				description.appendText("a " + type.getSimpleName() + " with ").appendList("(", ", ", ")",
						Arrays.asList(parts));
			}
		};
	}
}
