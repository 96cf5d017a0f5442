package org.ow2.choreos.xsa.xsb.platforms.apis.generic.data;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.ow2.choreos.xsa.xsb.specifications.parsers.gaMessage.TData;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Turns the data of an exchange (a text or an array of texts) into the payload of a GA message,
 * one value element per text, and back.
 */
public class DOMInputOutputBuilder {

	public static final String VALUE = "value";

	public TData buildData(Object value) throws ChoreosException {
		TData data = new TData();
		String[] values = value instanceof String[] ? (String[]) value : new String[] { (String) value };
		try {
			Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			for (String text : values) {
				Element element = document.createElement(VALUE);
				element.setTextContent(text);
				data.getAny().add(element);
			}
		} catch (ParserConfigurationException e) {
			throw new ChoreosException("Cannot build the data", e);
		}
		return data;
	}

	/**
	 * Gives the text of a payload holding one value, else the array of its texts.
	 */
	public Object buildValue(TData data) {
		String[] values = new String[data.getAny().size()];
		for (int i = 0; i < values.length; i++) {
			values[i] = data.getAny().get(i).getTextContent();
		}
		return values.length == 1 ? values[0] : values;
	}
}
