package org.ow2.choreos.xsa.xsb.specifications.parsers.scopeMapping.utils;

import java.io.File;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;

import org.ow2.choreos.xsa.xsb.specifications.parsers.scopeMapping.ScopeMapping;

/**
 * Reads scope mappings.
 */
public class ScopeMappingFactory {

	/** Unmarshals the scope mapping held in the given file. */
	public static ScopeMapping buildMapping(File file) throws JAXBException {
		return (ScopeMapping) JAXBContext.newInstance(ScopeMapping.class).createUnmarshaller().unmarshal(file);
	}
}
