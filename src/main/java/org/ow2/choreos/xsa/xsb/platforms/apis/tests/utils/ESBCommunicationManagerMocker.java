package org.ow2.choreos.xsa.xsb.platforms.apis.tests.utils;

import org.hamcrest.Matcher;
import org.mockito.Matchers;
import org.mockito.Mockito;
import org.mockito.invocation.InvocationOnMock;
import org.mockito.stubbing.Answer;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.SystemFactory;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.esb.ESBCommunicationManager;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.synchronization.Synchronizer;
import org.ow2.choreos.xsa.xsb.specifications.parsers.gaMessage.GaMessage;
import org.w3c.dom.Document;

/**
 * Mocks the bus that the platform hands its GA messages to, and holds the mocker of the
 * interpreter that works with it.
 */
public class ESBCommunicationManagerMocker {

	@SuppressWarnings("unchecked")
	protected ESBCommunicationManager<String> esbManager = Mockito.mock(ESBCommunicationManager.class);
	protected InterpreterMocker interpreterMocker;

	public ESBCommunicationManagerMocker(InterpreterMocker interpreterMocker) {
		this.interpreterMocker = interpreterMocker;
		interpreterMocker.esbManager = this.esbManager;
	}

	/**
	 * The returned synchronizer is released once a matching message was sent one way from source to
	 * target.
	 */
	public Synchronizer mockSendIn(Matcher<Document> message, String target, String source) throws Exception {
		final Synchronizer sent = new Synchronizer("sent to " + target);
		Mockito.doAnswer(new Answer<Object>() {
			@Override
			public Object answer(InvocationOnMock invocation) {
				sent.release();
				return null;
			}
		}).when(this.esbManager).sendIn(Matchers.argThat(message), Matchers.eq(target), Matchers.eq(source));
		return sent;
	}

	/**
	 * A matching request from source to target gets the reply.
	 */
	public void mockSendInOut(Matcher<Document> message, String target, String source, GaMessage reply)
			throws Exception {
		Mockito.doReturn(SystemFactory.gaMessageFactory.buildDocument(reply)).when(this.esbManager)
				.sendInOut(Matchers.argThat(message), Matchers.eq(target), Matchers.eq(source));
	}

	public InterpreterMocker getInterpreterMocker() {
		return this.interpreterMocker;
	}
}
