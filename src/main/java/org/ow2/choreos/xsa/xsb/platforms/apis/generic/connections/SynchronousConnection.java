package org.ow2.choreos.xsa.xsb.platforms.apis.generic.connections;

import java.util.HashMap;
import java.util.Map;

import org.ow2.choreos.xsa.xsb.platforms.apis.aspects.Logging;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.Contextual;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.exceptions.ChoreosInternalException;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.exceptions.ConnectionException;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.exceptions.UnknownIdException;

/**
 * The synchronous connection to one system: one thread per handle, made once by newThread and
 * reused. The host's connection implements newThread.
 */
public abstract class SynchronousConnection implements Contextual {

	protected Map<String, ConnectionThread> threads = new HashMap<>();

	protected int idPlatform;

	public abstract ConnectionThread newThread(String handle) throws ConnectionException, ChoreosInternalException;

	public ConnectionThread getThread(String handle) throws ConnectionException, ChoreosInternalException {
		try {
			return getThread(handle, true);
		} catch (UnknownIdException e) {
			throw new ChoreosInternalException("No thread for handle " + handle, e);
		}
	}

	/**
	 * Gives the thread of the handle, made if create is true and it has none yet.
	 * 
	 * @throws UnknownIdException
	 *             when the handle has no thread and create is false.
	 */
	public synchronized ConnectionThread getThread(String handle, boolean create) throws ConnectionException,
			UnknownIdException, ChoreosInternalException {
		ConnectionThread thread = this.threads.get(handle);
		if (thread == null) {
			if (!create) {
				throw new UnknownIdException("No thread for handle " + handle);
			}
			if (Logging.ajc$if$1b61(handle, this)) {
				Logging.aspectOf().ajc$before$org_ow2_choreos_xsa_xsb_platforms_apis_aspects_Logging$14$1479f9b0(handle,
						this);
			}
			thread = newThread(handle);
			this.threads.put(handle, thread);
		}
		return thread;
	}

	@Override
	public int getIdPlatform() {
		return this.idPlatform;
	}
}
