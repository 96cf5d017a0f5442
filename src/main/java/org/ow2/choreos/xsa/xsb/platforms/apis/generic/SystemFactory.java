package org.ow2.choreos.xsa.xsb.platforms.apis.generic;

import org.ow2.choreos.xsa.xsb.gaPrimitives.GAMessageFactory;
import org.ow2.choreos.xsa.xsb.specifications.parsers.dl.utils.CachedDefinition;

/**
 * Holds what the systems of a platform share: the factory of their GA messages.
 */
public class SystemFactory<D extends CachedDefinition, E> {

	public static GAMessageFactory gaMessageFactory = new GAMessageFactory();
}
