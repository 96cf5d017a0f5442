/*
 * Stages a platform whose real methods run on an instance built with a mocked Synchronizer. The
 * platform is joined to an interpreter from InterpreterMocker and to mocked synchronous and
 * asynchronous connection managers. Call mockPlatform (or setUnit) first, then setSynchronousScope
 * or setAsynchronousScope, then mockMappingProcessing, since each step dereferences what the
 * earlier one built.
 */
package org.ow2.choreos.xsa.xsb.platforms.apis.tests.utils;

import java.util.Arrays;
import java.util.Map;

import org.mockito.Matchers;
import org.mockito.Mockito;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.GAPrimitiveInterpreter;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.Platform;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.synchronization.Synchronizer;
import org.ow2.choreos.xsa.xsb.specifications.parsers.dl.utils.CachedDefinition;
import org.ow2.choreos.xsa.xsb.specifications.parsers.gaMessage.TEndGet;
import org.ow2.choreos.xsa.xsb.specifications.parsers.gaMessage.TEndGetAsync;
import org.ow2.choreos.xsa.xsb.specifications.parsers.gaMessage.TGAPrimitive;
import org.ow2.choreos.xsa.xsb.specifications.parsers.gaMessage.TGetAsync;
import org.ow2.choreos.xsa.xsb.specifications.parsers.gaMessage.TSetupGet;
import org.ow2.choreos.xsa.xsb.utils.mocks.HyperPowerMockito;
import org.powermock.reflect.Whitebox;

/**
 * Builds a real platform (its methods run) joined to a spied interpreter, a mocked bus and mocked
 * connection managers, as the host would join them.
 */
public class PlatformMocker {

	protected boolean mockConnectionThread;
	protected boolean realAsynchronousConnection;
	protected Platform platform;
	protected ESBCommunicationManagerMocker esbCommMocker;
	protected SynchronousConnectionManagerMocker synchronousConnectionManagerMocker = new SynchronousConnectionManagerMocker();
	protected AsynchronousConnectionManagerMocker asynchronousConnectionManagerMocker = new AsynchronousConnectionManagerMocker();

	/**
	 * @param mockConnectionThread
	 *            the synchronous connection gives a mocked thread for the exchange id of the
	 *            invocation.
	 * @param realAsynchronousConnection
	 *            the asynchronous connection is built through its constructor and runs its methods.
	 * @param mockInterpreter
	 *            the interpreter is a plain mock instead of a spy.
	 */
	public PlatformMocker(boolean mockConnectionThread, boolean realAsynchronousConnection, boolean mockInterpreter) {
		this.mockConnectionThread = mockConnectionThread;
		this.realAsynchronousConnection = realAsynchronousConnection;
		// The interpreter mocker is kept only inside the bus mocker and is fetched back through
		// getInterpreterMocker.
		this.esbCommMocker = new ESBCommunicationManagerMocker(new InterpreterMocker(mockInterpreter));
	}

	public void mockPlatform() {
		this.platform = HyperPowerMockito.mock(Platform.class, Mockito.CALLS_REAL_METHODS, Synchronizer.class);
		InterpreterMocker interpreterMocker = this.esbCommMocker.getInterpreterMocker();
		// Setting the field before mockInterpreter makes the interpreter use this platform rather
		// than build its own; mockInterpreter then sets the interpreter on it.
		interpreterMocker.platform = this.platform;
		interpreterMocker.mockInterpreter();
	}

	@SuppressWarnings("rawtypes")
	public void setUnit(UnitMocker unitMocker) {
		mockPlatform();
	}

	@SuppressWarnings("rawtypes")
	public void setSynchronousScope(UnitMocker unitMocker, InvocationMocker invocation) throws Exception {
		// A null handle stands for the synchronous case; setAsynchronousScope passes its handle
		// instead.
		mockConnectionManagers(unitMocker, invocation, null);
	}

	@SuppressWarnings("rawtypes")
	public void setAsynchronousScope(UnitMocker unitMocker, String handle, InvocationMocker invocation)
			throws Exception {
		mockConnectionManagers(unitMocker, invocation, handle);
	}

	@SuppressWarnings("rawtypes")
	protected void mockConnectionManagers(UnitMocker unitMocker, InvocationMocker invocation, String handle)
			throws Exception {
		CachedDefinition definition = unitMocker.getDefinitionMocker().getDefinition();
		// The synchronous manager gets the exchange id only when a mocked connection thread was
		// asked for; otherwise it gets null.
		this.synchronousConnectionManagerMocker.mockSynchronousConnectionManager(definition,
				this.mockConnectionThread ? invocation.getExchangeId() : null, handle);
		// Hands the asynchronous manager the same primitive factory mock that a spied interpreter
		// was built with, so stubs made through PrimitiveFactoryMocker reach both.
		this.asynchronousConnectionManagerMocker.mockAsynchronousConnectionManager(definition, this.esbCommMocker
				.getInterpreterMocker().getPrimitiveFactoryMocker().getPrimitiveFactory(),
				this.realAsynchronousConnection);
		// Needs mockPlatform to have run, since this.platform is dereferenced here.
		this.platform.setSynchronousConnectionManager(this.synchronousConnectionManagerMocker
				.getSynchronousConnectionManager());
		this.platform.setAsynchronousConnectionManager(this.asynchronousConnectionManagerMocker
				.getAsynchronousConnectionManager());
	}

	/**
	 * Makes the interpreter answer the primitives that set up and end the handle at once.
	 */
	public void mockMappingProcessing(String handle) throws Exception {
		GAPrimitiveInterpreter interpreter = this.esbCommMocker.getInterpreterMocker().getInterpreter();
		// The doReturn form stubs the spy without running its real interpret. For handle h1, a
		// TSetupGet yields a setup response built from h1 and the text setupGet h1.
		Mockito.doReturn(PrimitiveMocker.mockSetupGetResponse(handle, "setupGet " + handle)).when(interpreter)
				.interpret(Matchers.isA(TSetupGet.class), Matchers.anyString());
		// Each of the three types gets its own stub; for h1 they answer with primitives labelled
		// TGetAsync h1, TEndGetAsync h1 and TEndGet h1, taken from getSimpleName.
		for (Class<? extends TGAPrimitive> type : Arrays.asList(TGetAsync.class, TEndGetAsync.class, TEndGet.class)) {
			Mockito.doReturn(PrimitiveMocker.mockGetAsync_endPrim(type.getSimpleName() + " " + handle))
					.when(interpreter).interpret(Matchers.isA(type), Matchers.anyString());
		}
	}

	public Platform getPlatform() {
		return this.platform;
	}

	public Map<String, Thread> getThreads() {
		// Reads the platform's private executionThreads field by reflection; the result is cast to
		// the map type without a check.
		return Whitebox.getInternalState(this.platform, "executionThreads");
	}

	public SynchronousConnectionManagerMocker getSynchronousConnectionManagerMocker() {
		return this.synchronousConnectionManagerMocker;
	}

	public AsynchronousConnectionManagerMocker getAsynchronousConnectionManagerMocker() {
		return this.asynchronousConnectionManagerMocker;
	}

	public ESBCommunicationManagerMocker getEsbCommMocker() {
		return this.esbCommMocker;
	}
}
