/*
 * Adds a value to Synchronizer: notifyOn stores the value and then notifies, and collect waits for
 * the notification and returns the stored value.
 */
package org.ow2.choreos.xsa.xsb.platforms.apis.generic.synchronization;

import org.ow2.choreos.xsa.xsb.platforms.apis.generic.exceptions.SynchronizationException;

/**
 * A synchronizer whose notification carries a value.
 */
public class ValuedSynchronizer<T> extends Synchronizer {

	protected T value;

	public ValuedSynchronizer(String name) {
		super(name);
	}

	public void notifyOn(T value, boolean wait) {
		synchronized (this) {
			// Stored under the lock before notifying, so a waiter woken by that notification reads
			// this value.
			this.value = value;
		}
		notifyOn(wait);
	}

	public T waitOn(String waiter) throws SynchronizationException {
		return waitOn(waiter, -1);
	}

	/**
	 * Throws a SynchronizationException when no value came within timeout milliseconds.
	 */
	public T waitOn(String waiter, int timeout) throws SynchronizationException {
		return collect(waiter, timeout);
	}

	/**
	 * A later notifyOn replaces the value, and since the notified flag stays set, later waits
	 * return at once with the newest value. AggregateSynchronizer overrides this method to combine
	 * several values.
	 */
	protected synchronized T collect(String waiter, long timeout) throws SynchronizationException {
		waitFor(waiter, timeout);
		return this.value;
	}
}
