package org.ow2.choreos.xsa.xsb.example;

import java.io.StringWriter;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.ow2.choreos.xsa.xsb.platforms.apis.generic.data.ChoreosException;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.esb.ESBCommunicationManager;
import org.w3c.dom.Document;

/**
 * Supplied by the host (here the example): the bus side of the platform. It prints each GA message
 * that it is handed, with its endpoints; it carries no message further and answers no request.
 */
public class PrintingESBCommunicationManager implements ESBCommunicationManager<String> {

	@Override
	public void sendIn(Document message, String target, String source) throws ChoreosException {
		System.out.println("Bus: message from " + source + " to " + target + ":");
		System.out.println(toXml(message));
	}

	@Override
	public Document sendInOut(Document message, String target, String source) throws ChoreosException {
		sendIn(message, target, source);
		throw new ChoreosException("The example bus answers no request");
	}

	private static String toXml(Document message) throws ChoreosException {
		try {
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			StringWriter writer = new StringWriter();
			transformer.transform(new DOMSource(message), new StreamResult(writer));
			return writer.toString();
		} catch (TransformerException e) {
			throw new ChoreosException("Cannot print the message", e);
		}
	}
}
