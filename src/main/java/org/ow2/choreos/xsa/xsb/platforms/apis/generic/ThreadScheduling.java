package org.ow2.choreos.xsa.xsb.platforms.apis.generic;

/**
 * How the platform schedules primitives: on a thread of their own (SINGLE), on a new thread of a
 * handle (CREATE), or on the thread of a handle, which ends after them with END.
 */
public enum ThreadScheduling {
	SINGLE, CREATE, NEXT, END
}
