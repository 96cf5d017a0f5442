/*
 * Unit tests that call the interpreter's private buildCallback method through reflection and check
 * the ordered message list it stores in the returned Callback. Each test builds a strong-coupling
 * unit for "system1" with a mocked definition, generates an invocation with a mocked callback, and
 * registers notifications on it: one-way, get-response, return-to or two-way. setUp runs before
 * every test and rebuilds the interpreter, so no test depends on another. The assertions use
 * contains, so both the number of entries and their order must match the order in which
 * notifications were registered.
 */
package org.ow2.choreos.xsa.xsb.platforms.apis.generic.tests;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.collection.IsIterableContainingInOrder.contains;
import static org.hamcrest.core.IsEqual.equalTo;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.spy;
import static org.ow2.choreos.xsa.xsb.gaPrimitives.tests.GAMessageMatchers.correlation;
import static org.ow2.choreos.xsa.xsb.gaPrimitives.tests.GAMessageMatchers.coupling;
import static org.ow2.choreos.xsa.xsb.gaPrimitives.tests.GAMessageMatchers.endGet;
import static org.ow2.choreos.xsa.xsb.gaPrimitives.tests.GAMessageMatchers.gaMessage;
import static org.ow2.choreos.xsa.xsb.gaPrimitives.tests.GAMessageMatchers.getSync;
import static org.ow2.choreos.xsa.xsb.gaPrimitives.tests.GAMessageMatchers.handle;
import static org.ow2.choreos.xsa.xsb.gaPrimitives.tests.GAMessageMatchers.lease;
import static org.ow2.choreos.xsa.xsb.gaPrimitives.tests.GAMessageMatchers.leaseForever;
import static org.ow2.choreos.xsa.xsb.gaPrimitives.tests.GAMessageMatchers.policy;
import static org.ow2.choreos.xsa.xsb.gaPrimitives.tests.GAMessageMatchers.post;
import static org.ow2.choreos.xsa.xsb.gaPrimitives.tests.GAMessageMatchers.scope;
import static org.ow2.choreos.xsa.xsb.gaPrimitives.tests.GAMessageMatchers.setupGet;
import static org.ow2.choreos.xsa.xsb.gaPrimitives.tests.GAMessageMatchers.timeout;
import static org.ow2.choreos.xsa.xsb.gaPrimitives.tests.GAMessageMatchers.timeoutWait;
import static org.ow2.choreos.xsa.xsb.utils.HasAttributeWithValue.hasAttribute;
import static org.ow2.choreos.xsa.xsb.utils.xml.IsXMLElementEquivalent.xmlElementEquivalent;

import org.junit.Before;
import org.junit.Test;
import org.ow2.choreos.xsa.xsb.gaPrimitives.GAMessageFactory;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.Callback;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.GAPrimitiveInterpreter;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.SystemFactory;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.esb.ESBCommunicationManager;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.integrationTests.TestSystemDeployment;
import org.ow2.choreos.xsa.xsb.platforms.apis.tests.utils.ChoreosTest;
import org.ow2.choreos.xsa.xsb.platforms.apis.tests.utils.DefinitionMocker;
import org.ow2.choreos.xsa.xsb.platforms.apis.tests.utils.InterpreterMocker;
import org.ow2.choreos.xsa.xsb.platforms.apis.tests.utils.InvocationMocker;
import org.ow2.choreos.xsa.xsb.platforms.apis.tests.utils.ScopeMocker;
import org.ow2.choreos.xsa.xsb.platforms.apis.tests.utils.UnitMocker;
import org.ow2.choreos.xsa.xsb.specifications.parsers.dl.TPolicy;
import org.ow2.choreos.xsa.xsb.specifications.parsers.dl.utils.CachedDefinition;
import org.ow2.choreos.xsa.xsb.specifications.parsers.ga.TCoupling;
import org.ow2.choreos.xsa.xsb.specifications.parsers.scopeMapping.ObjectFactory;
import org.powermock.reflect.Whitebox;

/**
 * Each test follows the same arrange, invoke, assert pattern; only the notifications added to the
 * invocation and the expected message matchers differ.
 */
public class TestPrimitiveInterpreter extends ChoreosTest {

	/**
	 * Kept as a field so that subclasses can reach the helper that prepared the interpreter, not
	 * just the interpreter itself.
	 */
	protected InterpreterMocker interpreterMocker;
	/**
	 * Interpreter under test, taken from interpreterMocker after it has been mocked; every test
	 * calls buildCallback on this instance.
	 */
	protected GAPrimitiveInterpreter interpreter;

