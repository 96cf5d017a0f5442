/*
 * Holds the GA messages that the interpreter built for one callback of a scope mapping, and sends
 * them on the bus when the callback fires. send fills every post with the given data and picks the
 * target scope of each message. It then resolves the remote system owning that scope's mainscope.
 * A message containing a getSync goes out as a request-reply, any other as one-way. The
 * interpreter fills the message list right after construction.
 */
package org.ow2.choreos.xsa.xsb.platforms.apis.generic;

import java.util.ArrayList;

import javax.xml.bind.JAXBException;
import javax.xml.parsers.ParserConfigurationException;

import org.ow2.choreos.xsa.xsb.gaPrimitives.GAMessageFactory;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.data.ChoreosException;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.esb.ChoreosRemoteSystem;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.esb.ESBCommunicationManager;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.esb.RemoteSystemManager;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.exceptions.ChoreosInternalException;
import org.ow2.choreos.xsa.xsb.specifications.parsers.dl.TSystemID;
import org.ow2.choreos.xsa.xsb.specifications.parsers.ga.TMainscope;
import org.ow2.choreos.xsa.xsb.specifications.parsers.gaMessage.GaMessage;
import org.ow2.choreos.xsa.xsb.specifications.parsers.gaMessage.TData;
import org.ow2.choreos.xsa.xsb.specifications.parsers.gaMessage.TGAPrimitive;
import org.ow2.choreos.xsa.xsb.specifications.parsers.gaMessage.TGetSync;
import org.ow2.choreos.xsa.xsb.specifications.parsers.gaMessage.TPost;
import org.ow2.choreos.xsa.xsb.specifications.parsers.gaMessage.TScope;
import org.ow2.choreos.xsa.xsb.specifications.parsers.gaMessage.TSetupGet;
import org.w3c.dom.Document;

/**
 * The GA messages that a callback of a scope mapping sends to the bus when the system makes an
 * exchange under a handle, from the system's endpoint to the endpoint of the remote system that
 * owns the target scope of each message.
 */
public class Callback {

	/**
	 * Filled directly by the interpreter's buildCallback in mapping order, and sent in that order.
	 */
	protected ArrayList<GaMessage> messages = new ArrayList<>();

	protected TMainscope gaSource;

	protected TSystemID source;

	/**
	 * Passed to the bus as the source of every message.
	 */
	protected Object endpoint;

	@SuppressWarnings("rawtypes")
	protected ESBCommunicationManager esbCommunicationManager;

	@SuppressWarnings("rawtypes")
	protected RemoteSystemManager remoteSystemManager;

	@SuppressWarnings("rawtypes")
	public Callback(TMainscope gaSource, TSystemID source, Object endpoint,
			ESBCommunicationManager esbCommunicationManager, RemoteSystemManager remoteSystemManager) {
		this.gaSource = gaSource;
		this.source = source;
		this.endpoint = endpoint;
		this.esbCommunicationManager = esbCommunicationManager;
		this.remoteSystemManager = remoteSystemManager;
	}

	/**
	 * True when a message waits for a reply (a getSync).
	 */
	public boolean isSolicitation() {
		for (GaMessage message : this.messages) {
			if (waitsForReply(message)) {
				return true;
			}
		}
		return false;
	}

	private static boolean waitsForReply(GaMessage message) {
		for (TGAPrimitive primitive : message.getPrimitives()) {
			if (primitive instanceof TGetSync) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Sends each message, its posts carrying the data, and gives the last reply.
	 */
	@SuppressWarnings("unchecked")
	public synchronized GaMessage send(TData data) throws ChoreosException {
		GAMessageFactory factory = SystemFactory.gaMessageFactory;
		// Stays null when no message holds a getSync.
		GaMessage reply = null;
		for (GaMessage message : this.messages) {
			TScope scope = null;
			for (TGAPrimitive primitive : message.getPrimitives()) {
				if (primitive instanceof TPost) {
					((TPost) primitive).setData(data);
					// The target is the scope of the first post, otherwise that of the first
					// setupGet; a two-way message (post, setupGet, getSync, endGet) therefore goes
					// to its post's scope.
					scope = scope == null ? ((TPost) primitive).getScope() : scope;
				} else if (primitive instanceof TSetupGet && scope == null) {
					scope = ((TSetupGet) primitive).getScope();
				}
			}
			Object target = findTarget(scope.getMainscope());
			try {
				Document document = factory.buildDocument(message);
				// A message with a getSync is sent with sendInOut and its answer is unmarshalled;
				// each reply overwrites the earlier one, so only the last is returned.
				if (waitsForReply(message)) {
					reply = factory.buildGAMessage(this.esbCommunicationManager.sendInOut(document, target, this.endpoint));
				} else {
					this.esbCommunicationManager.sendIn(document, target, this.endpoint);
				}
			} catch (JAXBException | ParserConfigurationException e) {
				// JAXB and parser failures are wrapped as an internal error, while exceptions from
				// the bus pass through unchanged.
				throw new ChoreosInternalException("Cannot convert a message of the callback", e);
			}
		}
		return reply;
	}

	@SuppressWarnings("rawtypes")
	private Object findTarget(TMainscope mainscope) throws ChoreosException {
		// A mainscope the manager does not know yet is first added as a reference and then looked
		// up again.
		ChoreosRemoteSystem remote = this.remoteSystemManager.getRemoteSystem(mainscope);
		if (remote == null) {
			this.remoteSystemManager.addReference(mainscope);
			remote = this.remoteSystemManager.getRemoteSystem(mainscope);
		}
		return remote.getRemoteEndpoint();
	}
}
