package org.ow2.choreos.xsa.xsb.example;

import org.ow2.choreos.xsa.xsb.platforms.apis.generic.connections.ConnectionThread;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.connections.SynchronousConnection;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.connections.SynchronousConnectionManager;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.exceptions.ConnectionException;
import org.ow2.choreos.xsa.xsb.specifications.parsers.dl.utils.CachedDefinition;

/**
 * Supplied by the host (here the example): the synchronous connections to the systems. The example
 * invokes no system synchronously, so its connections open no thread.
 */
public class ExampleSynchronousConnectionManager extends SynchronousConnectionManager {

	@SuppressWarnings("rawtypes")
	@Override
	protected SynchronousConnection createNewSynchronousConnection(CachedDefinition definition) {
		return new SynchronousConnection() {
			@Override
			public ConnectionThread newThread(String handle) throws ConnectionException {
				throw new ConnectionException("The example makes no synchronous invocation");
			}
		};
	}
}
