/*
 * Deploys a ChoreosServiceUnit through a mocked platform and checks that a connection is
 * registered under the unit's system id and that the interpreter resolves the unit's own system.
 * It then undeploys the unit and checks that the connection and the interpreter's definitions are
 * gone. The synchronous scenario expects no get primitives to be interpreted at all. The
 * asynchronous scenario expects a TSetupGet followed by a TGetAsync on deploy, and end-get
 * primitives on undeploy. Each test relies on setUp having rebuilt the shared mockers and wired
 * the unit into the platform mocker.
 */
package org.ow2.choreos.xsa.xsb.platforms.apis.generic.integrationTests;

import org.hamcrest.MatcherAssert;
import org.hamcrest.Matcher;
import org.hamcrest.collection.IsEmptyMap;
import org.hamcrest.core.IsNull;
import org.hamcrest.core.IsSame;
import org.junit.Before;
import org.junit.Test;
import org.mockito.InOrder;
import org.mockito.Matchers;
import org.mockito.Mockito;
import org.ow2.choreos.xsa.xsb.gaPrimitives.GAMessageFactory;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.ChoreosSystem;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.GAPrimitiveInterpreter;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.SystemFactory;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.connections.AsynchronousConnection;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.connections.AsynchronousConnectionManager;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.connections.SynchronousConnection;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.connections.SynchronousConnectionManager;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.esb.ChoreosServiceUnit;
import org.ow2.choreos.xsa.xsb.platforms.apis.tests.utils.ChoreosTest;
import org.ow2.choreos.xsa.xsb.platforms.apis.tests.utils.DefinitionMocker;
import org.ow2.choreos.xsa.xsb.platforms.apis.tests.utils.GAMessageHelper;
import org.ow2.choreos.xsa.xsb.platforms.apis.tests.utils.InvocationMocker;
import org.ow2.choreos.xsa.xsb.platforms.apis.tests.utils.PlatformMocker;
import org.ow2.choreos.xsa.xsb.platforms.apis.tests.utils.ScopeMocker;
import org.ow2.choreos.xsa.xsb.platforms.apis.tests.utils.UnitMocker;
import org.ow2.choreos.xsa.xsb.specifications.parsers.dl.TPolicy;
import org.ow2.choreos.xsa.xsb.specifications.parsers.dl.TSystemID;
import org.ow2.choreos.xsa.xsb.specifications.parsers.dl.utils.CachedDefinition;
import org.ow2.choreos.xsa.xsb.specifications.parsers.ga.TCoupling;
import org.ow2.choreos.xsa.xsb.specifications.parsers.gaMessage.TEndGet;
import org.ow2.choreos.xsa.xsb.specifications.parsers.gaMessage.TEndGetAsync;
import org.ow2.choreos.xsa.xsb.specifications.parsers.gaMessage.TGetAsync;
import org.ow2.choreos.xsa.xsb.specifications.parsers.gaMessage.TSetupGet;
import org.ow2.choreos.xsa.xsb.utils.HasAttributeWithValue;
import org.powermock.reflect.Whitebox;

/**
 * Test the process of deploying a system.
 */
public class TestSystemDeployment extends ChoreosTest {

	/**
	 * Rebuilt before every test, so state from one test never reaches the next; it hands out the
	 * platform, the connection manager mockers and the interpreter that the assertions inspect.
	 */
	protected PlatformMocker platformMocker;

	/**
	 * Holds the unit under test, built with strong coupling and a definition bound to
	 * stringSystemId.
	 */
	protected UnitMocker unitMocker;

	protected String exchangeId = "exchange1";
	/**
	 * Main scope of the remote scope that the asynchronous test uses as its one-way notification
	 * target.
	 */
	protected String domRemoteMainscope = "mainId";
	protected String domRemoteSubscope = "id1";
	protected String domRemoteSubsuscope = "id2";
	protected String stringSystemId = "system1";
	protected String stringScopeId = "scope1";
	protected String stringSubscopeId = "subscope1";
	/**
	 * The asynchronous test also writes this value as the literal "handle1", so changing only this
	 * field leaves those places on the old value and the matchers stop lining up.
	 */
	protected String handleRemote = "handle1";

