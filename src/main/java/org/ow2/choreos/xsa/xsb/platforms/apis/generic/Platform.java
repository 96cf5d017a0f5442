/*
 * Runs batches of middleware primitives on worker threads, and deploys or undeploys service units
 * onto the interpreter and the connection managers. execute files each primitive under every one
 * of its ids in pendingPrimitives, queues the batch on an ExecutionThread and wakes it; the thread
 * passes each batch to runBatch, which drops a primitive from pendingPrimitives once it is done.
 * The executionThreads map is also the single monitor: queueing, the threads' waiting and every
 * change to pendingPrimitives hold its lock. The two connection managers and the interpreter start
 * null, so their setters must run before deploySystem or undeploySystem.
 */
package org.ow2.choreos.xsa.xsb.platforms.apis.generic;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.ow2.choreos.xsa.xsb.platforms.apis.generic.connections.AsynchronousConnection;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.connections.AsynchronousConnectionManager;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.connections.SynchronousConnectionManager;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.data.ChoreosException;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.esb.ChoreosRemoteSystem;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.esb.ChoreosServiceUnit;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.esb.RemoteSystemManager;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.exceptions.UnknownIdException;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.primitives.EndHandlePrimitive;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.primitives.MiddlewarePrimitive;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.primitives.SetHandlePrimitive;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.synchronization.Status;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.synchronization.Synchronizer;
import org.ow2.choreos.xsa.xsb.specifications.parsers.dl.TSystemID;
import org.ow2.choreos.xsa.xsb.specifications.parsers.dl.utils.CachedDefinition;
import org.ow2.choreos.xsa.xsb.specifications.parsers.gaMessage.ObjectFactory;
import org.ow2.choreos.xsa.xsb.specifications.parsers.gaMessage.TEndGet;
import org.ow2.choreos.xsa.xsb.specifications.parsers.gaMessage.TEndGetAsync;
import org.ow2.choreos.xsa.xsb.specifications.parsers.gaMessage.TGetAsync;
import org.ow2.choreos.xsa.xsb.specifications.parsers.gaMessage.TScope;
import org.ow2.choreos.xsa.xsb.specifications.parsers.gaMessage.TSetupGet;
import org.ow2.choreos.xsa.xsb.specifications.parsers.scopeMapping.TEntry;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Deploys the service units of the bus and runs middleware primitives on threads: a thread of
 * their own, or the thread of a handle, which keeps running the primitives given for that handle
 * until it ends.
 */
public class Platform {

	private static final Logger LOGGER = LoggerFactory.getLogger(Platform.class);

	/**
	 * Released by the host when the platform stops.
	 */
	protected Synchronizer endPlatform;

	/**
	 * Holds only the threads scheduled with CREATE, by handle; a thread removes its own entry when
	 * it finishes. The map is also the lock and the wait/notify monitor for every ExecutionThread.
	 */
	protected Map<String, Thread> executionThreads = new HashMap<>();

	/**
	 * Per id, the primitives still queued or running that carry it. Each change puts a new array
	 * instead of editing the old one, so an array read through the getter never changes
	 * afterwards.
	 */
	protected Map<String, MiddlewarePrimitive[]> pendingPrimitives = Collections
			.synchronizedMap(new HashMap<String, MiddlewarePrimitive[]>());

	/**
	 * Handle to definition, put by a SetHandlePrimitive and removed by an EndHandlePrimitive just
	 * before that primitive executes.
	 */
	@SuppressWarnings("rawtypes")
	protected Map<String, CachedDefinition> handledSystems = Collections
			.synchronizedMap(new HashMap<String, CachedDefinition>());

	@SuppressWarnings("rawtypes")
	protected RemoteSystemManager remoteSystemManager = new RemoteSystemManager();

	protected SynchronousConnectionManager synchronousConnectionManager;

	protected AsynchronousConnectionManager asynchronousConnectionManager;

	protected GAPrimitiveInterpreter interpreter;

	public Platform(Synchronizer endPlatform) {
		this.endPlatform = endPlatform;
	}

	/**
	 * Wraps the primitive in a batch of one.
	 */
	public Thread execute(MiddlewarePrimitive primitive, PrimitiveFactory factory, ThreadScheduling scheduling,
			String handle) throws ChoreosException {
		return execute(new MiddlewarePrimitive[] { primitive }, factory, scheduling, handle);
	}

