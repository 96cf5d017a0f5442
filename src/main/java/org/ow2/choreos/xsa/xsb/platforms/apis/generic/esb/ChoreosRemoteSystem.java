package org.ow2.choreos.xsa.xsb.platforms.apis.generic.esb;

import org.ow2.choreos.xsa.xsb.specifications.parsers.gadl.utils.CachedGADLDefinition;

/**
 * A remote system that a service unit consumes: its GADL description and its endpoint on the bus.
 */
public class ChoreosRemoteSystem<E> {

	protected CachedGADLDefinition definition;

	protected E remoteEndpoint;

	public ChoreosRemoteSystem(CachedGADLDefinition definition, E remoteEndpoint) {
		this.definition = definition;
		this.remoteEndpoint = remoteEndpoint;
	}

	public CachedGADLDefinition getDefinition() {
		return this.definition;
	}

	public E getRemoteEndpoint() {
		return this.remoteEndpoint;
	}
}