	@Before
	public void setUp() throws Exception {
		this.buildLogger(TestSystemDeployment.class, SystemFactory.class);

		// gaMessageFactory is static, so it is reassigned on every setUp; the spy keeps the real
		// factory behaviour while letting calls be observed.
		SystemFactory.gaMessageFactory = Mockito
				.spy(new GAMessageFactory());
		// Creating the platformMocker.
		this.platformMocker = buildPlatformMocker(false, false, false);

		DefinitionMocker definitionMocker = new DefinitionMocker(
				CachedDefinition.class, this.stringSystemId);

		// Coupling must stay STRONG here because the asynchronous test builds its expected message
		// matchers with the same coupling.
		this.unitMocker = new UnitMocker(stringSystemId, TCoupling.STRONG);
		this.unitMocker.setDefinition(definitionMocker);
		// The definition is attached before the unit is handed to the platform mocker, so the
		// platform sees a unit that already has its system id.
		this.platformMocker.setUnit(this.unitMocker);
	}

	/**
	 * We deploy a Unit with a synchronous scope.
	 * 
	 * The mapping between the NO and the DO must exists.
	 * 
	 */
	@Test
	public void testWithSynchronousScope() throws Exception {
		ChoreosServiceUnit unit = this.unitMocker.getUnit();
		InvocationMocker invocation = this.unitMocker.getDefinitionMocker()
				.generateInvocationMocker();
		invocation.getTarget().mockScopeIds(this.stringScopeId,
				this.stringSubscopeId);
		invocation.setInput("input1");
		invocation.setExchangeId(this.exchangeId);

		this.unitMocker.addSynchronousScope(invocation);

		// The scope is registered on both the unit and the platform mocker before deploySystem, so
		// the mocked manager has the connection ready for deployment to store.
		this.platformMocker.setSynchronousScope(this.unitMocker, invocation);

		this.platformMocker.getPlatform().deploySystem(unit);

		SynchronousConnectionManager manager = this.platformMocker
				.getSynchronousConnectionManagerMocker()
				.getSynchronousConnectionManager();
		// This is the connection instance the mocker supplies; the assertion below requires the
		// manager to return this exact object for the system id.
		SynchronousConnection syncConnection = this.platformMocker
				.getSynchronousConnectionManagerMocker().getConnection();
		GAPrimitiveInterpreter interpreter = platformMocker
				.getEsbCommMocker().getInterpreterMocker()
				.getInterpreter();
		TSystemID systemId = this.unitMocker.getDefinitionMocker()
				.getSystemId();
		// The private getSystem is called by reflection, keyed by the GA main scope of the unit's
		// system; renaming that method breaks the test at run time, not at compile time.
		ChoreosSystem system = Whitebox.invokeMethod(
				interpreter, "getSystem", this.unitMocker.getSystem()
						.getGaMainscope());

		// Checking the synchronization and the mapping.
		MatcherAssert.assertThat(
				manager.getSynchronousConnection(systemId),
				IsSame.sameInstance(syncConnection));
		// Same-instance check: deployment must register the unit's own system object, not a copy.
		MatcherAssert.assertThat(system,
				IsSame.sameInstance(this.unitMocker.getSystem()));

		// Checking the interpretation.
		Mockito.verify(interpreter, Mockito.never()).interpret(
				Matchers.isA(TSetupGet.class), Matchers.anyString());
		// A synchronous scope must not trigger any setup-get or get-async primitive.
		Mockito.verify(interpreter, Mockito.never()).interpret(
				Matchers.isA(TGetAsync.class), Matchers.anyString());

		// Undeploying the service.
		this.platformMocker.getPlatform().undeploySystem(unit);

		// Checking the removed objects.
		MatcherAssert.assertThat(
				manager.getSynchronousConnection(systemId), IsNull.nullValue());
		// The "definitions" field is read by name, and undeploy must leave it as an empty map.
		MatcherAssert.assertThat(interpreter,
				HasAttributeWithValue.hasAttribute("definitions",
						IsEmptyMap.empty()));

		// Checking the interpretation.
		Mockito.verify(interpreter, Mockito.never()).interpret(
				Matchers.isA(TEndGetAsync.class), Matchers.anyString());
		// Undeploying a synchronous scope sends no end primitives either.
		Mockito.verify(interpreter, Mockito.never()).interpret(
				Matchers.isA(TEndGet.class), Matchers.anyString());
	}

