package org.ow2.choreos.xsa.xsb.platforms.apis.generic.primitives;

import org.ow2.choreos.xsa.xsb.platforms.apis.generic.Callback;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.data.ChoreosException;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.data.DOMInputOutputBuilder;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.data.Exchange;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.synchronization.Synchronizer;
import org.ow2.choreos.xsa.xsb.specifications.parsers.gaMessage.TData;

/**
 * An incoming invocation of an asynchronous scope, received under a handle, whose callback tells
 * the bus about it.
 */
public abstract class AsyncPrimitive extends MiddlewarePrimitive {

	protected String handle;

	protected Callback callback;

	public AsyncPrimitive(Synchronizer endPrimitive, String handle, Callback callback) {
		super(endPrimitive);
		this.handle = handle;
		this.callback = callback;
	}

	/**
	 * Turns the data of the exchange into the payload of the callback messages.
	 */
	@SuppressWarnings("rawtypes")
	public abstract TData prepareNotificationData(Exchange exchange, DOMInputOutputBuilder builder)
			throws ChoreosException;

	public String getHandle() {
		return this.handle;
	}

	public Callback getCallback() {
		return this.callback;
	}
}
