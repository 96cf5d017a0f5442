package org.ow2.choreos.xsa.xsb.specifications.parsers.ga.utils;

import org.ow2.choreos.xsa.xsb.specifications.parsers.ga.TMainscope;
import org.w3c.dom.Element;

/**
 * Tells whether two mainscopes carry the same id: an element of the same name and namespace with
 * the same text. The namespace declarations that a parser copies onto the element do not count.
 */
public class ScopeIdentity {

	public static boolean same(TMainscope first, TMainscope second) {
		return id(first.getAny()).equals(id(second.getAny()));
	}

	private static String id(Element element) {
		String name = element.getLocalName() != null ? element.getLocalName() : element.getNodeName();
		return "{" + element.getNamespaceURI() + "}" + name + "=" + element.getTextContent();
	}
}
