package org.ow2.choreos.xsa.xsb.platforms.apis.generic;

import java.io.File;

import org.ow2.choreos.xsa.xsb.specifications.parsers.dl.utils.CachedDefinition;
import org.ow2.choreos.xsa.xsb.specifications.parsers.ga.TCoupling;
import org.ow2.choreos.xsa.xsb.specifications.parsers.ga.TMainscope;
import org.ow2.choreos.xsa.xsb.specifications.parsers.scopeMapping.ScopeMapping;

/**
 * A system that a service unit deploys: its definition, the mapping of its scopes on the GA
 * scopes, its endpoint on the bus, its coupling, its GA mainscope and the XSL that adapts its data.
 */
public class ChoreosSystem<D extends CachedDefinition, E> {

	protected D definition;

	protected ScopeMapping mapping;

	protected E endpoint;

	protected TCoupling coupling;

	protected TMainscope gaMainscope;

	protected File xslDataAdaptation;

	public ChoreosSystem(D definition, ScopeMapping mapping, E endpoint, TCoupling coupling, TMainscope gaMainscope,
			File xslDataAdaptation) {
		this.definition = definition;
		this.mapping = mapping;
		this.endpoint = endpoint;
		this.coupling = coupling;
		this.gaMainscope = gaMainscope;
		this.xslDataAdaptation = xslDataAdaptation;
	}

	public D getDefinition() {
		return this.definition;
	}

	public ScopeMapping getMapping() {
		return this.mapping;
	}

	public E getEndpoint() {
		return this.endpoint;
	}

	public TCoupling getCoupling() {
		return this.coupling;
	}

	public TMainscope getGaMainscope() {
		return this.gaMainscope;
	}

	public File getXslDataAdaptation() {
		return this.xslDataAdaptation;
	}
}
