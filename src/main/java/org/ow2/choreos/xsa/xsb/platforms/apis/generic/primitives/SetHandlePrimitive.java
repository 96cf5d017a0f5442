/*
 * Answers a setupGet by sending back, on its response synchronizer, a TSetupGetResponse holding
 * the handle. Both the handle, through setHandle, and the response synchronizer must be set before
 * execute runs process. Otherwise process throws a RuntimeException, which execute wraps in a
 * PrimitiveException, marking the primitive FAILED.
 */
package org.ow2.choreos.xsa.xsb.platforms.apis.generic.primitives;

import org.ow2.choreos.xsa.xsb.platforms.apis.generic.SystemFactory;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.data.ChoreosException;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.synchronization.Synchronizer;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.synchronization.ValuedSynchronizer;
import org.ow2.choreos.xsa.xsb.specifications.parsers.dl.utils.CachedDefinition;
import org.ow2.choreos.xsa.xsb.specifications.parsers.gaMessage.TGAPrimitive;
import org.ow2.choreos.xsa.xsb.specifications.parsers.gaMessage.TSetupGetResponse;

/**
 * Opens a handle on a system (the setupGet of the GA protocol). Run with the CREATE scheduling,
 * it answers on its response synchronizer with a TSetupGetResponse carrying the handle.
 */
public class SetHandlePrimitive extends HandlePrimitive {

	@SuppressWarnings("rawtypes")
	protected CachedDefinition definition;

	protected ValuedSynchronizer<TGAPrimitive> responseSetHandle;

	public SetHandlePrimitive(Synchronizer endPrimitive) {
		super(endPrimitive);
	}

	@Override
	public void process() throws ChoreosException {
		// The response is built from the shared GA message factory, so it is a fresh object on
		// each call.
		TSetupGetResponse response = SystemFactory.gaMessageFactory.factory.createTSetupGetResponse();
		response.setHandle(this.handle);
		// Notifies without waiting for a waiter to take the value, so process returns at once. The
		// caller of the setupGet reads the response with waitOn on this same synchronizer, even if
		// it starts waiting after this notification.
		this.responseSetHandle.notifyOn(response, false);
	}

	@SuppressWarnings("rawtypes")
	public CachedDefinition getDefinition() {
		return this.definition;
	}

	@SuppressWarnings("rawtypes")
	public void setDefinition(CachedDefinition definition) {
		this.definition = definition;
	}

	public ValuedSynchronizer<TGAPrimitive> getResponseSetHandle() {
		return this.responseSetHandle;
	}

	public void setResponseSetHandle(ValuedSynchronizer<TGAPrimitive> responseSetHandle) {
		this.responseSetHandle = responseSetHandle;
	}
}