	protected ObjectFactory mappingFactory = new ObjectFactory();

	@Before
	public void setUp() throws Exception {
		buildLogger(TestSystemDeployment.class, SystemFactory.class);

		// SystemFactory.gaMessageFactory is static and shared, so it is replaced with a fresh
		// Mockito spy on every setUp; the spy still runs the real GAMessageFactory code while
		// recording calls.
		SystemFactory.gaMessageFactory = spy(new GAMessageFactory());

		interpreterMocker = buildInterpreterMocker(false);

		// The interpreter is read only after mockInterpreter has run, so the tests use the
		// prepared instance.
		interpreterMocker.mockInterpreter();

		interpreter = interpreterMocker.getInterpreter();
	}

	@Test
	public void testBuildCallbackOneWay() throws Exception {
		// The unit's coupling is STRONG, and every expected post, setupGet and getSync matcher
		// below checks for coupling(TCoupling.STRONG).
		UnitMocker<CachedDefinition, String> unitMocker = new UnitMocker<CachedDefinition, String>(
				"system1", TCoupling.STRONG);
		DefinitionMocker<CachedDefinition> definitionMocker = new DefinitionMocker<CachedDefinition>(
				CachedDefinition.class, "system1");
		unitMocker.setDefinition(definitionMocker);
		InvocationMocker invocation = definitionMocker
				.generateInvocationMocker();
		// The callback definition passed to buildCallback comes from getCallbackDef on this
		// invocation, so the mocked callback must exist before notifications are added.
		invocation.mockCallback("callback1");

		ScopeMocker notificationTarget = new ScopeMocker("mainId", "subscopeId",
				"subsubscopeId");
		// A single one-way notification is expected to produce exactly one post entry addressed to
		// this main, sub and subsub scope.
		invocation.addOneWayNotification(notificationTarget, "target1", -1);

		// A bare mock is enough here, because the assertions inspect only the built Callback's
		// messages and never check calls on the ESB manager.
		ESBCommunicationManager esbManager = mock(ESBCommunicationManager.class);
		// Whitebox.invokeMethod looks buildCallback up by name and argument types at run time, so
		// renaming it or changing its parameters breaks these tests only when they run, not at
		// compile time.
		Callback result = Whitebox.invokeMethod(interpreter, "buildCallback",
				unitMocker.getSystem(), invocation.getCallbackDef(), esbManager);

		// hasAttribute reads the Callback's "messages" attribute. Each scope part is compared as
		// an equivalent XML element built from the mocker's string form, not by object identity.
		assertThat(
				result,

				hasAttribute(
						"messages",
						contains(gaMessage(post(
								coupling(TCoupling.STRONG),
								scope(xmlElementEquivalent(notificationTarget
										.getStringMainscope()),
										xmlElementEquivalent(notificationTarget
												.getStringSubscope()),
										xmlElementEquivalent(notificationTarget
												.getStringSubsubscope())),
								lease(leaseForever()))))));
	}

	@Test
	public void testBuildCallback2OneWay() throws Exception {
		UnitMocker<CachedDefinition, String> unitMocker = new UnitMocker<CachedDefinition, String>(
				"system1", TCoupling.STRONG);
		DefinitionMocker<CachedDefinition> definitionMocker = new DefinitionMocker<CachedDefinition>(
				CachedDefinition.class, "system1");
		unitMocker.setDefinition(definitionMocker);

		InvocationMocker invocation = definitionMocker
				.generateInvocationMocker();
		invocation.mockCallback("callback1");

		ScopeMocker notificationTarget1 = new ScopeMocker("mainId1",
				"subscopeId1", "subsubscopeId1");
		invocation.addOneWayNotification(notificationTarget1, "target1", -1);
		// With two one-way notifications, contains requires two post entries in registration
		// order: target1's scope first, then target2's.
		ScopeMocker notificationTarget2 = new ScopeMocker("mainId2",
				"subscopeId2", "subsubscopeId2");
		// Swapping these two addOneWayNotification calls would reverse the expected order, and the
		// assertion below would fail.
		invocation.addOneWayNotification(notificationTarget2, "target2", -1);

		ESBCommunicationManager esbManager = mock(ESBCommunicationManager.class);
		Callback result = Whitebox.invokeMethod(interpreter, "buildCallback",
				unitMocker.getSystem(), invocation.getCallbackDef(), esbManager);

		assertThat(
				result,
				hasAttribute(
						"messages",
						contains(

								gaMessage(post(
										coupling(TCoupling.STRONG),
										scope(xmlElementEquivalent(notificationTarget1
												.getStringMainscope()),
												xmlElementEquivalent(notificationTarget1
														.getStringSubscope()),
												xmlElementEquivalent(notificationTarget1
														.getStringSubsubscope())),
										lease(leaseForever()))),

								gaMessage(post(
										coupling(TCoupling.STRONG),
										scope(xmlElementEquivalent(notificationTarget2
												.getStringMainscope()),
												xmlElementEquivalent(notificationTarget2
														.getStringSubscope()),
												xmlElementEquivalent(notificationTarget2
														.getStringSubsubscope())),
										lease(leaseForever()))))));
	}

