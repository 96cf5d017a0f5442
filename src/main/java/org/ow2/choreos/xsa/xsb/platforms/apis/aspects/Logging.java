package org.ow2.choreos.xsa.xsb.platforms.apis.aspects;

import org.ow2.choreos.xsa.xsb.platforms.apis.generic.Contextual;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.connections.SynchronousConnection;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Logs the life of the connections. Its members carry the names that an aspect compiler gives to
 * a guard and to an advice; no weaver is used: the connections call the guard, and the advice
 * where it holds, before they create the thread of a handle.
 */
public class Logging {

	private static final Logger LOGGER = LoggerFactory.getLogger(Logging.class);

	private static final Logging INSTANCE = new Logging();

	public static Logging aspectOf() {
		return INSTANCE;
	}

	/**
	 * The guard: true when the creation of a thread for this handle in this context is logged.
	 */
	public static boolean ajc$if$1b61(String handle, Contextual context) {
		return context != null && LOGGER.isDebugEnabled();
	}

	/**
	 * The advice that runs before a connection creates the thread of a handle.
	 */
	public void ajc$before$org_ow2_choreos_xsa_xsb_platforms_apis_aspects_Logging$14$1479f9b0(String handle,
			SynchronousConnection connection) {
		LOGGER.debug("Platform {}: creating the thread of handle {}", connection.getIdPlatform(), handle);
	}
}
