package org.ow2.choreos.xsa.xsb.platforms.apis.generic.primitives;

import org.ow2.choreos.xsa.xsb.platforms.apis.generic.data.ChoreosException;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.synchronization.Synchronizer;

/**
 * Closes a handle (the endGet of the GA protocol). Run with the END scheduling, the platform
 * forgets the handle once it ended.
 */
public class EndHandlePrimitive extends HandlePrimitive {

	public EndHandlePrimitive(Synchronizer endPrimitive) {
		super(endPrimitive);
	}

	@Override
	public void process() throws ChoreosException {
	}
}
