package org.ow2.choreos.xsa.xsb.platforms.apis.generic.esb;

import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.ow2.choreos.xsa.xsb.platforms.apis.generic.exceptions.UnknownIdException;
import org.ow2.choreos.xsa.xsb.specifications.parsers.ga.TMainscope;
import org.ow2.choreos.xsa.xsb.specifications.parsers.ga.utils.ScopeIdentity;

/**
 * Finds the remote systems that the deployed units consume by the mainscope instances that name
 * them: the one of the remote's own description, or one linked to it with addReference.
 */
public class RemoteSystemManager<E> {

	protected Map<TMainscope, ChoreosRemoteSystem<E>> references = new IdentityHashMap<>();

	protected Map<ChoreosRemoteSystem<E>, Set<ChoreosServiceUnit<?, E>>> consumers = new HashMap<>();

	public synchronized void registerRemoteSystem(ChoreosRemoteSystem<E> remote, ChoreosServiceUnit<?, E> unit) {
		this.references.put(remote.getDefinition().getDefinition().getMainscope(), remote);
		Set<ChoreosServiceUnit<?, E>> units = this.consumers.get(remote);
		if (units == null) {
			units = new HashSet<>();
			this.consumers.put(remote, units);
		}
		units.add(unit);
	}

	/**
	 * Forgets the remote, and every reference to it, once no unit consumes it.
	 */
	public synchronized void unregisterRemoteSystem(ChoreosRemoteSystem<E> remote, ChoreosServiceUnit<?, E> unit) {
		Set<ChoreosServiceUnit<?, E>> units = this.consumers.get(remote);
		if (units != null && units.remove(unit) && units.isEmpty()) {
			this.consumers.remove(remote);
			for (Iterator<ChoreosRemoteSystem<E>> it = this.references.values().iterator(); it.hasNext();) {
				if (it.next() == remote) {
					it.remove();
				}
			}
		}
	}

	/**
	 * Links a mainscope to the registered remote whose own mainscope has the same id.
	 * 
	 * @throws UnknownIdException
	 *             when no registered remote has that id.
	 */
	public synchronized void addReference(TMainscope mainscope) throws UnknownIdException {
		for (ChoreosRemoteSystem<E> remote : this.consumers.keySet()) {
			if (ScopeIdentity.same(remote.getDefinition().getDefinition().getMainscope(), mainscope)) {
				this.references.put(mainscope, remote);
				return;
			}
		}
		throw new UnknownIdException("No remote system for mainscope " + mainscope.getAny().getTextContent());
	}

	public synchronized ChoreosRemoteSystem<E> getRemoteSystem(TMainscope mainscope) {
		return this.references.get(mainscope);
	}
}
