/*
 * Signals that a connection to a system could not be used; SyncPrimitive.setUp catches it from
 * createExchange to close the scope resources before rethrowing.
 */
package org.ow2.choreos.xsa.xsb.platforms.apis.generic.exceptions;

import org.ow2.choreos.xsa.xsb.platforms.apis.generic.data.ChoreosException;

/**
 * A connection to a system could not be used.
 */
public class ConnectionException extends ChoreosException {

	private static final long serialVersionUID = 1L;

	public ConnectionException() {
		super();
	}

	public ConnectionException(String message) {
		super(message);
	}

	public ConnectionException(String message, Throwable cause) {
		super(message, cause);
	}
}
