package org.ow2.choreos.xsa.xsb.platforms.apis.generic;

/**
 * What belongs to one platform and tells which: read by the logging guard.
 */
public interface Contextual {

	int getIdPlatform();
}
