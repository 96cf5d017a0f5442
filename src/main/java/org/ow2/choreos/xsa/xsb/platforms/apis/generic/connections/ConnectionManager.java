/*
 * Maps systems, by the string id of their TSystemID, to one connection each; subclasses decide how
 * a connection is made. Adding, reading and removing all lock the manager, so a connection is made
 * and stored in one step. Reading or removing an unknown id gives null and changes nothing.
 */
package org.ow2.choreos.xsa.xsb.platforms.apis.generic.connections;

import java.util.HashMap;
import java.util.Map;

import org.ow2.choreos.xsa.xsb.platforms.apis.generic.data.ChoreosException;
import org.ow2.choreos.xsa.xsb.specifications.parsers.dl.TSystemID;
import org.ow2.choreos.xsa.xsb.specifications.parsers.dl.utils.CachedDefinition;

/**
 * Keeps one connection per system, by system id.
 */
public abstract class ConnectionManager<C> {

	protected Map<String, C> connections = new HashMap<>();

	/**
	 * Creates the connection of the defined system and keeps it.
	 */
	@SuppressWarnings("rawtypes")
	public synchronized C addConnection(CachedDefinition definition) throws ChoreosException {
		// Runs under the manager's lock; if it throws, nothing is stored.
		C connection = createConnection(definition);
		// Adding again for the same id replaces the earlier connection.
		this.connections.put(definition.getSystemId().getId(), connection);
		return connection;
	}

	public synchronized C getConnection(TSystemID systemId) {
		return this.connections.get(systemId.getId());
	}

	public synchronized C removeConnection(TSystemID systemId) {
		return this.connections.remove(systemId.getId());
	}

	@SuppressWarnings("rawtypes")
	protected abstract C createConnection(CachedDefinition definition) throws ChoreosException;
}
