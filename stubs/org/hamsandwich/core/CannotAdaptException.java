// Small stand-in written for this project, replacing the missing hamsandwich library class
// org.hamsandwich.core.CannotAdaptException.
package org.hamsandwich.core;

/** Thrown by {@link AdaptingMatcher#get} when an object cannot be adapted. */
public class CannotAdaptException extends Exception {

	private static final long serialVersionUID = 1L;

	public CannotAdaptException(String message) {
		super(message);
	}

	public CannotAdaptException(Throwable cause) {
		super(cause);
	}
}
