/*
 * Builds a Hamcrest matcher that copies the expected and actual elements into fresh documents and
 * compares them with XMLUnit, ignoring whitespace, so elements from different documents compare by
 * content. The expected element can be given as a string, which is parsed once when the matcher is
 * built.
 */
package org.ow2.choreos.xsa.xsb.utils.xml;

import org.custommonkey.xmlunit.Diff;
import org.custommonkey.xmlunit.XMLUnit;
import org.hamcrest.Description;
import org.hamcrest.Matcher;
import org.hamcrest.TypeSafeMatcher;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSSerializer;

/**
 * Matches a DOM element that is XML-similar (XMLUnit, whitespace ignored) to an expected element.
 * The elements may belong to different documents.
 */
public final class IsXMLElementEquivalent {

	private IsXMLElementEquivalent() {
	}

	public static Matcher<Element> xmlElementEquivalent(String xml) {
		try {
			return xmlElementEquivalent(XMLUnit.buildControlDocument(xml).getDocumentElement());
		} catch (Exception e) {
			// Parse failures surface when the matcher is created, as an IllegalArgumentException
			// naming the text.
			throw new IllegalArgumentException("Cannot parse " + xml, e);
		}
	}

	public static Matcher<Element> xmlElementEquivalent(final Element expected) {
		return new TypeSafeMatcher<Element>() {

			@Override
			protected boolean matchesSafely(Element actual) {
				return diff(actual).similar();
			}

			@Override
			protected void describeMismatchSafely(Element actual, Description mismatch) {
				mismatch.appendText("was " + toXml(actual) + ": " + diff(actual));
			}

			@Override
			public void describeTo(Description description) {
				description.appendText("XML similar to " + toXml(expected));
			}

			private Diff diff(Element actual) {
				// XMLUnit's whitespace setting is global, so it is saved here and restored in
				// finally. similar() is called inside so the comparison runs while whitespace is
				// ignored.
				boolean ignoreWhitespace = XMLUnit.getIgnoreWhitespace();
				XMLUnit.setIgnoreWhitespace(true);
				try {
					Diff diff = new Diff(toDocument(expected), toDocument(actual));
					diff.similar();
					return diff;
				} finally {
					XMLUnit.setIgnoreWhitespace(ignoreWhitespace);
				}
			}
		};
	}

	private static Document toDocument(Element element) {
		Document document = XMLUnit.newControlParser().newDocument();
		// importNode makes a deep copy, leaving the source element in its own document.
		document.appendChild(document.importNode(element, true));
		return document;
	}

	private static String toXml(Element element) {
		DOMImplementationLS ls = (DOMImplementationLS) element.getOwnerDocument().getImplementation();
		LSSerializer serializer = ls.createLSSerializer();
		// Without the XML declaration, the message shows only the element.
		serializer.getDomConfig().setParameter("xml-declaration", false);
		return serializer.writeToString(element);
	}
}
