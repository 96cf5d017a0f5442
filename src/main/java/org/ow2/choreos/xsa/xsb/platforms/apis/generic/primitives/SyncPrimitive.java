/*
 * Base for primitives that invoke a system through a synchronous connection. Its setUp, run by
 * MiddlewarePrimitive.execute when the setup phase is enabled, asks the subclass for the
 * connection, the thread id and the resource id. It then registers the invocation exchange on that
 * connection thread and lets the subclass build the scope resources. setInvocation must be called
 * before execute.
 */
package org.ow2.choreos.xsa.xsb.platforms.apis.generic.primitives;

import org.ow2.choreos.xsa.xsb.platforms.apis.generic.connections.ConnectionThread;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.connections.SynchronousConnection;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.data.ChoreosException;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.data.Exchange;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.exceptions.ConnectionException;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.synchronization.Synchronizer;
import org.ow2.choreos.xsa.xsb.specifications.parsers.dl.utils.CachedDefinition;

/**
 * An outgoing invocation of a system through its synchronous connection. Its setUp phase creates
 * the exchange on the connection thread and then the resources of its scope.
 */
public abstract class SyncPrimitive extends MiddlewarePrimitive {

	@SuppressWarnings("rawtypes")
	protected Exchange invocation;

	@SuppressWarnings("rawtypes")
	protected CachedDefinition definition;

	protected ConnectionThread thread;

	public SyncPrimitive(Synchronizer endPrimitive) {
		super(endPrimitive);
	}

	@Override
	public void setUp() throws ChoreosException {
		SynchronousConnection connection = retrieveConnection();
		// The thread is kept in a field so that later phases of the subclass can work on the same
		// connection thread.
		this.thread = connection.getThread(generateThreadId());
		String resourceId = generateResourceId();
		try {
			this.thread.createExchange(resourceId, this.invocation);
		} catch (ConnectionException e) {
			// When the exchange cannot be created, whatever was opened under this resource id is
			// closed before the error goes up. There execute marks the primitive FAILED and
			// releases its end synchronizer.
			this.thread.closeScopeRessources(resourceId);
			throw e;
		}
		// Runs only after the exchange was created, so scope resources are not built when
		// createExchange throws.
		createScopeResources(resourceId);
	}

	protected abstract String generateResourceId();

	protected abstract String generateThreadId();

	protected abstract SynchronousConnection retrieveConnection() throws ChoreosException;

	protected abstract void createScopeResources(String resourceId) throws ChoreosException;

	@SuppressWarnings("rawtypes")
	public void setInvocation(Exchange invocation) {
		this.invocation = invocation;
	}

	@SuppressWarnings("rawtypes")
	public CachedDefinition getDefinition() {
		return this.definition;
	}
}