	@Test
	public void testBuildCallbackOneWayWithGet() throws Exception {
		UnitMocker<CachedDefinition, String> unitMocker = new UnitMocker<CachedDefinition, String>(
				"system1", TCoupling.STRONG);
		DefinitionMocker<CachedDefinition> definitionMocker = new DefinitionMocker<CachedDefinition>(
				CachedDefinition.class, "system1");
		unitMocker.setDefinition(definitionMocker);

		InvocationMocker invocation = definitionMocker
				.generateInvocationMocker();
		invocation.mockCallback("callback1");

		// Both targets share the main scope "mainId" and differ only in their subscope and
		// subsubscope, so scope matching must compare all three levels.
		ScopeMocker notificationTarget1 = new ScopeMocker("mainId",
				"subscopeId1", "subsubscopeId1");
		invocation.addOneWayNotification(notificationTarget1, "target1", -1);
		ScopeMocker notificationTarget2 = new ScopeMocker("mainId",
				"subscopeId2", "subsubscopeId2");
		// A get-response notification with policy COPY and handle "handle1" becomes one entry in
		// the expected list. That entry's matcher chains setupGet on target2's scope, a
		// synchronous get with the COPY policy and a waiting timeout, and endGet on the same
		// handle.
		invocation.addGetResponseNotification(notificationTarget2, "target2",
				TPolicy.COPY, "handle1", true, -1);

		ESBCommunicationManager esbManager = mock(ESBCommunicationManager.class);
		Callback result = Whitebox.invokeMethod(interpreter, "buildCallback",
				unitMocker.getSystem(), invocation.getCallbackDef(), esbManager);

		// The list has two entries: the post for target1, then one gaMessage grouping setupGet,
		// getSync and endGet, all linked by "handle1".
		assertThat(
				result,
				hasAttribute(
						"messages",
						contains(

								gaMessage(post(
										coupling(TCoupling.STRONG),
										scope(xmlElementEquivalent(notificationTarget1
												.getStringMainscope()),
												xmlElementEquivalent(notificationTarget1
														.getStringSubscope()),
												xmlElementEquivalent(notificationTarget1
														.getStringSubsubscope())),
										lease(leaseForever()))),

								gaMessage(setupGet(coupling(TCoupling.STRONG),
										scope(xmlElementEquivalent(notificationTarget2
												.getStringMainscope()),
												xmlElementEquivalent(notificationTarget2
														.getStringSubscope()),
												xmlElementEquivalent(notificationTarget2
														.getStringSubsubscope())),
										handle(equalTo("handle1"))),

								getSync(coupling(TCoupling.STRONG),
										handle(equalTo("handle1")),
										policy(TPolicy.COPY),
										timeout(timeoutWait())),

								endGet(handle(equalTo("handle1")))))));
	}

