/*
 * Checks three XML readers against classpath resources. A GA message is checked as read from file
 * and again after being written back to a document. A scope mapping's cross-references must
 * resolve to the declared objects themselves, and a GADL definition's mainscope text is checked.
 */
package org.ow2.choreos.xsa.xsb.specifications.parsers.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;
import org.ow2.choreos.xsa.xsb.gaPrimitives.GAMessageFactory;
import org.ow2.choreos.xsa.xsb.specifications.parsers.dl.TPolicy;
import org.ow2.choreos.xsa.xsb.specifications.parsers.ga.TCoupling;
import org.ow2.choreos.xsa.xsb.specifications.parsers.gaMessage.GaMessage;
import org.ow2.choreos.xsa.xsb.specifications.parsers.gaMessage.TGetSync;
import org.ow2.choreos.xsa.xsb.specifications.parsers.gaMessage.TPost;
import org.ow2.choreos.xsa.xsb.specifications.parsers.gadl.utils.CachedGADLDefinition;
import org.ow2.choreos.xsa.xsb.specifications.parsers.scopeMapping.ScopeMapping;
import org.ow2.choreos.xsa.xsb.specifications.parsers.scopeMapping.TCallback;
import org.ow2.choreos.xsa.xsb.specifications.parsers.scopeMapping.TEntry;
import org.ow2.choreos.xsa.xsb.specifications.parsers.scopeMapping.utils.ScopeMappingFactory;

public class TestParsers {

	private File file(String name) throws Exception {
		// A missing resource makes getResource return null, and the call then fails with
		// NullPointerException; going through toURI decodes escaped characters in the path.
		return new File(getClass().getClassLoader().getResource(name).toURI());
	}

	/**
	 * Expects exactly two primitives in this order: a weak post with a forever lease on scope x,
	 * then a strong synchronous get on handle h1. Any other order fails the casts.
	 */
	private void checkMessage(GaMessage message) {
		assertEquals(2, message.getPrimitives().size());
		TPost post = (TPost) message.getPrimitives().get(0);
		assertEquals(TCoupling.WEAK, post.getCoupling());
		assertEquals("x", post.getScope().getMainscope().getAny().getTextContent());
		assertTrue(post.getLease().isForever());
		TGetSync getSync = (TGetSync) message.getPrimitives().get(1);
		assertEquals(TCoupling.STRONG, getSync.getCoupling());
		assertEquals("h1", getSync.getHandle());
		assertEquals(TPolicy.REMOVE, getSync.getPolicy());
		assertTrue(getSync.getTimeout().isWait());
	}

	@Test
	public void testGaMessage() throws Exception {
		GAMessageFactory factory = new GAMessageFactory();
		GaMessage message = factory.buildGAMessage(file("tests/gaMessage.xml"));
		checkMessage(message);
		// Round trip: the message is written to a DOM document and read back, and it must pass the
		// same checks.
		checkMessage(factory.buildGAMessage(factory.buildDocument(message)));
	}

	@Test
	public void testScopeMapping() throws Exception {
		ScopeMapping mapping = ScopeMappingFactory.buildMapping(file("tests/scopeMapping.xml"));
		TCallback callback = mapping.getCallbacks().getCallback().get(0);
		// Uses assertSame, not assertEquals: the notification must point at the very target
		// declared in the mapping's target list.
		assertSame(mapping.getTargets().getTarget().get(0), callback.getOneWayNotification().get(0).getTarget());
		TEntry entry = mapping.getEntries().getEntry().get(0);
		assertEquals("h1", entry.getHandle());
		assertEquals(TPolicy.COPY, entry.getPolicy());
		assertSame(callback, entry.getNotifyCallback());
	}

	@Test
	public void testGadl() throws Exception {
		CachedGADLDefinition definition = new CachedGADLDefinition(file("tests/gadl.xml"));
		assertEquals("x", definition.getDefinition().getMainscope().getAny().getTextContent());
	}
}
