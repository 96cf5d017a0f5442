/*
 * Builds the interpreter under test and sets it on a platform. The interpreter is either a plain
 * Mockito mock or a spy wrapping a real GAPrimitiveInterpreter wired to the platform, the mocked
 * primitive factory and the mocked bus. A caller may assign the platform field before
 * mockInterpreter to have its own platform used. The getters return null or fail until
 * mockInterpreter has run.
 */
package org.ow2.choreos.xsa.xsb.platforms.apis.tests.utils;

import org.mockito.Mockito;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.Callback;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.GAPrimitiveInterpreter;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.Platform;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.esb.ESBCommunicationManager;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.synchronization.Synchronizer;
import org.ow2.choreos.xsa.xsb.utils.mocks.HyperPowerMockito;

/**
 * Builds a spied interpreter of a platform, with a mocked primitive factory and bus.
 */
public class InterpreterMocker {

	protected boolean mockInterpreter;
	protected Platform platform;
	@SuppressWarnings("rawtypes")
	protected ESBCommunicationManager esbManager = Mockito.mock(ESBCommunicationManager.class);
	protected PrimitiveFactoryMocker primitiveFactoryMocker = new PrimitiveFactoryMocker();
	protected GAPrimitiveInterpreter interpreter;

	public InterpreterMocker(boolean mockInterpreter) {
		this.mockInterpreter = mockInterpreter;
	}

	/**
	 * Builds the interpreter, and the platform that it runs on unless one was given, and joins them.
	 */
	public void mockInterpreter() {
		// Without a preset platform, one is built through its real constructor with a mocked
		// Synchronizer, and its real methods run.
		if (this.platform == null) {
			this.platform = HyperPowerMockito.mock(Platform.class, Mockito.CALLS_REAL_METHODS, Synchronizer.class);
		}
		this.interpreter = this.mockInterpreter ? Mockito.mock(GAPrimitiveInterpreter.class) : Mockito
				.spy(new GAPrimitiveInterpreter(this.platform, this.primitiveFactoryMocker.getPrimitiveFactory(),
						this.esbManager));
		this.platform.setInterpreter(this.interpreter);
	}

	public GAPrimitiveInterpreter getInterpreter() {
		return this.interpreter;
	}

	/**
	 * Delegates to the interpreter, so mockInterpreter must run first; when the interpreter is a
	 * plain mock this returns null.
	 */
	public Callback getCallback(String callbackId) {
		return this.interpreter.getCallback(callbackId);
	}

	public PrimitiveFactoryMocker getPrimitiveFactoryMocker() {
		return this.primitiveFactoryMocker;
	}
}
