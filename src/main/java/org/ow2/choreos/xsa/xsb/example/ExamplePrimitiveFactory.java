/*
 * Turns each GA primitive that the interpreter hands over into a middleware primitive of the
 * example platform, and turns each exchange delivered under a handle into an asynchronous
 * primitive whose notification carries that exchange's output. A setupGet becomes a handle-setting
 * primitive and an endGet a handle-ending one. Any other kind becomes a handle primitive whose
 * process does nothing.
 */
package org.ow2.choreos.xsa.xsb.example;

import org.ow2.choreos.xsa.xsb.platforms.apis.generic.Callback;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.PrimitiveFactory;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.data.ChoreosException;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.data.DOMInputOutputBuilder;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.data.Exchange;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.primitives.AsyncPrimitive;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.primitives.EndHandlePrimitive;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.primitives.HandlePrimitive;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.primitives.MiddlewarePrimitive;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.primitives.SetHandlePrimitive;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.synchronization.Synchronizer;
import org.ow2.choreos.xsa.xsb.specifications.parsers.gaMessage.TData;
import org.ow2.choreos.xsa.xsb.specifications.parsers.gaMessage.TEndGet;
import org.ow2.choreos.xsa.xsb.specifications.parsers.gaMessage.TGAPrimitive;
import org.ow2.choreos.xsa.xsb.specifications.parsers.gaMessage.TSetupGet;

/**
 * Supplied by the host (here the example): the primitives of a concrete platform. Each ends as
 * soon as it ran; the handle primitives of a getAsync or an endGetAsync do nothing more, and an
 * incoming exchange gives its output as the data of the notification.
 */
public class ExamplePrimitiveFactory implements PrimitiveFactory {

	@Override
	public MiddlewarePrimitive createPrimitive(TGAPrimitive primitive, String exchangeId) throws ChoreosException {
		// Each primitive gets a fresh end synchronizer named after the exchange id, for example
		// "end exchange1".
		Synchronizer end = new Synchronizer("end " + exchangeId);
		MiddlewarePrimitive middleware;
		if (primitive instanceof TSetupGet) {
			middleware = new SetHandlePrimitive(end);
		} else if (primitive instanceof TEndGet) {
			middleware = new EndHandlePrimitive(end);
		} else {
			// Posts, getSync, getAsync, endGetAsync and any other kind fall here; the empty
			// process makes them no-ops on this platform.
			middleware = new HandlePrimitive(end) {
				@Override
				public void process() {
				}
			};
		}
		middleware.setAutoEnd(true);
		// The platform id is fixed at 0, the same id that the example host gives its exchanges and
		// its service unit.
		middleware.init(exchangeId, 0);
		return middleware;
	}

	@SuppressWarnings("rawtypes")
	@Override
	public AsyncPrimitive createIncomingPrimitive(Exchange exchange, String handle, Callback callback) {
		AsyncPrimitive primitive = new AsyncPrimitive(new Synchronizer("end " + exchange.getId()), handle, callback) {
			@Override
			public void process() {
			}

			@Override
			public TData prepareNotificationData(Exchange incoming, DOMInputOutputBuilder builder)
					throws ChoreosException {
				// The notification data is the incoming exchange's output, so the text the host
				// delivers (for instance "order 1" in the test) is what the resulting post
				// carries.
				return builder.buildData(incoming.getOutput());
			}
		};
		// Unlike createPrimitive, this takes the platform id from the exchange itself instead of
		// using 0.
		primitive.init(exchange.getId(), exchange.getIdPlatform());
		return primitive;
	}
}
