package org.ow2.choreos.xsa.xsb.platforms.apis.generic.connections;

import java.util.HashMap;
import java.util.Map;

import org.ow2.choreos.xsa.xsb.platforms.apis.generic.Callback;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.PrimitiveFactory;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.data.ChoreosException;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.data.DOMInputOutputBuilder;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.data.Exchange;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.exceptions.UnknownIdException;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.primitives.AsyncPrimitive;
import org.ow2.choreos.xsa.xsb.specifications.parsers.gaMessage.GaMessage;
import org.ow2.choreos.xsa.xsb.specifications.parsers.gaMessage.TGAPrimitive;
import org.ow2.choreos.xsa.xsb.specifications.parsers.gaMessage.TGetSyncResponse;

/**
 * The asynchronous connection of a system: the host delivers to it the exchanges that the system
 * makes under the handles of its asynchronous scopes, and the callback of each handle tells the
 * bus about them.
 */
public class AsynchronousConnection {

	protected PrimitiveFactory primitiveFactory;

	protected Map<String, Callback> callbacks = new HashMap<>();

	protected DOMInputOutputBuilder builder = new DOMInputOutputBuilder();

	public AsynchronousConnection(PrimitiveFactory primitiveFactory) {
		this.primitiveFactory = primitiveFactory;
	}

	/**
	 * Makes the exchanges received under the handle go to the callback.
	 */
	public synchronized void addHandle(String handle, Callback callback) {
		this.callbacks.put(handle, callback);
	}

	/**
	 * Takes an exchange of the system under a handle: its callback notifies the bus, or solicits it
	 * and sets the reply as the input of the exchange.
	 */
	@SuppressWarnings("rawtypes")
	public void receive(String handle, Exchange exchange) throws ChoreosException {
		Callback callback;
		synchronized (this) {
			callback = this.callbacks.get(handle);
		}
		if (callback == null) {
			throw new UnknownIdException("Unknown handle " + handle);
		}
		AsyncPrimitive primitive = this.primitiveFactory.createIncomingPrimitive(exchange, handle, callback);
		if (callback.isSolicitation()) {
			processSolicitation(primitive, exchange);
		} else {
			processNotification(primitive, exchange);
		}
	}

	@SuppressWarnings("rawtypes")
	private void processNotification(AsyncPrimitive primitive, Exchange exchange) throws ChoreosException {
		primitive.getCallback().send(primitive.prepareNotificationData(exchange, this.builder));
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	private void processSolicitation(AsyncPrimitive primitive, Exchange exchange) throws ChoreosException {
		GaMessage reply = primitive.getCallback().send(primitive.prepareNotificationData(exchange, this.builder));
		for (TGAPrimitive response : reply.getPrimitives()) {
			if (response instanceof TGetSyncResponse) {
				exchange.setInput(this.builder.buildValue(((TGetSyncResponse) response).getData()));
			}
		}
	}
}
