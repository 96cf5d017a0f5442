/*
 * Builds, for tests, a partial mock of the asynchronous connection manager that runs its real code
 * but returns a prepared connection from createConnection for one definition. With realConnection,
 * the connection is another partial mock running its real methods and built with the same
 * primitive factory; otherwise it is a plain Mockito mock.
 */
package org.ow2.choreos.xsa.xsb.platforms.apis.tests.utils;

import org.mockito.Mockito;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.PrimitiveFactory;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.connections.AsynchronousConnection;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.connections.AsynchronousConnectionManager;
import org.ow2.choreos.xsa.xsb.specifications.parsers.dl.utils.CachedDefinition;
import org.ow2.choreos.xsa.xsb.utils.mocks.HyperPowerMockito;
import org.powermock.api.mockito.PowerMockito;

/**
 * Mocks the asynchronous connection manager of a platform and the connection that it makes for a
 * definition.
 */
public class AsynchronousConnectionManagerMocker {

	protected AsynchronousConnectionManager asynchronousConnectionManager;
	protected AsynchronousConnection connection;

	@SuppressWarnings("rawtypes")
	public void mockAsynchronousConnectionManager(CachedDefinition definition, PrimitiveFactory factory,
			boolean realConnection) throws Exception {
		// Constructor parameter types and arguments, passed with CALLS_REAL_METHODS to
		// HyperPowerMockito for both the manager and a real connection.
		Class<?>[] types = { PrimitiveFactory.class };
		Object[] args = { factory };
		this.asynchronousConnectionManager = HyperPowerMockito.mock(AsynchronousConnectionManager.class,
				Mockito.CALLS_REAL_METHODS, types, args);
		this.connection = realConnection ? HyperPowerMockito.mock(AsynchronousConnection.class,
				Mockito.CALLS_REAL_METHODS, types, args) : Mockito.mock(AsynchronousConnection.class);
		// Stubbed by method name through PowerMockito. Since the manager's default answer is
		// CALLS_REAL_METHODS, calls with another definition still run the real createConnection.
		PowerMockito.doReturn(this.connection).when(this.asynchronousConnectionManager, "createConnection", definition);
	}

	public AsynchronousConnectionManager getAsynchronousConnectionManager() {
		return this.asynchronousConnectionManager;
	}

	public AsynchronousConnection getConnection() {
		return this.connection;
	}
}
