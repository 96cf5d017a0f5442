package org.ow2.choreos.xsa.xsb.platforms.apis.generic;

import org.ow2.choreos.xsa.xsb.platforms.apis.generic.synchronization.AggregateSynchronizer;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.synchronization.JoinSynchronizer;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.synchronization.Synchronizer;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.synchronization.ValuedSynchronizer;
import org.ow2.choreos.xsa.xsb.specifications.parsers.gaMessage.TGAPrimitive;

/**
 * What the interpretation of a GA primitive gives: the synchronizer of its response, the one
 * released when the primitives that carry it out ended, and the thread that runs them.
 */
public class GAFuture<T extends TGAPrimitive> {

	protected ValuedSynchronizer<T> responseSync;

	protected Synchronizer endInterpret;

	protected Thread execution;

	public GAFuture(ValuedSynchronizer<T> responseSync, Synchronizer endInterpret, Thread execution) {
		this.responseSync = responseSync;
		this.endInterpret = endInterpret;
		this.execution = execution;
	}

	/**
	 * Joins the responses (aggregated into the first) and the ends of several primitives.
	 */
	public GAFuture(ValuedSynchronizer<T>[] responseSyncs, Synchronizer[] endInterprets, Thread execution) {
		this(new AggregateSynchronizer<T>("responses", responseSyncs), new JoinSynchronizer("ends", endInterprets),
				execution);
	}

	public ValuedSynchronizer<T> getResponseSync() {
		return this.responseSync;
	}

	public Synchronizer getEndInterpret() {
		return this.endInterpret;
	}

	public Thread getExecution() {
		return this.execution;
	}
}
