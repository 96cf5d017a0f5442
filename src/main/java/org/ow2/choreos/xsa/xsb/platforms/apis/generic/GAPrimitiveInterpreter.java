/*
 * Connects GA primitives with the platform in two directions. interpret asks the host's primitive
 * factory for a middleware primitive and chooses how the platform schedules it relative to its
 * handle's thread. It returns a GAFuture holding the end synchronizer, and a response synchronizer
 * only for a setupGet. registerSystem keeps each deployed system by id and, for each callback of
 * its scope mapping, a Callback whose GA messages are built at registration. getCallback returns
 * those callbacks by id, and unregisterSystem drops the system and its callbacks again. The maps
 * are read and changed under the instance lock.
 */
package org.ow2.choreos.xsa.xsb.platforms.apis.generic;

import java.util.HashMap;
import java.util.Map;

import org.ow2.choreos.xsa.xsb.gaPrimitives.GAMessageFactory;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.data.ChoreosException;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.esb.ESBCommunicationManager;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.exceptions.UnknownIdException;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.primitives.HandlePrimitive;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.primitives.MiddlewarePrimitive;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.primitives.SetHandlePrimitive;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.synchronization.ValuedSynchronizer;
import org.ow2.choreos.xsa.xsb.specifications.parsers.dl.TPolicy;
import org.ow2.choreos.xsa.xsb.specifications.parsers.ga.TCoupling;
import org.ow2.choreos.xsa.xsb.specifications.parsers.ga.TMainscope;
import org.ow2.choreos.xsa.xsb.specifications.parsers.ga.utils.ScopeIdentity;
import org.ow2.choreos.xsa.xsb.specifications.parsers.gaMessage.ObjectFactory;
import org.ow2.choreos.xsa.xsb.specifications.parsers.gaMessage.TEndGet;
import org.ow2.choreos.xsa.xsb.specifications.parsers.gaMessage.TEndGetAsync;
import org.ow2.choreos.xsa.xsb.specifications.parsers.gaMessage.TGAPrimitive;
import org.ow2.choreos.xsa.xsb.specifications.parsers.gaMessage.TGetAsync;
import org.ow2.choreos.xsa.xsb.specifications.parsers.gaMessage.TGetSync;
import org.ow2.choreos.xsa.xsb.specifications.parsers.gaMessage.TLease;
import org.ow2.choreos.xsa.xsb.specifications.parsers.gaMessage.TPost;
import org.ow2.choreos.xsa.xsb.specifications.parsers.gaMessage.TScope;
import org.ow2.choreos.xsa.xsb.specifications.parsers.gaMessage.TSetupGet;
import org.ow2.choreos.xsa.xsb.specifications.parsers.gaMessage.TTimeout;
import org.ow2.choreos.xsa.xsb.specifications.parsers.scopeMapping.TCallback;
import org.ow2.choreos.xsa.xsb.specifications.parsers.scopeMapping.TGetResponseNotification;
import org.ow2.choreos.xsa.xsb.specifications.parsers.scopeMapping.TOneWayNotification;
import org.ow2.choreos.xsa.xsb.specifications.parsers.scopeMapping.TTargetScope;
import org.ow2.choreos.xsa.xsb.specifications.parsers.scopeMapping.TTwoWayNotification;

/**
 * Carries GA primitives out through the platform, and turns the callbacks of the deployed systems'
 * scope mappings into the GA messages that they send.
 */
public class GAPrimitiveInterpreter {

	/**
	 * Keyed by callback id; if two systems register the same callback id, the later system's
	 * Callback replaces the earlier one, and unregistering either system removes it.
	 */
	protected HashMap<String, Callback> callbacks = new HashMap<>();

	/**
	 * Keyed by system id; registering a system whose id is already present replaces the former
	 * entry.
	 */
	@SuppressWarnings("rawtypes")
	protected Map<String, ChoreosSystem> definitions = new HashMap<>();

	protected Platform platform;

	protected PrimitiveFactory primitiveFactory;

	@SuppressWarnings("rawtypes")
	protected ESBCommunicationManager esbCommunicationManager;

	@SuppressWarnings("rawtypes")
	public GAPrimitiveInterpreter(Platform platform, PrimitiveFactory primitiveFactory,
			ESBCommunicationManager esbCommunicationManager) {
		this.platform = platform;
		this.primitiveFactory = primitiveFactory;
		this.esbCommunicationManager = esbCommunicationManager;
	}

