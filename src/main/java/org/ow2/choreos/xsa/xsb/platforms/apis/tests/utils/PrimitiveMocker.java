/*
 * Builds ready-made fixtures for primitive tests: futures whose synchronizers are already
 * notified, a DOM document loaded from a GA message resource, and partially mocked set-handle and
 * end-handle primitives. All message objects come from the one shared GAMessageFactory. Each
 * handle mock is given a handle, IN_PROGRESS status and autoEnd set to true. Its getIds and
 * getIdPlatform calls are stubbed so the code under test reads fixed identifiers.
 */
package org.ow2.choreos.xsa.xsb.platforms.apis.tests.utils;

import java.io.File;
import java.net.URISyntaxException;

import javax.xml.bind.JAXBException;
import javax.xml.parsers.ParserConfigurationException;

import org.mockito.Mockito;
import org.ow2.choreos.xsa.xsb.gaPrimitives.GAMessageFactory;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.GAFuture;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.primitives.EndHandlePrimitive;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.primitives.SetHandlePrimitive;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.synchronization.Status;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.synchronization.Synchronizer;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.synchronization.ValuedSynchronizer;
import org.ow2.choreos.xsa.xsb.specifications.parsers.dl.utils.CachedDefinition;
import org.ow2.choreos.xsa.xsb.specifications.parsers.gaMessage.GaMessage;
import org.ow2.choreos.xsa.xsb.specifications.parsers.gaMessage.TGAPrimitive;
import org.ow2.choreos.xsa.xsb.specifications.parsers.gaMessage.TSetupGetResponse;
import org.ow2.choreos.xsa.xsb.utils.mocks.HyperPowerMockito;
import org.ow2.choreos.xsa.xsb.utils.mocks.PartialMockAbstractClassAnswer;
import org.powermock.reflect.Whitebox;
import org.w3c.dom.Document;

public class PrimitiveMocker {
	protected static GAMessageFactory gaFactory = new GAMessageFactory();

	/**
	 * The response synchronizer is notified with a TSetupGetResponse carrying the handle before
	 * the future is built, and the future holds only that synchronizer, with null in its other two
	 * slots.
	 */
	public static GAFuture mockSetupGetResponse(String handle, String syncName) throws Exception {
		TSetupGetResponse setupResponse = gaFactory.factory.createTSetupGetResponse();
		setupResponse.setHandle(handle);
		ValuedSynchronizer<TGAPrimitive> sync = new ValuedSynchronizer<TGAPrimitive>(syncName);
		sync.notifyOn(setupResponse, false);
		return new GAFuture(sync, null, null);
	}

	public static GAFuture mockGetAsync_endPrim(String syncName) throws Exception {
		// Only the end synchronizer is filled in, and it is already notified; the response slot is
		// null.
		Synchronizer endGetAsync = new Synchronizer(syncName);
		endGetAsync.notifyOn(false);
		return new GAFuture(null, endGetAsync, null);
	}

	// Utility functions.

	public static Document buildDomFromFile(ClassLoader loader, String filename) throws URISyntaxException, JAXBException, ParserConfigurationException {
		// getResource returns null for a missing file, which throws NullPointerException here, and
		// the resource must be a plain file on disk for File to accept its URI.
		File file = new File(loader.getResource(filename).toURI());
		GaMessage message = gaFactory.buildGAMessage(file);
		return gaFactory.buildDocument(message);
	}

	public static SetHandlePrimitive mockSetHandlePrimitive(CachedDefinition definition, String handle) {
		PartialMockAbstractClassAnswer partialMock = new  PartialMockAbstractClassAnswer();
		SetHandlePrimitive setHandle = HyperPowerMockito.mock(SetHandlePrimitive.class, partialMock, new Class[]{Synchronizer.class});
		setHandle.setDefinition(definition);
		setHandle.setHandle(handle);
		Whitebox.setInternalState(setHandle, "autoEnd", true);
		// the setHandleResponse synchronizer, to let the algorithm continue
		ValuedSynchronizer<TGAPrimitive> sendResponse = new ValuedSynchronizer<TGAPrimitive>("send response " + handle);
		setHandle.setResponseSetHandle(sendResponse);
		setHandle.setStatus(Status.IN_PROGRESS);
		// With handle "h1", getIds returns ["set_h1"], the response synchronizer is named "send
		// response h1", and getIdPlatform returns 0.
		Mockito.when(setHandle.getIds()).thenReturn(new String[] {"set_" + handle});
		Mockito.when(setHandle.getIdPlatform()).thenReturn(0);
		return setHandle;
	}

	public static EndHandlePrimitive mockEndHandlePrimitive(String handle) {
		PartialMockAbstractClassAnswer partialMock = new  PartialMockAbstractClassAnswer();
		// The end synchronizer, named from the handle, is handed to the mock factory together with
		// its Synchronizer type; with handle "h1" its name is "end handle h1".
		Synchronizer syncEnd = new Synchronizer("end handle " + handle);
		EndHandlePrimitive endHandle = HyperPowerMockito.mock(EndHandlePrimitive.class, partialMock, new Class[]{Synchronizer.class}, new Object[]{syncEnd});
		endHandle.setStatus(Status.IN_PROGRESS);
		endHandle.setHandle(handle);
		Whitebox.setInternalState(endHandle, "autoEnd", true);
		// With handle "h1", getIds returns ["end_h1"], which differs from the set-handle mock's
		// "set_h1" for the same handle.
		Mockito.when(endHandle.getIds()).thenReturn(new String[] {"end_" + handle});
		Mockito.when(endHandle.getIdPlatform()).thenReturn(0);
		return endHandle;
	}
}
