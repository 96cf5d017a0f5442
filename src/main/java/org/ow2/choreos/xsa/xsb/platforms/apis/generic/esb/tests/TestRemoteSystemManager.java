/*
 * Checks how RemoteSystemManager registers remote systems and finds them again by main scope. Each
 * test builds a remote whose definition reports a given scope, registers it with a service unit,
 * and then looks it up or links further scopes to it with addReference. Together the tests show
 * four things. The exact registered scope is found directly. A separate scope object with the same
 * id is found only after addReference. addReference throws UnknownIdException when no registered
 * remote has that id, including after unregistering. The last test reads real remotes from GADL
 * example files rather than mocks.
 */
package org.ow2.choreos.xsa.xsb.platforms.apis.generic.esb.tests;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.core.IsEqual.equalTo;
import static org.hamcrest.core.IsNull.nullValue;
import static org.hamcrest.core.IsSame.sameInstance;
import static org.mockito.Mockito.RETURNS_DEEP_STUBS;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.io.IOException;

import org.junit.Test;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.esb.ChoreosRemoteSystem;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.esb.ChoreosServiceUnit;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.esb.RemoteSystemManager;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.exceptions.UnknownIdException;
import org.ow2.choreos.xsa.xsb.platforms.apis.tests.utils.DefinitionMocker;
import org.ow2.choreos.xsa.xsb.platforms.apis.tests.utils.ScopeMocker;
import org.ow2.choreos.xsa.xsb.platforms.apis.tests.utils.UnitMocker;
import org.ow2.choreos.xsa.xsb.specifications.parsers.dl.utils.CachedDefinition;
import org.ow2.choreos.xsa.xsb.specifications.parsers.ga.TCoupling;
import org.ow2.choreos.xsa.xsb.specifications.parsers.ga.TMainscope;
import org.xml.sax.SAXException;

public class TestRemoteSystemManager {

    /**
     * Registering a remote and then looking it up with the very scope object its definition
     * returns gives back that same remote instance.
     */
    @Test
    public void test1() throws SAXException, IOException {
        ScopeMocker scopeMocker = new ScopeMocker("mainId");
        TMainscope mainscope = scopeMocker.getMainscope();
        Object endpoint1 = new Object();
        @SuppressWarnings("unchecked")
        ChoreosRemoteSystem<Object> remote = mock(ChoreosRemoteSystem.class, RETURNS_DEEP_STUBS);
        // Deep stubs let the whole getDefinition().getDefinition().getMainscope() chain be stubbed
        // in one statement, so the remote reports mainscope as its main scope without mocking each
        // intermediate object.
        when(remote.getDefinition().getDefinition().getMainscope()).thenReturn(mainscope);
        // The endpoint is stubbed so the remote looks complete, but none of the mock-based tests
        // assert on it.
        when(remote.getRemoteEndpoint()).thenReturn(endpoint1);
        @SuppressWarnings("unchecked")
        ChoreosServiceUnit<?, Object> unit = mock(ChoreosServiceUnit.class);
        RemoteSystemManager<Object> manager = new RemoteSystemManager<Object>();

        manager.registerRemoteSystem(remote, unit);

        ChoreosRemoteSystem<Object> result = manager.getRemoteSystem(mainscope);
        assertThat(result, sameInstance(remote));
    }

    /**
     * A second scope object with the same id "mainId" becomes a key for the registered remote once
     * it is passed to addReference.
     */
    @Test
    public void test2() throws SAXException, IOException, UnknownIdException {
        ScopeMocker scopeMocker1 = new ScopeMocker("mainId");
        TMainscope mainscope1 = scopeMocker1.getMainscope();
        Object endpoint1 = new Object();
        @SuppressWarnings("unchecked")
        ChoreosRemoteSystem<Object> remote = mock(ChoreosRemoteSystem.class, RETURNS_DEEP_STUBS);
        when(remote.getDefinition().getDefinition().getMainscope()).thenReturn(mainscope1);
        when(remote.getRemoteEndpoint()).thenReturn(endpoint1);
        @SuppressWarnings("unchecked")
        ChoreosServiceUnit<?, Object> unit = mock(ChoreosServiceUnit.class);
        RemoteSystemManager<Object> manager = new RemoteSystemManager<Object>();
        manager.registerRemoteSystem(remote, unit);

        ScopeMocker scopeMocker2 = new ScopeMocker("mainId");
        TMainscope mainscope2 = scopeMocker2.getMainscope();
        // This succeeds because "mainId" matches the id of the registered remote's scope; test5
        // shows the same call failing when the id differs.
        manager.addReference(mainscope2);

        ChoreosRemoteSystem<Object> result = manager.getRemoteSystem(mainscope2);
        assertThat(result, sameInstance(remote));
    }