	/**
	 * Runs the primitive that carries out a GA primitive: a setupGet opens its handle's thread, an
	 * endGet closes it, a post runs alone, the others run on their handle's thread.
	 */
	public GAFuture<TGAPrimitive> interpret(TGAPrimitive primitive, String exchangeId) throws ChoreosException {
		MiddlewarePrimitive middleware = this.primitiveFactory.createPrimitive(primitive, exchangeId);
		// NEXT stays for getAsync, getSync and endGetAsync, which run on the thread of their
		// handle.
		ThreadScheduling scheduling = ThreadScheduling.NEXT;
		String handle = null;
		ValuedSynchronizer<TGAPrimitive> response = null;
		// A setupGet must target the GA mainscope of a registered system. That system's definition
		// goes to the handle primitive, and a response synchronizer named after the handle, for
		// example "setupGet h1", is returned in the future.
		if (primitive instanceof TSetupGet) {
			TSetupGet setupGet = (TSetupGet) primitive;
			handle = setupGet.getHandle();
			scheduling = ThreadScheduling.CREATE;
			@SuppressWarnings("rawtypes")
			ChoreosSystem system = getSystem(setupGet.getScope().getMainscope());
			if (system == null) {
				throw new UnknownIdException("No system for the scope of handle " + handle);
			}
			// The cast holds when the factory returns a SetHandlePrimitive for a setupGet, as the
			// example factory does.
			SetHandlePrimitive setHandle = (SetHandlePrimitive) middleware;
			setHandle.setDefinition(system.getDefinition());
			response = new ValuedSynchronizer<TGAPrimitive>("setupGet " + handle);
			setHandle.setResponseSetHandle(response);
		} else if (primitive instanceof TGetAsync) {
			handle = ((TGetAsync) primitive).getHandle();
		} else if (primitive instanceof TGetSync) {
			handle = ((TGetSync) primitive).getHandle();
		} else if (primitive instanceof TEndGetAsync) {
			handle = ((TEndGetAsync) primitive).getHandle();
		} else if (primitive instanceof TEndGet) {
			handle = ((TEndGet) primitive).getHandle();
			scheduling = ThreadScheduling.END;
		} else {
			// Posts and any other kind carry no handle and run on their own, with the handle left
			// null.
			scheduling = ThreadScheduling.SINGLE;
		}
		// Set even when the handle is null, for example on a post that the example factory also
		// builds as a HandlePrimitive.
		if (middleware instanceof HandlePrimitive) {
			((HandlePrimitive) middleware).setHandle(handle);
		}
		Thread thread = this.platform.execute(middleware, this.primitiveFactory, scheduling, handle);
		// The response is null for every kind except setupGet, so only a setupGet's future offers
		// a response to wait on.
		return new GAFuture<TGAPrimitive>(response, middleware.getEndPrimitive(), thread);
	}

	/**
	 * Keeps the system and builds the callbacks of its mapping.
	 */
	@SuppressWarnings("rawtypes")
	public synchronized void registerSystem(ChoreosSystem system) {
		// The system is found here by id, and by GA mainscope in getSystem.
		this.definitions.put(system.getDefinition().getSystemId().getId(), system);
		for (TCallback callback : system.getMapping().getCallbacks().getCallback()) {
			// The GA messages are built now, at registration, and not when the callback fires.
			this.callbacks.put(callback.getId(), buildCallback(system, callback, this.esbCommunicationManager));
		}
	}

	@SuppressWarnings("rawtypes")
	public synchronized void unregisterSystem(ChoreosSystem system) {
		// Removes entries by the same keys that registerSystem used, read again from the system's
		// definition and mapping.
		this.definitions.remove(system.getDefinition().getSystemId().getId());
		for (TCallback callback : system.getMapping().getCallbacks().getCallback()) {
			this.callbacks.remove(callback.getId());
		}
	}

	public synchronized Callback getCallback(String callbackId) {
		return this.callbacks.get(callbackId);
	}

	@SuppressWarnings("rawtypes")
	private synchronized ChoreosSystem getSystem(TMainscope mainscope) {
		for (ChoreosSystem system : this.definitions.values()) {
			if (ScopeIdentity.same(system.getGaMainscope(), mainscope)) {
				return system;
			}
		}
		return null;
	}