	/**
	 * We deploy a Unit with an asynchronous scope.
	 */
	@Test
	public void testWithAsynchronousScope() throws Exception {
		ChoreosServiceUnit unit = this.unitMocker.getUnit();
		InvocationMocker invocation = this.unitMocker.getDefinitionMocker()
				.generateInvocationMocker();
		invocation.getTarget().mockScopeIds(this.stringScopeId,
				this.stringSubscopeId);
		invocation.setOutput("output1");
		invocation.setExchangeId(this.exchangeId);
		// The callback makes this an asynchronous invocation that expects an answer back.
		invocation.mockCallback("callback1");

		ScopeMocker notificationTarget = new ScopeMocker(
				this.domRemoteMainscope, this.domRemoteSubscope,
				this.domRemoteSubsuscope);
		invocation.addOneWayNotification(notificationTarget, "target1", -1);

		// The scope is added with the COPY policy under the same handle value as handleRemote.
		this.unitMocker.addAsynchronousScope(invocation, TPolicy.COPY,
				"handle1");

		this.platformMocker.setAsynchronousScope(this.unitMocker,
				this.handleRemote, invocation);

		// Mapping processing is mocked for handleRemote, so deployment can bind the handle to the
		// remote side.
		this.platformMocker.mockMappingProcessing(this.handleRemote);

		this.platformMocker.getPlatform().deploySystem(unit);

		// Getting the mocked elements.
		AsynchronousConnectionManager manager = this.platformMocker
				.getAsynchronousConnectionManagerMocker()
				.getAsynchronousConnectionManager();
		AsynchronousConnection incoming = this.platformMocker
				.getAsynchronousConnectionManagerMocker().getConnection();
		GAPrimitiveInterpreter interpreter = platformMocker
				.getEsbCommMocker().getInterpreterMocker()
				.getInterpreter();
		TSystemID systemId = this.unitMocker.getDefinitionMocker()
				.getSystemId();
		ChoreosSystem system = Whitebox.invokeMethod(
				interpreter, "getSystem", this.unitMocker.getSystem()
						.getGaMainscope());

		// Checking the synchronization and the mapping.
		MatcherAssert.assertThat(
				manager.getAsynchronousConnection(systemId),
				IsSame.sameInstance(incoming));
		MatcherAssert.assertThat(system,
				IsSame.sameInstance(this.unitMocker.getSystem()));

		// Checking that one-way invocations are sent.
		Matcher<TSetupGet> mTSetupGet1 = GAMessageHelper.setupGetMatcher(
				TCoupling.STRONG, invocation, this.handleRemote);

		// Both matchers are built from the same coupling, invocation and handle, so a mismatch in
		// any of these makes verification fail.
		Matcher<TGetAsync> mTGetAsync1 = GAMessageHelper.getAsyncMatcher(
				TCoupling.STRONG, invocation, this.handleRemote);

		// With InOrder, the setup-get must be interpreted before the get-async; the reversed order
		// fails the test.
		InOrder inOrder = Mockito.inOrder(interpreter);

		inOrder.verify(interpreter).interpret(
				Matchers.argThat(mTSetupGet1),
				Matchers.anyString());
		inOrder.verify(interpreter).interpret(
				Matchers.argThat(mTGetAsync1),
				Matchers.anyString());

		// Undeploying the system.
		this.platformMocker.getPlatform().undeploySystem(unit);

		// Checking the removed elements.
		MatcherAssert.assertThat(
				manager.getAsynchronousConnection(systemId), IsNull.nullValue());
		// As in the synchronous case, undeploy must leave the interpreter's definitions empty.
		MatcherAssert.assertThat(interpreter,
				HasAttributeWithValue.hasAttribute("definitions",
						IsEmptyMap.empty()));

		// Checking that the one-way sent are removed.
		Mockito.verify(interpreter).interpret(
				Matchers.argThat(GAMessageHelper.endGetAsyncMatcher("handle1")),
				Matchers.anyString());
		// Each end primitive must be interpreted exactly once, which is Mockito's default count;
		// their relative order is not checked.
		Mockito.verify(interpreter).interpret(
				Matchers.argThat(GAMessageHelper.endGetMatcher("handle1")),
				Matchers.anyString());

	}

}
