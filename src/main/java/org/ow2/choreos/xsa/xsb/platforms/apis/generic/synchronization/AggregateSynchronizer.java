package org.ow2.choreos.xsa.xsb.platforms.apis.generic.synchronization;

import org.ow2.choreos.xsa.xsb.gaPrimitives.Aggregatable;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.exceptions.SynchronizationException;

/**
 * Waits on several valued synchronizers and gives the value of the first, into which the values
 * of the others were aggregated.
 */
public class AggregateSynchronizer<T> extends ValuedSynchronizer<T> {

	protected ValuedSynchronizer<T>[] synchronizers;

	public AggregateSynchronizer(String name, ValuedSynchronizer<T>[] synchronizers) {
		super(name);
		this.synchronizers = synchronizers;
	}

	@Override
	protected T collect(String waiter, long timeout) throws SynchronizationException {
		long end = System.currentTimeMillis() + timeout;
		T result = null;
		for (ValuedSynchronizer<T> synchronizer : this.synchronizers) {
			T value = synchronizer.collect(waiter, timeout < 0 ? -1 : Math.max(0, end - System.currentTimeMillis()));
			if (result == null) {
				result = value;
			} else if (result instanceof Aggregatable) {
				((Aggregatable) result).aggregate((Aggregatable) value);
			}
		}
		return result;
	}
}
