/*
 * Unit tests drive the private notification and solicitation handlers of AsynchronousConnection
 * against mocked platform, unit, definition and invocation objects. setUp installs a spied
 * GAMessageFactory in the static SystemFactory field and wires a definition mocker into a unit
 * mocker, then into the platform mocker. Each test builds an invocation carrying a notification
 * aimed at a three-level remote scope and registers its asynchronous scope mapping. It then
 * declares the expected ESB send, matched on that scope, deploys the system and fetches the
 * connection. Finally it stubs the primitive's prepareNotificationData and calls the private
 * handler by reflection.
 */
package org.ow2.choreos.xsa.xsb.platforms.apis.generic.connections.tests;

import static org.ow2.choreos.xsa.xsb.utils.xml.IsXMLElementEquivalent.xmlElementEquivalent;

import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.mockito.Mockito;
import org.ow2.choreos.xsa.xsb.gaPrimitives.GAMessageFactory;
import org.ow2.choreos.xsa.xsb.gaPrimitives.tests.GAMessageMatchers;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.Callback;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.SystemFactory;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.connections.AsynchronousConnection;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.data.DOMInputOutputBuilder;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.data.Exchange;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.esb.ChoreosServiceUnit;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.integrationTests.TestSystemDeployment;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.primitives.AsyncPrimitive;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.synchronization.Synchronizer;
import org.ow2.choreos.xsa.xsb.platforms.apis.tests.utils.ChoreosTest;
import org.ow2.choreos.xsa.xsb.platforms.apis.tests.utils.DefinitionMocker;
import org.ow2.choreos.xsa.xsb.platforms.apis.tests.utils.InvocationMocker;
import org.ow2.choreos.xsa.xsb.platforms.apis.tests.utils.PlatformMocker;
import org.ow2.choreos.xsa.xsb.platforms.apis.tests.utils.ScopeMocker;
import org.ow2.choreos.xsa.xsb.platforms.apis.tests.utils.UnitMocker;
import org.ow2.choreos.xsa.xsb.specifications.parsers.dl.TPolicy;
import org.ow2.choreos.xsa.xsb.specifications.parsers.dl.utils.CachedDefinition;
import org.ow2.choreos.xsa.xsb.specifications.parsers.ga.TCoupling;
import org.ow2.choreos.xsa.xsb.specifications.parsers.gaMessage.GaMessage;
import org.ow2.choreos.xsa.xsb.specifications.parsers.gaMessage.TGetSyncResponse;
import org.powermock.api.mockito.PowerMockito;
import org.powermock.reflect.Whitebox;

public class TestAsynchronousConnection extends ChoreosTest {
	
	/**
	 * Rebuilt by setUp before every test, so each test starts from fresh mocked platform and unit
	 * state.
	 */
	protected PlatformMocker platformMocker;
	protected UnitMocker unitMocker;
	
	/**
	 * Exchange id handed to mockIncomingPrimitive when the incoming primitive is mocked.
	 */
	protected String exchangeId = "exchange1";
	/**
	 * Main, sub and sub-sub scope ids of the remote notification target; the send matchers require
	 * the posted GA message's scope elements to be XML-equivalent to these three.
	 */
	protected String domRemoteMainscope = "mainId";
	protected String domRemoteSubscope = "id1";
	protected String domRemoteSubsuscope = "id2";
	
	/**
	 * The system id names both the definition mocker and the unit mocker and equals the "system1"
	 * literal given to the mocked ESB sends; the two scope ids are the invocation target's own
	 * scope.
	 */
	protected String stringSystemId = "system1";
	protected String stringScopeId = "scope1";
	protected String stringSubscopeId = "subscope1";

	/**
	 * Remote handle shared by the scope mapping, the mapping processing, the incoming exchange and
	 * the mocked primitive.
	 */
	protected String handleRemote = "handle1";
	
