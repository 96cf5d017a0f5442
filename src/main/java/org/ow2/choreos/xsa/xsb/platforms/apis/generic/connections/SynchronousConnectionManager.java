/*
 * Keeps synchronous connections by system id, like every ConnectionManager; making one is left to
 * createNewSynchronousConnection, which a subclass supplies.
 */
package org.ow2.choreos.xsa.xsb.platforms.apis.generic.connections;

import org.ow2.choreos.xsa.xsb.platforms.apis.generic.data.ChoreosException;
import org.ow2.choreos.xsa.xsb.specifications.parsers.dl.TSystemID;
import org.ow2.choreos.xsa.xsb.specifications.parsers.dl.utils.CachedDefinition;

/**
 * Keeps the synchronous connections of a platform. The host creates them.
 */
public abstract class SynchronousConnectionManager extends ConnectionManager<SynchronousConnection> {

	/**
	 * Not assigned in this class, so it stays 0 unless a subclass sets it.
	 */
	protected int idPlatform;

	/**
	 * Null when no connection was added for the system.
	 */
	public SynchronousConnection getSynchronousConnection(TSystemID systemId) {
		return getConnection(systemId);
	}

	@SuppressWarnings("rawtypes")
	@Override
	protected SynchronousConnection createConnection(CachedDefinition definition) throws ChoreosException {
		return createNewSynchronousConnection(definition);
	}

	@SuppressWarnings("rawtypes")
	protected abstract SynchronousConnection createNewSynchronousConnection(CachedDefinition definition)
			throws ChoreosException;

	public int getIdPlatform() {
		return this.idPlatform;
	}
}
