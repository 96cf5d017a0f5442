/*
 * Holds one PrimitiveFactory mock and stubs it to hand back a prepared incoming primitive, so code
 * that asks the factory for that exchange, handle and callback receives an object the test can
 * inspect.
 */
package org.ow2.choreos.xsa.xsb.platforms.apis.tests.utils;

import org.mockito.Mockito;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.Callback;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.PrimitiveFactory;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.data.Exchange;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.primitives.AsyncPrimitive;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.synchronization.Synchronizer;
import org.ow2.choreos.xsa.xsb.utils.mocks.HyperPowerMockito;
import org.ow2.choreos.xsa.xsb.utils.mocks.PartialMockAbstractClassAnswer;

/**
 * Mocks the primitive factory that the host supplies.
 */
public class PrimitiveFactoryMocker {

	protected PrimitiveFactory primitiveFactory = Mockito.mock(PrimitiveFactory.class);

	/**
	 * Gives a partly mocked primitive of the incoming exchange, which the factory makes for that
	 * exchange, handle and callback.
	 */
	@SuppressWarnings("rawtypes")
	public AsyncPrimitive mockIncomingPrimitive(String exchangeId, InvocationMocker invocation, String handle,
			Exchange exchange, Callback callback) throws Exception {
		// The primitive is built through AsyncPrimitive's real constructor; abstract methods
		// answer Mockito defaults and concrete ones run for real. For exchange id e1, the
		// synchronizer is named end e1.
		AsyncPrimitive primitive = HyperPowerMockito.mock(AsyncPrimitive.class, new PartialMockAbstractClassAnswer(),
				new Class<?>[] { Synchronizer.class, String.class, Callback.class },
				new Object[] { new Synchronizer("end " + exchangeId), handle, callback });
		primitive.init(exchangeId, exchange.getIdPlatform());
		// Arguments are matched by equality; any other combination gets the mock's default null.
		Mockito.doReturn(primitive).when(this.primitiveFactory).createIncomingPrimitive(exchange, handle, callback);
		return primitive;
	}

	public PrimitiveFactory getPrimitiveFactory() {
		return this.primitiveFactory;
	}
}