	/**
	 * gaMessageFactory is a static field of SystemFactory, so the spy set here replaces whatever
	 * an earlier test left there; testTwoWayInvocation also uses it to build its canned reply. The
	 * three flags given to buildPlatformMocker are passed as they stand.
	 */
	@Before
	public void setUp() throws Exception {
		
		// Builds logger
		buildLogger(TestSystemDeployment.class, SystemFactory.class);
		
		// Builds spied GAMessage factory
		SystemFactory.gaMessageFactory = Mockito.spy(new GAMessageFactory());
		
		// Builds Platform Mocker
		platformMocker = buildPlatformMocker(false, true, false);
		
		// Builds Definition Mocker
		DefinitionMocker<CachedDefinition> definitionMocker = 
				new DefinitionMocker<>(
						CachedDefinition.class, stringSystemId
		);
		
		// Builds Unit Mocker
		unitMocker = new UnitMocker<>(stringSystemId, TCoupling.STRONG);
		// Wires the definition into the unit and the unit into the platform; the tests reach the
		// definition mocker again through unitMocker.getDefinitionMocker().
		unitMocker.setDefinition(definitionMocker);
		platformMocker.setUnit(unitMocker);

	}
	
	/* Unit tests */

	@Test
	public void testOneWayInvocation () throws Exception {

		// Mocks service unit
		ChoreosServiceUnit unit = unitMocker.getUnit();

		// Mocks invocation
		InvocationMocker invocation = 
				unitMocker.getDefinitionMocker().generateInvocationMocker();
		// The invocation targets scope1/subscope1 and produces "output1". Its callback id
		// "callback1" is later looked up from the interpreter mocker.
		invocation.getTarget().mockScopeIds(stringScopeId, stringSubscopeId);
		invocation.setOutput("output1");
		invocation.mockCallback("callback1");

		// Mocks notification on invocation
		ScopeMocker notificationTarget = new ScopeMocker(
				domRemoteMainscope, domRemoteSubscope, domRemoteSubsuscope
		);
		// A one-way notification to the remote three-level scope, so processing the invocation is
		// expected to post a GA message there; the trailing -1 is passed as it stands.
		invocation.addOneWayNotification(notificationTarget, "target1", -1);
		
		// Sets mapping for the invocation
		unitMocker.addAsynchronousScope(
				invocation, TPolicy.COPY, handleRemote
		);
		
		// Simulates initial interactions
		platformMocker.setAsynchronousScope(unitMocker, handleRemote, invocation);
		platformMocker.mockMappingProcessing(handleRemote);
		// Expects an in-only ESB send of a GA post whose scope matches the notification target,
		// addressed with "mainId" and "system1". The Synchronizer it returns is waited on as the
		// last step, after processNotification has run.
		Synchronizer sync = platformMocker.getEsbCommMocker().mockSendIn(
							GAMessageMatchers.asGAMessage(
								GAMessageMatchers.post(
									GAMessageMatchers.scope(
										xmlElementEquivalent(
												notificationTarget.getStringMainscope()
										),
										xmlElementEquivalent(
												notificationTarget.getStringSubscope()
										),
										xmlElementEquivalent(
												notificationTarget.getStringSubsubscope()
										)
						)	)	),
							"mainId", "system1");
		
		// Deploys system
		platformMocker.getPlatform().deploySystem(unit);
		
		// Obtains connection
		AsynchronousConnection connection = 
				platformMocker.getAsynchronousConnectionManagerMocker().getConnection();
		
		// Receives the invocation
		Exchange<String> exchange = invocation.createIncomingExchange(handleRemote, 0);
		
		// Obtains callback
		Callback callback1 = platformMocker.getEsbCommMocker().getInterpreterMocker().getCallback("callback1");
		
		// Obtains primitive and indicates its response
		AsyncPrimitive primitive;
		// The mocked incoming primitive binds the exchange id, invocation, handle, exchange and
		// callback together, and it is the object processNotification receives.
		primitive = platformMocker
			.getEsbCommMocker()
			.getInterpreterMocker()
			.getPrimitiveFactoryMocker().mockIncomingPrimitive (
					exchangeId, invocation, handleRemote, exchange, callback1 
			);
		// Stubs prepareNotificationData by name, matching only this exact exchange instance with
		// any DOMInputOutputBuilder. The notification payload is therefore the JAXB form of the
		// "output1" output set above, not data the primitive computes.
		PowerMockito.when(
				primitive,
				"prepareNotificationData",
				Mockito.same(exchange),
				Mockito.any(DOMInputOutputBuilder.class) 
		).thenReturn(invocation.getOutputData().getJaxbData());
		
		// Processes notification
		Whitebox.invokeMethod(connection, "processNotification", primitive, exchange);
		
		// Waits for the system to send the message
		sync.waitOn();
		
	}
	
