/*
 * Exercises the add, get and remove cycle of ConnectionManager on a partial mock whose
 * createConnection is stubbed to hand back a plain Object. Because the results are checked by
 * reference, the test shows that the connection added for a definition is stored under that
 * definition's system id. Removing it returns that same object, and a later lookup gives null.
 */
package org.ow2.choreos.xsa.xsb.platforms.apis.generic.connections.tests;

import org.hamcrest.MatcherAssert;
import org.hamcrest.core.IsNull;
import org.hamcrest.core.IsSame;
import org.junit.Test;
import org.mockito.Mockito;
import org.ow2.choreos.xsa.xsb.gaPrimitives.GAMessageFactory;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.SystemFactory;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.connections.ConnectionManager;
import org.ow2.choreos.xsa.xsb.platforms.apis.tests.utils.ChoreosTest;
import org.ow2.choreos.xsa.xsb.platforms.apis.tests.utils.DefinitionMocker;
import org.ow2.choreos.xsa.xsb.specifications.parsers.dl.TSystemID;
import org.ow2.choreos.xsa.xsb.specifications.parsers.dl.utils.CachedDefinition;
import org.ow2.choreos.xsa.xsb.utils.mocks.HyperPowerMockito;
import org.ow2.choreos.xsa.xsb.utils.mocks.PartialMockAbstractClassAnswer;
import org.powermock.api.mockito.PowerMockito;

public class TestConnectionManager extends ChoreosTest {

	@Test
	public void test() throws Exception {
		
		// Builds logger
		buildLogger(
				TestConnectionManager.class,
				SystemFactory.class
		);
		
		// Builds spied GAMessage factory
		SystemFactory.gaMessageFactory = Mockito.spy(new GAMessageFactory());
		
		// Builds mock of connection manager
		ConnectionManager manager = HyperPowerMockito.mock(
				ConnectionManager.class, 
				new PartialMockAbstractClassAnswer()
		);
		
		// Builds connections mocks
		Object connection = new Object();
		// The definition and its system id come from one mocker, so addConnection(def) and the
		// lookups by systemId are expected to reach the same entry.
		DefinitionMocker<CachedDefinition> defMocker = new DefinitionMocker<>(
				CachedDefinition.class, "system1"
		);
		CachedDefinition def = defMocker.getDefinition();
		TSystemID systemId = defMocker.getSystemId();
		
		// Simulates creation of connection
		PowerMockito.doReturn(connection).when(manager, "createConnection", def);
		
		// Invokes tested method
		manager.addConnection(def);
		// sameInstance checks identity, so the manager has to return the stored object itself, not
		// a second one from createConnection.
		Object result = manager.getConnection(systemId);
		
		// Verifies result
		MatcherAssert.assertThat(connection, IsSame.sameInstance(result));
		
		// Removes connection
		Object result2 = manager.removeConnection(systemId);
		// Removal is expected to return the connection it took out.
		MatcherAssert.assertThat(connection, IsSame.sameInstance(result2));
		
		// Verifies that no connection exists
		Object result3 = manager.getConnection(systemId);
		// Once removed, the same lookup yields null rather than throwing.
		MatcherAssert.assertThat(result3, IsNull.nullValue());
		
	}
	
}
