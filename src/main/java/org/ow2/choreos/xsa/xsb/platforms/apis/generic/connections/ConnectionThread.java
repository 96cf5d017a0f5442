package org.ow2.choreos.xsa.xsb.platforms.apis.generic.connections;

import org.ow2.choreos.xsa.xsb.platforms.apis.generic.data.Exchange;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.exceptions.ConnectionException;

/**
 * The thread of a synchronous connection that serves one handle: it holds the exchanges and the
 * scope resources created on the system. The host's connection implements it.
 */
public abstract class ConnectionThread {

	protected String handle;

	protected int idPlatform;

	@SuppressWarnings("rawtypes")
	public abstract void createExchange(String resourceId, Exchange exchange) throws ConnectionException;

	public abstract void closeScopeRessources(String resourceId) throws ConnectionException;

	public int getIdPlatform() {
		return this.idPlatform;
	}
}