	/**
	 * Same setup as the one-way test, with three differences: the invocation also has input
	 * "input1", the ESB send is in-out and answered with a canned sync response, and the private
	 * processSolicitation is driven.
	 */
	@Test
	public void testTwoWayInvocation () throws Exception {

		// Mocks service unit
		ChoreosServiceUnit unit = unitMocker.getUnit();

		// Mocks invocation
		InvocationMocker invocation = 
				unitMocker.getDefinitionMocker().generateInvocationMocker();
		invocation.getTarget().mockScopeIds(stringScopeId, stringSubscopeId);
		invocation.setOutput("output1");
		invocation.setInput("input1");
		invocation.mockCallback("callback1");

		// Mocks notification on invocation
		ScopeMocker notificationTarget = new ScopeMocker(
				domRemoteMainscope, domRemoteSubscope, domRemoteSubsuscope
		);
		// A two-way notification to the same remote scope, with handle "handle1" (equal to
		// handleRemote); the true flag, correlation id and -1 are passed as they stand.
		invocation.addTwoWayNotification(
				notificationTarget, "target1", "handle1", true, "corrleation1", -1
		);
		
		// Sets mapping for the invocation
		unitMocker.addAsynchronousScope(
				invocation, TPolicy.COPY, "handle1"
		);
		
		// Simulates initial interactions
		platformMocker.setAsynchronousScope(unitMocker, handleRemote, invocation);
		platformMocker.mockMappingProcessing(handleRemote);
		// The canned reply is a get-sync response with STRONG coupling (as the unit was built in
		// setUp), the remote handle, and the invocation's input data as payload.
		TGetSyncResponse getSyncResponse = new TGetSyncResponse();
		getSyncResponse.setCoupling(TCoupling.STRONG);
		getSyncResponse.setHandle(handleRemote);
		getSyncResponse.setData(invocation.getInputdata().getJaxbData());
		// Built through the spy that setUp placed in SystemFactory, so this line relies on setUp
		// having run first.
		GaMessage messageResponse = 
				SystemFactory.gaMessageFactory.buildJAXBGAMessage(getSyncResponse);
		// When a GA post matching the notification scope is sent in-out to "mainId"/"system1", the
		// mocked ESB communication answers with messageResponse.
		platformMocker.getEsbCommMocker().mockSendInOut(
							GAMessageMatchers.asGAMessage(
								GAMessageMatchers.post(
									GAMessageMatchers.scope(
										xmlElementEquivalent(
												notificationTarget.getStringMainscope()
										),
										xmlElementEquivalent(
												notificationTarget.getStringSubscope()
										),
										xmlElementEquivalent(
												notificationTarget.getStringSubsubscope()
										)
						)	)	),
							"mainId", "system1",
							messageResponse);
		
		// Deploys system
		platformMocker.getPlatform().deploySystem(unit);
		
		// Obtains connection
		AsynchronousConnection connection = 
				platformMocker.getAsynchronousConnectionManagerMocker().getConnection();
		
		// Receives the invocation
		Exchange<String> exchange = invocation.createIncomingExchange(handleRemote, 0);
		
		// Obtains callback
		@SuppressWarnings("unchecked")
		HashMap<String, Callback> callbacks = (HashMap<String, Callback>) org.mockito.internal.util.reflection.Whitebox.getInternalState(
				platformMocker.getEsbCommMocker().getInterpreterMocker().getInterpreter(), "callbacks");
		// Reads the interpreter's private "callbacks" map by reflection and takes the entry keyed
		// by the invocation's callback definition id, where the one-way test used the interpreter
		// mocker's getCallback instead.
		Callback callback1 = callbacks.get(invocation.getCallbackDef().getId());
		
		// Obtains primitive and indicates its response
		AsyncPrimitive primitive;
		primitive = platformMocker
			.getEsbCommMocker()
			.getInterpreterMocker()
			.getPrimitiveFactoryMocker().mockIncomingPrimitive (
					exchangeId, invocation, handleRemote, exchange, callback1 
			);
		PowerMockito.when(
				primitive,
				"prepareNotificationData",
				Mockito.same(exchange),
				Mockito.any(DOMInputOutputBuilder.class) 
		).thenReturn(invocation.getOutputData().getJaxbData());
		
		// Processes solicitation
		Whitebox.invokeMethod(connection, "processSolicitation", primitive, exchange);
		
		// Prints the input set on the exchange
		String input = exchange.getInput();
		// No assertion follows: the test passes as long as the setup and processSolicitation throw
		// nothing, and the exchange input is only printed.
		System.out.println(input);
		
	}
	

}
