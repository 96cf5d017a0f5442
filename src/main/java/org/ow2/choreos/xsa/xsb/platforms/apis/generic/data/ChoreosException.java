package org.ow2.choreos.xsa.xsb.platforms.apis.generic.data;

/**
 * The checked root of every error that the platform reports.
 */
public class ChoreosException extends Exception {

	private static final long serialVersionUID = 1L;

	public ChoreosException() {
		super();
	}

	public ChoreosException(String message) {
		super(message);
	}

	public ChoreosException(String message, Throwable cause) {
		super(message, cause);
	}
}