	/**
	 * Runs the primitives in order on the thread that the scheduling names, and gives that thread.
	 * They are pending under each of their ids until they ended.
	 * 
	 * @throws UnknownIdException
	 *             for NEXT or END when the handle has no running thread.
	 */
	public Thread execute(MiddlewarePrimitive[] primitives, PrimitiveFactory factory, ThreadScheduling scheduling,
			String handle) throws ChoreosException {
		// Lookup, queueing and notifyAll happen under the lock the threads wait on, so a thread
		// cannot check its queue halfway through.
		synchronized (this.executionThreads) {
			ExecutionThread thread;
			// A SINGLE thread is never stored, so no later NEXT or END can reach it; CREATE puts
			// the new thread over any earlier one for the handle, which keeps running without its
			// map entry.
			if (scheduling == ThreadScheduling.SINGLE || scheduling == ThreadScheduling.CREATE) {
				thread = new ExecutionThread(handle);
				if (scheduling == ThreadScheduling.CREATE) {
					this.executionThreads.put(handle, thread);
				}
			} else {
				thread = (ExecutionThread) this.executionThreads.get(handle);
				// A thread marked ending takes no more batches, so NEXT or END after an END on the
				// same handle fails here.
				if (thread == null || thread.ending) {
					throw new UnknownIdException("No running thread for handle " + handle);
				}
			}
			// Appends to the array of each id: an id holding [a] with b added becomes [a, b].
			for (MiddlewarePrimitive primitive : primitives) {
				for (String id : primitive.getIds()) {
					MiddlewarePrimitive[] pending = this.pendingPrimitives.get(id);
					List<MiddlewarePrimitive> list = new ArrayList<>(pending == null
							? Collections.<MiddlewarePrimitive> emptyList() : Arrays.asList(pending));
					list.add(primitive);
					this.pendingPrimitives.put(id, list.toArray(new MiddlewarePrimitive[list.size()]));
				}
			}
			thread.batches.add(primitives);
			// Set on every call: SINGLE and END make the thread stop once its queue is empty,
			// while CREATE and NEXT leave it false.
			thread.ending = scheduling == ThreadScheduling.SINGLE || scheduling == ThreadScheduling.END;
			// Every ExecutionThread waits on this one monitor, so all wake; each rechecks its own
			// queue and waits again if it is empty.
			this.executionThreads.notifyAll();
			// Only a new thread is started; one already running takes the batch from its queue.
			if (thread.getState() == Thread.State.NEW) {
				thread.start();
			}
			return thread;
		}
	}

	/**
	 * Removes this exact object, by identity, from the array of each of its ids and drops an id
	 * whose array becomes empty: [a, b] without a gives [b], [a] without a removes the key. An id
	 * with no entry is left absent.
	 */
	protected void removePending(MiddlewarePrimitive primitive) {
		synchronized (this.executionThreads) {
			for (String id : primitive.getIds()) {
				MiddlewarePrimitive[] pending = this.pendingPrimitives.get(id);
				List<MiddlewarePrimitive> list = new ArrayList<>();
				for (MiddlewarePrimitive other : pending == null ? new MiddlewarePrimitive[0] : pending) {
					if (other != primitive) {
						list.add(other);
					}
				}
				if (list.isEmpty()) {
					this.pendingPrimitives.remove(id);
				} else {
					this.pendingPrimitives.put(id, list.toArray(new MiddlewarePrimitive[list.size()]));
				}
			}
		}
	}

