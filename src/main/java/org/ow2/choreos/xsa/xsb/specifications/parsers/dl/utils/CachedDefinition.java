package org.ow2.choreos.xsa.xsb.specifications.parsers.dl.utils;

import org.ow2.choreos.xsa.xsb.specifications.parsers.dl.TSystemID;

/**
 * A parsed system definition together with the identifier of its system.
 *
 * @param <T> the type of the parsed definition
 */
public class CachedDefinition<T> {

	protected T definition;
	protected TSystemID systemId;

	public CachedDefinition(T definition, TSystemID systemId) {
		this.definition = definition;
		this.systemId = systemId;
	}

	public T getDefinition() {
		return this.definition;
	}

	public TSystemID getSystemId() {
		return this.systemId;
	}
}
