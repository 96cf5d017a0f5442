/*
 * Combines several synchronizers into one that returns once each was notified. It waits on them in
 * array order under one shared deadline.
 */
package org.ow2.choreos.xsa.xsb.platforms.apis.generic.synchronization;

import org.ow2.choreos.xsa.xsb.platforms.apis.generic.exceptions.SynchronizationException;

/**
 * Waits on several synchronizers until each was notified.
 */
public class JoinSynchronizer extends Synchronizer {

	protected Synchronizer[] synchronizers;

	public JoinSynchronizer(String name, Synchronizer[] synchronizers) {
		super(name);
		this.synchronizers = synchronizers;
	}

	@Override
	protected void waitFor(String waiter, long timeout) throws SynchronizationException {
		long end = System.currentTimeMillis() + timeout;
		for (Synchronizer synchronizer : this.synchronizers) {
			// Each wait gets the time left until the shared deadline, floored at zero, so once
			// time is up a synchronizer not yet notified fails at once. A negative timeout waits
			// without limit. With 1000 ms and a first wait of 700 ms, the second gets 300.
			synchronizer.waitFor(waiter, timeout < 0 ? -1 : Math.max(0, end - System.currentTimeMillis()));
		}
	}
}
