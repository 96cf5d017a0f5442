package org.ow2.choreos.xsa.xsb.example;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.JAXBContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.ow2.choreos.xsa.xsb.platforms.apis.generic.ChoreosSystem;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.GAPrimitiveInterpreter;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.Platform;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.connections.AsynchronousConnectionManager;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.connections.SynchronousConnectionManager;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.data.Exchange;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.esb.ChoreosRemoteSystem;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.esb.ChoreosServiceUnit;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.esb.ESBCommunicationManager;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.synchronization.Synchronizer;
import org.ow2.choreos.xsa.xsb.specifications.parsers.dl.Definition;
import org.ow2.choreos.xsa.xsb.specifications.parsers.dl.TSystemID;
import org.ow2.choreos.xsa.xsb.specifications.parsers.dl.utils.CachedDefinition;
import org.ow2.choreos.xsa.xsb.specifications.parsers.ga.TCoupling;
import org.ow2.choreos.xsa.xsb.specifications.parsers.ga.TMainscope;
import org.ow2.choreos.xsa.xsb.specifications.parsers.gadl.utils.CachedGADLDefinition;
import org.ow2.choreos.xsa.xsb.specifications.parsers.scopeMapping.utils.ScopeMappingFactory;
import org.w3c.dom.Element;

/**
 * Does the host's part, as a bus would: builds the service unit of the shop system from its
 * files, deploys it on a platform, delivers one exchange that the shop makes under the handle of
 * its asynchronous scope (its output is the text given on the command line), and undeploys it.
 */
public class ExampleHost {

	protected Platform platform = new Platform(new Synchronizer("end platform"));

	protected SynchronousConnectionManager synchronousConnections = new ExampleSynchronousConnectionManager();

	protected AsynchronousConnectionManager asynchronousConnections;

	protected ChoreosServiceUnit<CachedDefinition<Definition>, String> unit;

	protected TSystemID systemId;

	/**
	 * Joins a platform to the bus and builds the unit of the shop from its files.
	 */
	public ExampleHost(ESBCommunicationManager<String> bus) throws Exception {
		ExamplePrimitiveFactory factory = new ExamplePrimitiveFactory();
		this.platform.setInterpreter(new GAPrimitiveInterpreter(this.platform, factory, bus));
		this.platform.setSynchronousConnectionManager(this.synchronousConnections);
		this.asynchronousConnections = new AsynchronousConnectionManager(factory);
		this.platform.setAsynchronousConnectionManager(this.asynchronousConnections);

		Definition definition = (Definition) JAXBContext.newInstance(Definition.class).createUnmarshaller()
				.unmarshal(file("shop.xml"));
		this.systemId = definition.getSystemId();
		// The host names the GA mainscope of the system after its id.
		Element id = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument()
				.createElementNS("urn:example", "ex:system");
		id.setTextContent(this.systemId.getId());
		TMainscope mainscope = new TMainscope();
		mainscope.setAny(id);
		ChoreosSystem<CachedDefinition<Definition>, String> system = new ChoreosSystem<>(new CachedDefinition<>(
				definition, this.systemId), ScopeMappingFactory.buildMapping(file("mapping.xml")), "shop-endpoint",
				TCoupling.WEAK, mainscope, null);
		List<ChoreosRemoteSystem<String>> remotes = new ArrayList<>();
		remotes.add(new ChoreosRemoteSystem<>(new CachedGADLDefinition(file("warehouse.xml")), "warehouse-endpoint"));
		this.unit = new ChoreosServiceUnit<>("shop-unit", system, remotes, 0);
	}

	public static void main(String[] args) throws Exception {
		ExampleHost host = new ExampleHost(new PrintingESBCommunicationManager());
		host.platform.deploySystem(host.unit);
		host.report("Deployed " + host.unit.getName());
		host.deliver("h1", args.length > 0 ? String.join(" ", args) : "hello");
		host.report("Delivered an exchange of the shop under handle h1");
		host.platform.undeploySystem(host.unit);
		host.report("Undeployed " + host.unit.getName());
	}

	/**
	 * Delivers an exchange that the shop makes under the handle, with the text as its output.
	 */
	public void deliver(String handle, String text) throws Exception {
		Exchange<String> exchange = new Exchange<>("exchange1", 0);
		exchange.setOutput(text);
		this.asynchronousConnections.getAsynchronousConnection(this.systemId).receive(handle, exchange);
	}

	private static File file(String name) throws Exception {
		return new File(ExampleHost.class.getClassLoader().getResource("example/" + name).toURI());
	}

	private void report(String step) {
		System.out.println(step + ": handled systems " + this.platform.getHandledSystems().keySet()
				+ ", synchronous connection " + (this.synchronousConnections.getSynchronousConnection(this.systemId) != null)
				+ ", asynchronous connection "
				+ (this.asynchronousConnections.getAsynchronousConnection(this.systemId) != null));
	}
}
