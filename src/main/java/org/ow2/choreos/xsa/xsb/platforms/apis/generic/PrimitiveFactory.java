package org.ow2.choreos.xsa.xsb.platforms.apis.generic;

import org.ow2.choreos.xsa.xsb.platforms.apis.generic.data.ChoreosException;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.data.Exchange;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.primitives.AsyncPrimitive;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.primitives.MiddlewarePrimitive;
import org.ow2.choreos.xsa.xsb.specifications.parsers.gaMessage.TGAPrimitive;

/**
 * Makes the middleware primitives of a concrete platform; the host supplies it.
 */
public interface PrimitiveFactory {

	/**
	 * Makes the initialised primitive that carries out a GA primitive: a SetHandlePrimitive for a
	 * setupGet, an EndHandlePrimitive for an endGet.
	 */
	MiddlewarePrimitive createPrimitive(TGAPrimitive primitive, String exchangeId) throws ChoreosException;

	/**
	 * Makes the primitive of an exchange received under a handle.
	 */
	@SuppressWarnings("rawtypes")
	AsyncPrimitive createIncomingPrimitive(Exchange exchange, String handle, Callback callback) throws ChoreosException;
}
