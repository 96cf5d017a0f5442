package org.ow2.choreos.xsa.xsb.platforms.apis.tests.utils;

import java.io.IOException;

import org.mockito.Mockito;
import org.ow2.choreos.xsa.xsb.specifications.parsers.dl.TSystemID;
import org.ow2.choreos.xsa.xsb.specifications.parsers.dl.utils.CachedDefinition;
import org.ow2.choreos.xsa.xsb.specifications.parsers.ga.TMainscope;
import org.xml.sax.SAXException;

/**
 * Mocks the definition of a system, of the given type, and the invocations of its scopes.
 */
@SuppressWarnings("rawtypes")
public class DefinitionMocker<D extends CachedDefinition> {

	protected D definition;
	protected ScopeMocker scope;

	public DefinitionMocker(Class<D> clazz, String systemId) throws SAXException, IOException {
		this.scope = new ScopeMocker(systemId);
		this.definition = Mockito.mock(clazz);
		Mockito.when(this.definition.getSystemId()).thenReturn(this.scope.getSystemId());
	}

	/**
	 * An invocation whose target is a copy of the system's scope, sharing its mainscope.
	 */
	public InvocationMocker generateInvocationMocker() throws CloneNotSupportedException {
		return new InvocationMocker(this.scope.clone());
	}

	/**
	 * Adds the scope of an invocation to the definition; the mocked definition holds no scope, so
	 * this gives the invocation's target.
	 */
	public Object addScope(InvocationMocker mocker, boolean synchronous, boolean asynchronous, boolean input,
			boolean output) {
		return mocker.getTarget();
	}

	public D getDefinition() {
		return this.definition;
	}

	public TSystemID getSystemId() {
		return this.scope.getSystemId();
	}

	public TMainscope getMainscope() {
		return this.scope.getMainscope();
	}
}
