package org.ow2.choreos.xsa.xsb.platforms.apis.generic.synchronization;

/**
 * The states of a middleware primitive.
 */
public enum Status {
	DONE, FAILED, ABORTED, PENDING, IN_PROGRESS
}