    /**
     * This test matches test2 except that addReference is skipped, which isolates what
     * addReference contributes.
     */
    @Test
    public void test3() throws SAXException, IOException {
        ScopeMocker scopeMocker1 = new ScopeMocker("mainId");
        TMainscope mainscope1 = scopeMocker1.getMainscope();
        Object endpoint1 = new Object();
        @SuppressWarnings("unchecked")
        ChoreosRemoteSystem<Object> remote = mock(ChoreosRemoteSystem.class, RETURNS_DEEP_STUBS);
        when(remote.getDefinition().getDefinition().getMainscope()).thenReturn(mainscope1);
        when(remote.getRemoteEndpoint()).thenReturn(endpoint1);
        @SuppressWarnings("unchecked")
        ChoreosServiceUnit<?, Object> unit = mock(ChoreosServiceUnit.class);
        ScopeMocker scopeMocker2 = new ScopeMocker("mainId");
        TMainscope mainscope2 = scopeMocker2.getMainscope();
        RemoteSystemManager<Object> manager = new RemoteSystemManager<Object>();
        manager.registerRemoteSystem(remote, unit);

        // Without addReference, a distinct scope with an equal id is not found, and the lookup
        // returns null rather than throwing.
        ChoreosRemoteSystem<Object> result = manager.getRemoteSystem(mainscope2);
        assertThat(result, nullValue());
    }

    /**
     * Linking a scope whose id matches no registered remote must throw UnknownIdException.
     */
    @Test(expected = UnknownIdException.class)
    public void test5() throws SAXException, IOException, UnknownIdException {
        ScopeMocker scopeMocker1 = new ScopeMocker("mainId");
        TMainscope mainscope1 = scopeMocker1.getMainscope();
        Object endpoint1 = new Object();
        @SuppressWarnings("unchecked")
        ChoreosRemoteSystem<Object> remote = mock(ChoreosRemoteSystem.class, RETURNS_DEEP_STUBS);
        when(remote.getDefinition().getDefinition().getMainscope()).thenReturn(mainscope1);
        when(remote.getRemoteEndpoint()).thenReturn(endpoint1);
        @SuppressWarnings("unchecked")
        ChoreosServiceUnit<?, Object> unit = mock(ChoreosServiceUnit.class);
        RemoteSystemManager<Object> manager = new RemoteSystemManager<Object>();
        manager.registerRemoteSystem(remote, unit);

        ScopeMocker scopeMocker2 = new ScopeMocker("mainId2");
        TMainscope mainscope2 = scopeMocker2.getMainscope();
        // "mainId2" differs from the only registered id "mainId", so addReference has nothing to
        // attach it to.
        manager.addReference(mainscope2);
    }

    /**
     * Once a remote is unregistered, its id can no longer be referenced, so this addReference
     * fails just as it does for an unknown id.
     */
    @Test(expected = UnknownIdException.class)
    public void test6() throws SAXException, IOException, UnknownIdException {
        ScopeMocker scopeMocker1 = new ScopeMocker("mainId");
        TMainscope mainscope1 = scopeMocker1.getMainscope();
        Object endpoint1 = new Object();
        @SuppressWarnings("unchecked")
        ChoreosRemoteSystem<Object> remote = mock(ChoreosRemoteSystem.class, RETURNS_DEEP_STUBS);
        when(remote.getDefinition().getDefinition().getMainscope()).thenReturn(mainscope1);
        when(remote.getRemoteEndpoint()).thenReturn(endpoint1);
        @SuppressWarnings("unchecked")
        ChoreosServiceUnit<?, Object> unit = mock(ChoreosServiceUnit.class);
        RemoteSystemManager<Object> manager = new RemoteSystemManager<Object>();
        manager.registerRemoteSystem(remote, unit);
        // Unregistering takes the same remote and unit pair that was registered.
        manager.unregisterRemoteSystem(remote, unit);

        ScopeMocker scopeMocker2 = new ScopeMocker("mainId");
        TMainscope mainscope2 = scopeMocker2.getMainscope();
        manager.addReference(mainscope2);
    }

    /**
     * The remotes that a unit reads from GADL files are registered, so a target of its mapping
     * finds its endpoint.
     */
    @Test
    public void testRemotesFromFiles() throws Exception {
        // UnitMocker here builds a unit with a real mapping and remotes from files, with String
        // endpoints instead of mocks.
        UnitMocker<CachedDefinition, String> unitMocker = new UnitMocker<>("system1", TCoupling.STRONG);
        unitMocker.setDefinition(new DefinitionMocker<>(CachedDefinition.class, "system1"));
        // The warehouse file and the endpoint array are parallel, so the remote built from
        // "example/warehouse.xml" gets the endpoint "endpoint1".
        unitMocker.addRemotes(getClass().getClassLoader(), "example/mapping.xml",
                new String[] { "example/warehouse.xml" }, new String[] { "endpoint1" });
        RemoteSystemManager<String> manager = new RemoteSystemManager<String>();
        // Every remote that the unit consumes is registered against that unit, as a deployed
        // unit's remotes would be.
        for (ChoreosRemoteSystem<String> remote : unitMocker.getUnit().getComsumed()) {
            manager.registerRemoteSystem(remote, unitMocker.getUnit());
        }

        // The scope here is taken from the mapping's first target, not from a remote, so it is a
        // different object and must be linked with addReference before lookup.
        TMainscope target = unitMocker.getSystem().getMapping().getTargets().getTarget().get(0).getMainscope();
        manager.addReference(target);
        // The lookup through the mapping target reaches the remote built from warehouse.xml, whose
        // endpoint is the "endpoint1" given above.
        assertThat(manager.getRemoteSystem(target).getRemoteEndpoint(), equalTo("endpoint1"));
    }
}
