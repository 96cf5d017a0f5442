/*
 * Bundles a deployed system with the remote systems it consumes and the id of its platform, set
 * once by the constructor and read through getters only. RemoteSystemManager keeps units of this
 * type in its consumer sets.
 */
package org.ow2.choreos.xsa.xsb.platforms.apis.generic.esb;

import java.util.List;

import org.ow2.choreos.xsa.xsb.platforms.apis.generic.ChoreosSystem;
import org.ow2.choreos.xsa.xsb.specifications.parsers.dl.utils.CachedDefinition;

/**
 * What the bus deploys on a platform: a system and the remote systems that it consumes.
 */
public class ChoreosServiceUnit<D extends CachedDefinition, E> {

	/**
	 * No equals or hashCode is defined here, so the HashSets of RemoteSystemManager tell units
	 * apart by identity, not by name.
	 */
	protected String name;

	protected ChoreosSystem<D, E> system;

	protected List<ChoreosRemoteSystem<E>> comsumed;

	protected int idPlatform;

	public ChoreosServiceUnit(String name, ChoreosSystem<D, E> system, List<ChoreosRemoteSystem<E>> comsumed,
			int idPlatform) {
		this.name = name;
		this.system = system;
		// The list is stored as given, not copied, so later changes by the caller show through
		// getComsumed.
		this.comsumed = comsumed;
		this.idPlatform = idPlatform;
	}

	public String getName() {
		return this.name;
	}

	public ChoreosSystem<D, E> getSystem() {
		return this.system;
	}

	public List<ChoreosRemoteSystem<E>> getComsumed() {
		return this.comsumed;
	}

	public int getIdPlatform() {
		return this.idPlatform;
	}
}
