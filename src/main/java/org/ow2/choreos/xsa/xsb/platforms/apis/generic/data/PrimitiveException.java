/*
 * Signals that a middleware primitive failed while it ran; MiddlewarePrimitive.fail wraps any
 * RuntimeException thrown by a phase in one, keeping it as the cause.
 */
package org.ow2.choreos.xsa.xsb.platforms.apis.generic.data;

/**
 * A middleware primitive failed while it ran.
 */
public class PrimitiveException extends ChoreosException {

	private static final long serialVersionUID = 1L;

	public PrimitiveException() {
		super();
	}

	public PrimitiveException(String message) {
		super(message);
	}

	public PrimitiveException(String message, Throwable cause) {
		super(message, cause);
	}
}
