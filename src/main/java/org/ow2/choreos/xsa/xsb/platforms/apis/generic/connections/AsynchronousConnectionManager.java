/*
 * Makes and keeps one AsynchronousConnection per system id, each built with the primitive factory
 * given here; the definition passed in is not used to build it, so connections differ only in the
 * handles later added to them.
 */
package org.ow2.choreos.xsa.xsb.platforms.apis.generic.connections;

import org.ow2.choreos.xsa.xsb.platforms.apis.generic.PrimitiveFactory;
import org.ow2.choreos.xsa.xsb.specifications.parsers.dl.TSystemID;
import org.ow2.choreos.xsa.xsb.specifications.parsers.dl.utils.CachedDefinition;

/**
 * Keeps the asynchronous connections of a platform.
 */
public class AsynchronousConnectionManager extends ConnectionManager<AsynchronousConnection> {

	protected PrimitiveFactory primitiveFactory;

	public AsynchronousConnectionManager(PrimitiveFactory primitiveFactory) {
		this.primitiveFactory = primitiveFactory;
	}

	/**
	 * Null when no connection was added; Platform.deploySystem relies on that to make one only at
	 * the first handled entry.
	 */
	public AsynchronousConnection getAsynchronousConnection(TSystemID systemId) {
		return getConnection(systemId);
	}

	@SuppressWarnings("rawtypes")
	@Override
	protected AsynchronousConnection createConnection(CachedDefinition definition) {
		return new AsynchronousConnection(this.primitiveFactory);
	}
}
