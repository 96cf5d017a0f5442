package org.ow2.choreos.xsa.xsb.platforms.apis.generic.primitives;

import org.ow2.choreos.xsa.xsb.platforms.apis.generic.synchronization.Synchronizer;

/**
 * A primitive that works on the handle of an asynchronous scope.
 */
public abstract class HandlePrimitive extends MiddlewarePrimitive {

	protected String handle;

	public HandlePrimitive(Synchronizer endPrimitive) {
		super(endPrimitive);
	}

	public String getHandle() {
		return this.handle;
	}

	public void setHandle(String handle) {
		this.handle = handle;
	}
}
