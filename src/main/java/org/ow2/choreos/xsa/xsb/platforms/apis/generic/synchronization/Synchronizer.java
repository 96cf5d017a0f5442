package org.ow2.choreos.xsa.xsb.platforms.apis.generic.synchronization;

import org.ow2.choreos.xsa.xsb.platforms.apis.generic.exceptions.SynchronizationException;

/**
 * Lets threads wait until another one notifies them. A notification given before the wait is
 * kept, and every later wait returns at once.
 */
public class Synchronizer {

	protected String name;

	protected boolean notified;

	protected boolean taken;

	public Synchronizer(String name) {
		this.name = name;
	}

	/**
	 * Notifies the waiters; with wait, returns only once a waiter took the notification.
	 */
	public synchronized void notifyOn(boolean wait) {
		this.notified = true;
		this.notifyAll();
		while (wait && !this.taken) {
			try {
				this.wait();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return;
			}
		}
	}

	/**
	 * Notifies the waiters without waiting for them.
	 */
	public void release() {
		notifyOn(false);
	}

	public void waitOn() throws SynchronizationException {
		waitFor(this.name, -1);
	}

	/**
	 * Waits for the notification, at most timeout milliseconds unless timeout is negative.
	 */
	protected synchronized void waitFor(String waiter, long timeout) throws SynchronizationException {
		long end = System.currentTimeMillis() + timeout;
		while (!this.notified) {
			long left = timeout < 0 ? 0 : end - System.currentTimeMillis();
			if (timeout >= 0 && left <= 0) {
				throw new SynchronizationException(waiter + " was not notified on " + this.name + " in time");
			}
			try {
				this.wait(left);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				throw new SynchronizationException(waiter + " was interrupted on " + this.name, e);
			}
		}
		this.taken = true;
		this.notifyAll();
	}

	public String getName() {
		return this.name;
	}
}
