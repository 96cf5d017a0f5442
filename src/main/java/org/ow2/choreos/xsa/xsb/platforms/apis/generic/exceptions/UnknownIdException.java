package org.ow2.choreos.xsa.xsb.platforms.apis.generic.exceptions;

import org.ow2.choreos.xsa.xsb.platforms.apis.generic.data.ChoreosException;

/**
 * An id (handle, system, scope) that the platform does not know.
 */
public class UnknownIdException extends ChoreosException {

	private static final long serialVersionUID = 1L;

	public UnknownIdException() {
		super();
	}

	public UnknownIdException(String message) {
		super(message);
	}

	public UnknownIdException(String message, Throwable cause) {
		super(message, cause);
	}
}
