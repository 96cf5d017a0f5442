/*
 * Unmarshals a Gadl document from a file with JAXB once, in the constructor, and keeps it for
 * reads.
 */
package org.ow2.choreos.xsa.xsb.specifications.parsers.gadl.utils;

import java.io.File;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;

import org.ow2.choreos.xsa.xsb.specifications.parsers.gadl.Gadl;

/**
 * A GADL definition read from a file.
 */
public class CachedGADLDefinition {

	protected Gadl definition;

	public CachedGADLDefinition(File file) throws JAXBException {
		// A root other than Gadl fails the cast with ClassCastException.
		this.definition = (Gadl) JAXBContext.newInstance(Gadl.class).createUnmarshaller().unmarshal(file);
	}

	public Gadl getDefinition() {
		return this.definition;
	}
}