	@Test
	public void testBuildCallbackOneWayWithGetAndReturn() throws Exception {
		UnitMocker<CachedDefinition, String> unitMocker = new UnitMocker<CachedDefinition, String>(
				"system1", TCoupling.STRONG);
		DefinitionMocker<CachedDefinition> definitionMocker = new DefinitionMocker<CachedDefinition>(
				CachedDefinition.class, "system1");
		unitMocker.setDefinition(definitionMocker);

		InvocationMocker invocation = definitionMocker
				.generateInvocationMocker();
		invocation.mockCallback("callback1");

		ScopeMocker notificationTarget1 = new ScopeMocker("mainId",
				"subscopeId1", "subsubscopeId1");
		invocation.addOneWayNotification(notificationTarget1, "target1", -1);
		ScopeMocker notificationTarget2 = new ScopeMocker("mainId",
				"subscopeId2", "subsubscopeId2");
		invocation.addGetResponseNotification(notificationTarget2, "target2",
				TPolicy.COPY, "handle1", true, -1);

		// A second invocation is generated only to borrow its target scope; it is never passed to
		// buildCallback.
		InvocationMocker invocation2 = definitionMocker
				.generateInvocationMocker();
		ScopeMocker target3 = invocation2.getTarget();
		// Only the subscope and subsubscope IDs are set here, so the main scope compared below is
		// whatever main scope the generated target already carries.
		target3.mockScopeIds("subscopeId3", "subsubscope3");
		// The return-to is registered on the first invocation, after its notifications, so the
		// expected post to target3 comes last in the message list.
		invocation.addReturnTo(target3, "target3", -1);

		ESBCommunicationManager esbManager = mock(ESBCommunicationManager.class);
		Callback result = Whitebox.invokeMethod(interpreter, "buildCallback",
				unitMocker.getSystem(), invocation.getCallbackDef(), esbManager);

		// The list has three entries: the target1 post, the grouped get sequence for "handle1",
		// and the target3 post with a forever lease.
		assertThat(
				result,
				hasAttribute(
						"messages",
						contains(

								gaMessage(post(
										coupling(TCoupling.STRONG),
										scope(xmlElementEquivalent(notificationTarget1
												.getStringMainscope()),
												xmlElementEquivalent(notificationTarget1
														.getStringSubscope()),
												xmlElementEquivalent(notificationTarget1
														.getStringSubsubscope())),
										lease(leaseForever()))),

								gaMessage(setupGet(coupling(TCoupling.STRONG),
										scope(xmlElementEquivalent(notificationTarget2
												.getStringMainscope()),
												xmlElementEquivalent(notificationTarget2
														.getStringSubscope()),
												xmlElementEquivalent(notificationTarget2
														.getStringSubsubscope())),
										handle(equalTo("handle1"))),

								getSync(coupling(TCoupling.STRONG),
										handle(equalTo("handle1")),
										policy(TPolicy.COPY),
										timeout(timeoutWait())),

								endGet(handle(equalTo("handle1")))),

								gaMessage(post(
										coupling(TCoupling.STRONG),
										scope(xmlElementEquivalent(target3
												.getStringMainscope()),
												xmlElementEquivalent(target3
														.getStringSubscope()),
												xmlElementEquivalent(target3
														.getStringSubsubscope())),
										lease(leaseForever()))))));
	}

	@Test
	public void testBuildCallbackTwoWay() throws Exception {
		UnitMocker<CachedDefinition, String> unitMocker = new UnitMocker<CachedDefinition, String>(
				"system1", TCoupling.STRONG);
		DefinitionMocker<CachedDefinition> definitionMocker = new DefinitionMocker<CachedDefinition>(
				CachedDefinition.class, "system1");
		unitMocker.setDefinition(definitionMocker);
		InvocationMocker invocation = definitionMocker
				.generateInvocationMocker();
		invocation.mockCallback("callback1");

		ScopeMocker notificationTarget = new ScopeMocker("mainId", "subscopeId",
				"subsubscopeId");
		// A two-way notification carries both a handle ("handle1") and a correlation ID
		// ("correlation1"), and it gives no explicit policy.
		invocation.addTwoWayNotification(notificationTarget, "target1",
				"handle1", true, "correlation1", -1);

		ESBCommunicationManager esbManager = mock(ESBCommunicationManager.class);
		Callback result = Whitebox.invokeMethod(interpreter, "buildCallback",
				unitMocker.getSystem(), invocation.getCallbackDef(), esbManager);

		// The two-way case yields a single entry whose matcher chains four primitives. The post
		// and the setupGet both carry "correlation1" and target the same scope. The getSync on
		// "handle1" uses the REMOVE policy with a waiting timeout, unlike the COPY policy given
		// explicitly in the get-response tests. endGet then closes the same handle.
		assertThat(
				result,
				hasAttribute(
						"messages",
						contains(gaMessage(post(
								coupling(TCoupling.STRONG),
								scope(xmlElementEquivalent(notificationTarget
										.getStringMainscope()),
										xmlElementEquivalent(notificationTarget
												.getStringSubscope()),
										xmlElementEquivalent(notificationTarget
												.getStringSubsubscope())),
								lease(leaseForever()),
								correlation(equalTo("correlation1"))), setupGet(
								coupling(TCoupling.STRONG),
								scope(xmlElementEquivalent(notificationTarget
										.getStringMainscope()),
										xmlElementEquivalent(notificationTarget
												.getStringSubscope()),
										xmlElementEquivalent(notificationTarget
												.getStringSubsubscope())),
								correlation(equalTo("correlation1")),
								handle(equalTo("handle1"))),

								getSync(coupling(TCoupling.STRONG),
										handle(equalTo("handle1")),
										policy(TPolicy.REMOVE),
										timeout(timeoutWait())),

								endGet(handle(equalTo("handle1")))))));
	}
}