	/**
	 * Runs the primitives of a batch until one fails or is aborted, which ends the batch.
	 */
	protected boolean runBatch(MiddlewarePrimitive[] batch) {
		// Returns true only when every primitive ended neither aborted nor failed.
		for (int i = 0; i < batch.length; i++) {
			MiddlewarePrimitive primitive = batch[i];
			Status status;
			try {
				// The handle map changes before execute, so it keeps the change even if the
				// primitive then fails.
				if (primitive instanceof SetHandlePrimitive) {
					SetHandlePrimitive setHandle = (SetHandlePrimitive) primitive;
					this.handledSystems.put(setHandle.getHandle(), setHandle.getDefinition());
				} else if (primitive instanceof EndHandlePrimitive) {
					this.handledSystems.remove(((EndHandlePrimitive) primitive).getHandle());
				}
				status = primitive.execute();
				// execute may return before the primitive is over; unless it already aborted or
				// failed, wait for its end and read its final status.
				if (status != Status.ABORTED && status != Status.FAILED) {
					primitive.getEndPrimitive().waitOn();
					status = primitive.getStatus();
				}
			} catch (ChoreosException e) {
				// A ChoreosException counts as a failure of this primitive.
				LOGGER.error("Primitive " + primitive.getExchangeId() + " failed", e);
				status = Status.FAILED;
			}
			if (status == Status.ABORTED || status == Status.FAILED) {
				// The failed primitive and all after it leave the pending map, as none of them
				// will run: with three primitives and the second failing, the second and third go
				// here, the first went after it ended.
				for (int j = i; j < batch.length; j++) {
					removePending(batch[j]);
				}
				// False makes the thread stop, and its remaining batches are dropped.
				return false;
			}
			// Removed only once finished, so the pending map lists a primitive for as long as it
			// runs.
			removePending(primitive);
		}
		return true;
	}

	/**
	 * Deploys a unit: registers its remote systems and its system, creates the system's
	 * connections and sets up a handle for each asynchronous scope of its mapping.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public void deploySystem(ChoreosServiceUnit unit) throws ChoreosException {
		ChoreosSystem system = unit.getSystem();
		// Remote systems are registered before the system itself goes to the interpreter and gets
		// its synchronous connection.
		for (Object remote : unit.getComsumed()) {
			this.remoteSystemManager.registerRemoteSystem((ChoreosRemoteSystem) remote, unit);
		}
		this.interpreter.registerSystem(system);
		this.synchronousConnectionManager.addConnection(system.getDefinition());
		ObjectFactory factory = SystemFactory.gaMessageFactory.factory;
		TSystemID systemId = system.getDefinition().getSystemId();
		for (TEntry entry : system.getMapping().getEntries().getEntry()) {
			// An entry with no handle gets no asynchronous setup.
			if (entry.getHandle() == null) {
				continue;
			}
			// One asynchronous connection per system id, made at the first entry with a handle and
			// reused by the others.
			AsynchronousConnection connection = this.asynchronousConnectionManager.getAsynchronousConnection(systemId);
			if (connection == null) {
				connection = this.asynchronousConnectionManager.addConnection(system.getDefinition());
			}
			// The callback is added before setupGet and getAsync are sent, as
			// AsynchronousConnection.receive rejects a handle it does not know.
			connection.addHandle(entry.getHandle(), this.interpreter.getCallback(entry.getNotifyCallback().getId()));
			// Main scope from the system, sub and subsub scopes from the entry key; both messages
			// below share this scope.
			TScope scope = new TScope();
			scope.setMainscope(system.getGaMainscope());
			scope.setSubscope(entry.getKey().getSubscope());
			scope.setSubsubscope(entry.getKey().getSubsubscope());
			TSetupGet setupGet = factory.createTSetupGet();
			setupGet.setCoupling(system.getCoupling());
			setupGet.setScope(scope);
			setupGet.setHandle(entry.getHandle());
			// Waits for the setupGet response, so getAsync only starts after the handle is set up;
			// getAsync itself is not waited on.
			this.interpreter.interpret(setupGet, unit.getName()).getResponseSync().waitOn(unit.getName());
			TGetAsync getAsync = factory.createTGetAsync();
			getAsync.setCoupling(system.getCoupling());
			getAsync.setScope(scope);
			getAsync.setHandle(entry.getHandle());
			getAsync.setPolicy(entry.getPolicy());
			this.interpreter.interpret(getAsync, unit.getName());
		}
	}

	/**
	 * Undeploys a unit: ends the handles that its deployment set up, removes the system's
	 * connections and forgets the system and its remote systems.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public void undeploySystem(ChoreosServiceUnit unit) throws ChoreosException {
		ChoreosSystem system = unit.getSystem();
		ObjectFactory factory = SystemFactory.gaMessageFactory.factory;
		// Each handle is torn down in turn: endGetAsync, then endGet, each waited on before the
		// next is sent, so the asynchronous get stops before its handle ends.
		for (TEntry entry : system.getMapping().getEntries().getEntry()) {
			if (entry.getHandle() == null) {
				continue;
			}
			TEndGetAsync endGetAsync = factory.createTEndGetAsync();
			endGetAsync.setHandle(entry.getHandle());
			this.interpreter.interpret(endGetAsync, unit.getName()).getEndInterpret().waitOn();
			TEndGet endGet = factory.createTEndGet();
			endGet.setHandle(entry.getHandle());
			this.interpreter.interpret(endGet, unit.getName()).getEndInterpret().waitOn();
		}
		TSystemID systemId = system.getDefinition().getSystemId();
		// Steps run in the reverse order of deploySystem: connections, then the system, then the
		// remote systems.
		this.asynchronousConnectionManager.removeConnection(systemId);
		this.synchronousConnectionManager.removeConnection(systemId);
		this.interpreter.unregisterSystem(system);
		for (Object remote : unit.getComsumed()) {
			this.remoteSystemManager.unregisterRemoteSystem((ChoreosRemoteSystem) remote, unit);
		}
	}

	/**
	 * Gives the synchronized map itself, not a copy; single calls lock it, but iterating it needs
	 * a lock on the map.
	 */
	public Map<String, MiddlewarePrimitive[]> getPendingPrimitives() {
		return this.pendingPrimitives;
	}

