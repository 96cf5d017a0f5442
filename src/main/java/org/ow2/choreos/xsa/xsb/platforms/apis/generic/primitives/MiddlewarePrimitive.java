package org.ow2.choreos.xsa.xsb.platforms.apis.generic.primitives;

import org.ow2.choreos.xsa.xsb.platforms.apis.generic.data.ChoreosException;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.data.PrimitiveException;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.synchronization.Status;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.synchronization.Synchronizer;

/**
 * A unit of middleware work run by the platform in three phases: an optional setUp, process and
 * an optional afterProcess. Its end synchronizer is released once it ended: at once with autoEnd,
 * else when it is stopped.
 */
public abstract class MiddlewarePrimitive {

	protected Synchronizer endPrimitive;

	protected boolean autoEnd;

	protected boolean setupPhase;

	protected boolean afterProcessPhase;

	protected Status status;

	protected String exchangeId;

	protected int idPlatform;

	protected boolean processing;

	public MiddlewarePrimitive(Synchronizer endPrimitive) {
		this.endPrimitive = endPrimitive;
	}

	/**
	 * Prepares the primitive for one execution.
	 */
	public synchronized void init(String exchangeId, int idPlatform) {
		this.exchangeId = exchangeId;
		this.idPlatform = idPlatform;
		this.status = Status.IN_PROGRESS;
		this.processing = false;
	}

	/**
	 * Runs the phases and gives the status reached: DONE, PENDING (not yet ended) or ABORTED.
	 * 
	 * @throws ChoreosException
	 *             when a phase failed; the primitive is then FAILED and ended.
	 */
	public Status execute() throws ChoreosException {
		synchronized (this) {
			if (this.status == Status.ABORTED) {
				this.endPrimitive.release();
				return Status.ABORTED;
			}
			this.processing = true;
		}
		try {
			if (this.setupPhase) {
				setUp();
			}
		} catch (ChoreosException | RuntimeException e) {
			throw fail(e);
		}
		Exception error = null;
		try {
			process();
		} catch (ChoreosException | RuntimeException e) {
			error = e;
		}
		try {
			if (this.afterProcessPhase) {
				afterProcess();
			}
		} catch (ChoreosException | RuntimeException e) {
			error = error == null ? e : error;
		}
		if (error != null) {
			throw fail(error);
		}
		synchronized (this) {
			this.processing = false;
			if (this.status != Status.ABORTED) {
				this.status = this.autoEnd ? Status.DONE : Status.PENDING;
			}
			if (this.status != Status.PENDING) {
				this.endPrimitive.release();
			}
			return this.status;
		}
	}

	private synchronized ChoreosException fail(Exception e) {
		this.processing = false;
		this.status = Status.FAILED;
		this.endPrimitive.release();
		return e instanceof ChoreosException ? (ChoreosException) e : new PrimitiveException(e.getMessage(), e);
	}

	public void setUp() throws ChoreosException {
	}

	public abstract void process() throws ChoreosException;

	public void afterProcess() throws ChoreosException {
	}

	/**
	 * Interrupts a running process phase.
	 */
	public void stopProcess() throws ChoreosException {
	}

	/**
	 * Aborts the primitive: a running process phase is interrupted, a pending primitive ends.
	 */
	public void stopPrimitive() throws ChoreosException {
		boolean interrupt;
		synchronized (this) {
			if (this.status == Status.DONE || this.status == Status.FAILED) {
				return;
			}
			this.status = Status.ABORTED;
			interrupt = this.processing;
			if (!interrupt) {
				this.endPrimitive.release();
			}
		}
		if (interrupt) {
			stopProcess();
		}
	}

	/**
	 * Ends a pending primitive normally.
	 */
	public synchronized void stopPending() throws ChoreosException {
		if (this.status == Status.PENDING) {
			this.status = Status.DONE;
			this.endPrimitive.release();
		}
	}

	public String[] getIds() {
		return new String[] { this.exchangeId };
	}

	public Synchronizer getEndPrimitive() {
		return this.endPrimitive;
	}

	public synchronized Status getStatus() {
		return this.status;
	}

	public synchronized void setStatus(Status status) {
		this.status = status;
	}

	public String getExchangeId() {
		return this.exchangeId;
	}

	public int getIdPlatform() {
		return this.idPlatform;
	}

	public void setSetupPhase(boolean setupPhase) {
		this.setupPhase = setupPhase;
	}

	public void setAfterProcessPhase(boolean afterProcessPhase) {
		this.afterProcessPhase = afterProcessPhase;
	}

	public void setAutoEnd(boolean autoEnd) {
		this.autoEnd = autoEnd;
	}
}
