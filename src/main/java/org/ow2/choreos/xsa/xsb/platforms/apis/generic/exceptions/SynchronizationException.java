package org.ow2.choreos.xsa.xsb.platforms.apis.generic.exceptions;

import org.ow2.choreos.xsa.xsb.platforms.apis.generic.data.ChoreosException;

/**
 * A synchronizer was not notified in time, or its wait was interrupted.
 */
public class SynchronizationException extends ChoreosException {

	private static final long serialVersionUID = 1L;

	public SynchronizationException() {
		super();
	}

	public SynchronizationException(String message) {
		super(message);
	}

	public SynchronizationException(String message, Throwable cause) {
		super(message, cause);
	}
}