	@SuppressWarnings("rawtypes")
	public Map<String, CachedDefinition> getHandledSystems() {
		return this.handledSystems;
	}

	@SuppressWarnings("rawtypes")
	public RemoteSystemManager getRemoteSystemManager() {
		return this.remoteSystemManager;
	}

	public void setSynchronousConnectionManager(SynchronousConnectionManager synchronousConnectionManager) {
		this.synchronousConnectionManager = synchronousConnectionManager;
	}

	public void setAsynchronousConnectionManager(AsynchronousConnectionManager asynchronousConnectionManager) {
		this.asynchronousConnectionManager = asynchronousConnectionManager;
	}

	/**
	 * Must be set before deploySystem or undeploySystem, which call it without a null check.
	 */
	public void setInterpreter(GAPrimitiveInterpreter interpreter) {
		this.interpreter = interpreter;
	}

	/**
	 * The thread of a handle, or of a single batch: runs the batches given to it in order and
	 * ends once its last batch ran, or one failed.
	 */
	protected class ExecutionThread extends Thread {

		/**
		 * Key under which the thread may sit in executionThreads, and the suffix of its thread
		 * name.
		 */
		protected String handle;

		/**
		 * Queue of batches, read and changed only while holding the executionThreads lock.
		 */
		protected LinkedList<MiddlewarePrimitive[]> batches = new LinkedList<>();

		/**
		 * Read and written only under the executionThreads lock.
		 */
		protected boolean ending;

		public ExecutionThread(String handle) {
			super("platform-" + handle);
			this.handle = handle;
		}

		@Override
		public void run() {
			boolean running = true;
			while (running) {
				MiddlewarePrimitive[] batch;
				synchronized (executionThreads) {
					// A loop, not one wait, because notifyAll wakes every thread and another
					// thread's batch does not end this wait.
					while (this.batches.isEmpty() && !this.ending) {
						try {
							executionThreads.wait();
						} catch (InterruptedException e) {
							// An interrupt is taken as END: the thread stops once its queue is
							// empty.
							this.ending = true;
						}
					}
					// Null only when the queue is empty and the thread is ending.
					batch = this.batches.poll();
				}
				// Stops on that null or on a failed batch.
				running = batch != null && Platform.this.runBatch(batch);
			}
			// Marks the thread ending so NEXT and END fail; removes the map entry only if it still
			// points to this thread, so a newer CREATE thread for the handle keeps its entry; and
			// takes the primitives of batches never run out of the pending map.
			synchronized (executionThreads) {
				this.ending = true;
				if (executionThreads.get(this.handle) == this) {
					executionThreads.remove(this.handle);
				}
				for (MiddlewarePrimitive[] batch : this.batches) {
					for (MiddlewarePrimitive primitive : batch) {
						removePending(primitive);
					}
				}
				this.batches.clear();
			}
		}
	}
}
