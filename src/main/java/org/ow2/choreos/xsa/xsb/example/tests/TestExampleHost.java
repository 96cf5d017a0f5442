package org.ow2.choreos.xsa.xsb.example.tests;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.core.IsEqual.equalTo;
import static org.mockito.Matchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;

import org.hamcrest.collection.IsEmptyMap;
import org.junit.Before;
import org.junit.Test;
import org.mockito.ArgumentCaptor;
import org.ow2.choreos.xsa.xsb.example.ExampleHost;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.SystemFactory;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.esb.ESBCommunicationManager;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.exceptions.UnknownIdException;
import org.ow2.choreos.xsa.xsb.specifications.parsers.gaMessage.TPost;
import org.w3c.dom.Document;

/**
 * Runs the shop unit of the example as its host does: the exchange delivered under the handle
 * that deployment set up reaches the bus as a post to the remote system that the parsed target
 * scope names, and undeployment ends the handle.
 */
public class TestExampleHost extends ExampleHost {

	private static ESBCommunicationManager<String> bus;

	public TestExampleHost() throws Exception {
		super(newBus());
	}

	@SuppressWarnings("unchecked")
	private static ESBCommunicationManager<String> newBus() {
		bus = mock(ESBCommunicationManager.class);
		return bus;
	}

	@Before
	public void setUp() throws Exception {
		this.platform.deploySystem(this.unit);
	}

	@Test
	public void testDeliveredExchangeIsPosted() throws Exception {
		deliver("h1", "order 1");
		ArgumentCaptor<Document> message = ArgumentCaptor.forClass(Document.class);
		verify(bus).sendIn(message.capture(), eq("warehouse-endpoint"), eq("shop-endpoint"));
		TPost post = (TPost) SystemFactory.gaMessageFactory.buildGAMessage(message.getValue()).getPrimitives().get(0);
		assertThat(post.getData().getAny().get(0).getTextContent(), equalTo("order 1"));

		this.platform.undeploySystem(this.unit);
		assertThat(this.platform.getHandledSystems(), IsEmptyMap.empty());
	}

	@Test(expected = UnknownIdException.class)
	public void testUnknownHandle() throws Exception {
		deliver("h2", "order 2");
	}
}
