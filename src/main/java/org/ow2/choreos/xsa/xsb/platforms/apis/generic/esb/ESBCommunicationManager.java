package org.ow2.choreos.xsa.xsb.platforms.apis.generic.esb;

import org.ow2.choreos.xsa.xsb.platforms.apis.generic.data.ChoreosException;
import org.w3c.dom.Document;

/**
 * The seam through which the platform hands GA messages to the service bus, addressed to a
 * target endpoint from a source endpoint. The bus that hosts the platform implements it.
 */
public interface ESBCommunicationManager<E> {

	/**
	 * Sends a message one way.
	 */
	void sendIn(Document message, E target, E source) throws ChoreosException;

	/**
	 * Sends a message and gives the reply.
	 */
	Document sendInOut(Document message, E target, E source) throws ChoreosException;
}
