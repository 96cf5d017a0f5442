package org.ow2.choreos.xsa.xsb.platforms.apis.tests.utils;

import org.mockito.Mockito;
import org.ow2.choreos.xsa.xsb.specifications.parsers.gadl.utils.CachedGADLDefinition;

/**
 * Mocks the GADL description of the remote system that owns a scope targeted by an invocation.
 */
public class GADLDefinitionMocker {

	protected CachedGADLDefinition definition = Mockito.mock(CachedGADLDefinition.class, Mockito.RETURNS_DEEP_STUBS);

	public GADLDefinitionMocker(InvocationMocker mocker, ScopeMocker scope) {
		Mockito.when(this.definition.getDefinition().getMainscope()).thenReturn(scope.getMainscope());
	}

	public CachedGADLDefinition getDefinition() {
		return this.definition;
	}
}
