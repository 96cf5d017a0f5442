/*
 * Converts GA messages between JAXB objects, files and DOM nodes through one JAXB context that is
 * built on first use and shared by every instance. Messages are assembled from primitives with the
 * public object factory, which the interpreter also uses to create single primitives.
 */
package org.ow2.choreos.xsa.xsb.gaPrimitives;

import java.io.File;
import java.util.Arrays;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.ow2.choreos.xsa.xsb.specifications.parsers.gaMessage.GaMessage;
import org.ow2.choreos.xsa.xsb.specifications.parsers.gaMessage.ObjectFactory;
import org.ow2.choreos.xsa.xsb.specifications.parsers.gaMessage.TGAPrimitive;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Builds GA messages and converts them from and to files and DOM trees.
 */
public class GAMessageFactory {

	/**
	 * Shared by all instances and created lazily by getContext, so the context is built at most
	 * once.
	 */
	private static JAXBContext context;

	public ObjectFactory factory = new ObjectFactory();

	/**
	 * Synchronized so that two threads calling at once cannot both see null and each build a
	 * context.
	 */
	private static synchronized JAXBContext getContext() throws JAXBException {
		if (context == null) {
			context = JAXBContext.newInstance(GaMessage.class);
		}
		return context;
	}

	/** Builds a message holding the given primitives in order. */
	public GaMessage buildJAXBGAMessage(TGAPrimitive... primitives) {
		GaMessage message = this.factory.createGaMessage();
		// Primitives keep the order of the arguments, and the gaMessage matcher checks them in
		// that order.
		message.getPrimitives().addAll(Arrays.asList(primitives));
		return message;
	}

	public GaMessage buildGAMessage(File file) throws JAXBException {
		return (GaMessage) getContext().createUnmarshaller().unmarshal(file);
	}

	public GaMessage buildGAMessage(Node node) throws JAXBException {
		return (GaMessage) getContext().createUnmarshaller().unmarshal(node);
	}

	/** Marshals the message into a new namespace-aware DOM document. */
	public Document buildDocument(GaMessage message) throws JAXBException, ParserConfigurationException {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// The empty document is made namespace-aware before marshalling, which matters when
		// buildGAMessage(Node) later reads such trees back.
		dbf.setNamespaceAware(true);
		Document document = dbf.newDocumentBuilder().newDocument();
		getContext().createMarshaller().marshal(message, document);
		return document;
	}
}
