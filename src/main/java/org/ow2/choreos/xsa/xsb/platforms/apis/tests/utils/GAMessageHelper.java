/*
 * Builds Hamcrest matchers for the GA messages exchanged around the scope of an invocation.
 * setupGet and getAsync are matched on coupling, scope and handle; endGet and endGetAsync on the
 * handle alone. Scopes are compared as XML elements built from the mainscope, subscope and
 * subsubscope strings of the invocation's target, not by object identity.
 */
package org.ow2.choreos.xsa.xsb.platforms.apis.tests.utils;

import static org.hamcrest.core.IsEqual.equalTo;
import static org.ow2.choreos.xsa.xsb.gaPrimitives.tests.GAMessageMatchers.coupling;
import static org.ow2.choreos.xsa.xsb.gaPrimitives.tests.GAMessageMatchers.handle;
import static org.ow2.choreos.xsa.xsb.utils.xml.IsXMLElementEquivalent.xmlElementEquivalent;

import org.hamcrest.Matcher;
import org.ow2.choreos.xsa.xsb.gaPrimitives.tests.GAMessageMatchers;
import org.ow2.choreos.xsa.xsb.specifications.parsers.ga.TCoupling;
import org.ow2.choreos.xsa.xsb.specifications.parsers.gaMessage.TEndGet;
import org.ow2.choreos.xsa.xsb.specifications.parsers.gaMessage.TEndGetAsync;
import org.ow2.choreos.xsa.xsb.specifications.parsers.gaMessage.TGetAsync;
import org.ow2.choreos.xsa.xsb.specifications.parsers.gaMessage.TSetupGet;

/**
 * Matchers of the GA primitives that the platform interprets for the scope of an invocation.
 */
public class GAMessageHelper {

	public static Matcher<TSetupGet> setupGetMatcher(TCoupling coupling, InvocationMocker invocation, String handle) {
		// The handle must equal the given string; with equalTo, a null handle matches only a null
		// one.
		return GAMessageMatchers.setupGet(coupling(coupling), scope(invocation), handle(equalTo(handle)));
	}

	public static Matcher<TGetAsync> getAsyncMatcher(TCoupling coupling, InvocationMocker invocation, String handle) {
		return GAMessageMatchers.getAsync(coupling(coupling), scope(invocation), handle(equalTo(handle)));
	}

	public static Matcher<TEndGetAsync> endGetAsyncMatcher(String handle) {
		return GAMessageMatchers.endGetAsync(handle(equalTo(handle)));
	}

	public static Matcher<TEndGet> endGetMatcher(String handle) {
		return GAMessageMatchers.endGet(handle(equalTo(handle)));
	}

	/**
	 * Each of the three scope levels of the target gets its own xmlElementEquivalent matcher, and
	 * GAMessageMatchers.scope requires all three.
	 */
	private static Matcher<Object> scope(InvocationMocker invocation) {
		ScopeMocker target = invocation.getTarget();
		return GAMessageMatchers.scope(xmlElementEquivalent(target.getStringMainscope()),
				xmlElementEquivalent(target.getStringSubscope()), xmlElementEquivalent(target.getStringSubsubscope()));
	}
}
