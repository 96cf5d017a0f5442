/*
 * Signals a failure inside the platform itself, as a ChoreosException subtype that callers can
 * catch apart from connection, synchronization and unknown-id errors.
 */
package org.ow2.choreos.xsa.xsb.platforms.apis.generic.exceptions;

import org.ow2.choreos.xsa.xsb.platforms.apis.generic.data.ChoreosException;

/**
 * An error inside the platform itself.
 */
public class ChoreosInternalException extends ChoreosException {

	private static final long serialVersionUID = 1L;

	public ChoreosInternalException() {
		super();
	}

	public ChoreosInternalException(String message) {
		super(message);
	}

	public ChoreosInternalException(String message, Throwable cause) {
		super(message, cause);
	}
}