	/**
	 * One message per notification, in the order of the definition: a post for a one-way
	 * notification; setupGet, getSync and endGet for a get-response; post, setupGet (sharing the
	 * correlation), getSync with policy REMOVE and endGet for a two-way; then a post to the
	 * return-to target.
	 */
	@SuppressWarnings("rawtypes")
	private Callback buildCallback(ChoreosSystem system, TCallback definition, ESBCommunicationManager esbManager) {
		GAMessageFactory factory = SystemFactory.gaMessageFactory;
		// The system's coupling is copied into every post, setupGet and getSync built below.
		TCoupling coupling = system.getCoupling();
		Callback callback = new Callback(system.getGaMainscope(), system.getDefinition().getSystemId(),
				system.getEndpoint(), esbManager, this.platform.getRemoteSystemManager());
		// Messages follow a fixed order: one-way, get-response, two-way, then return-to. A mapping
		// with one one-way, one get-response and a return-to yields three messages: [post],
		// [setupGet, getSync, endGet], [post].
		for (TOneWayNotification notification : definition.getOneWayNotification()) {
			callback.messages.add(factory.buildJAXBGAMessage(post(coupling, notification.getTarget(),
					notification.getLease(), null)));
		}
		for (TGetResponseNotification notification : definition.getGetResponseNotification()) {
			String handle = notification.getHandle();
			// The getSync takes the notification's policy and wait flag; this setupGet has no
			// correlation.
			callback.messages.add(factory.buildJAXBGAMessage(setupGet(coupling, notification.getTarget(), null, handle),
					getSync(coupling, handle, notification.getPolicy(), notification.isWait()), endGet(handle)));
		}
		for (TTwoWayNotification notification : definition.getTwoWayNotification()) {
			String handle = notification.getHandle();
			String correlation = notification.getCorrelation();
			// Post and setupGet share the target and the correlation, and the getSync always uses
			// policy REMOVE whatever the notification says.
			callback.messages.add(factory.buildJAXBGAMessage(
					post(coupling, notification.getTarget(), notification.getLease(), correlation),
					setupGet(coupling, notification.getTarget(), correlation, handle),
					getSync(coupling, handle, TPolicy.REMOVE, notification.isWait()), endGet(handle)));
		}
		// Return-to is optional; when present, its post is the last message.
		if (definition.getReturnTo() != null) {
			callback.messages.add(factory.buildJAXBGAMessage(post(coupling, definition.getReturnTo().getTarget(),
					definition.getReturnTo().getLease(), null)));
		}
		return callback;
	}

	/**
	 * Copies the three scope levels from the mapping target into a new GA scope; the level objects
	 * themselves are shared, not copied.
	 */
	private static TScope scope(TTargetScope target) {
		TScope scope = new TScope();
		scope.setMainscope(target.getMainscope());
		scope.setSubscope(target.getSubscope());
		scope.setSubsubscope(target.getSubsubscope());
		return scope;
	}

	private static TPost post(TCoupling coupling, TTargetScope target, int lease, String correlation) {
		TPost post = SystemFactory.gaMessageFactory.factory.createTPost();
		post.setCoupling(coupling);
		post.setScope(scope(target));
		TLease tLease = new TLease();
		// A negative lease means forever and no duration is set; otherwise the value becomes the
		// duration, so 30 gives duration 30 and -1 gives a forever lease.
		if (lease < 0) {
			tLease.setForever(true);
		} else {
			tLease.setDuration((long) lease);
		}
		post.setLease(tLease);
		// Null for one-way and return-to posts, which pass no correlation.
		post.setCorrelation(correlation);
		return post;
	}

	private static TSetupGet setupGet(TCoupling coupling, TTargetScope target, String correlation, String handle) {
		TSetupGet setupGet = SystemFactory.gaMessageFactory.factory.createTSetupGet();
		setupGet.setCoupling(coupling);
		setupGet.setScope(scope(target));
		setupGet.setCorrelation(correlation);
		setupGet.setHandle(handle);
		return setupGet;
	}

	private static TGetSync getSync(TCoupling coupling, String handle, TPolicy policy, boolean wait) {
		TGetSync getSync = SystemFactory.gaMessageFactory.factory.createTGetSync();
		getSync.setCoupling(coupling);
		getSync.setHandle(handle);
		getSync.setPolicy(policy);
		// The timeout carries only the wait flag, never a duration.
		TTimeout timeout = new TTimeout();
		timeout.setWait(wait);
		getSync.setTimeout(timeout);
		return getSync;
	}

	/**
	 * The endGet carries only the handle, without coupling or scope.
	 */
	private static TEndGet endGet(String handle) {
		TEndGet endGet = SystemFactory.gaMessageFactory.factory.createTEndGet();
		endGet.setHandle(handle);
		return endGet;
	}
}
