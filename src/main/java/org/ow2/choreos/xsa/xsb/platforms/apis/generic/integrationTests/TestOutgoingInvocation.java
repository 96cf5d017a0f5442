/*
 * Drives outgoing synchronous invocations through a deployed unit on a mocked platform. setUp
 * wires one definition and one strongly coupled unit into a PlatformMocker. Each test registers a
 * synchronous scope, deploys the unit and executes SyncPrimitive mocks with SINGLE scheduling. The
 * mocks run their real methods, but their id generators, connection lookup and scope resource
 * creation are stubbed by name. After joining the execution thread, the tests verify which phase
 * methods ran, given each primitive's setup, after-process and auto-end flags and whether exchange
 * creation failed.
 */
package org.ow2.choreos.xsa.xsb.platforms.apis.generic.integrationTests;

import static org.mockito.Mockito.CALLS_REAL_METHODS;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.spy;
import static org.mockito.Mockito.verify;
import static org.ow2.choreos.xsa.xsb.platforms.apis.generic.ThreadScheduling.SINGLE;
import static org.powermock.api.mockito.PowerMockito.doNothing;
import static org.powermock.api.mockito.PowerMockito.doReturn;
import static org.powermock.api.mockito.PowerMockito.doThrow;

import org.junit.Before;
import org.junit.Test;
import org.mockito.Mockito;
import org.ow2.choreos.xsa.xsb.gaPrimitives.GAMessageFactory;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.PrimitiveFactory;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.SystemFactory;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.connections.ConnectionThread;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.data.Exchange;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.esb.ChoreosServiceUnit;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.exceptions.ConnectionException;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.primitives.MiddlewarePrimitive;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.primitives.SyncPrimitive;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.synchronization.Synchronizer;
import org.ow2.choreos.xsa.xsb.platforms.apis.tests.utils.ChoreosTest;
import org.ow2.choreos.xsa.xsb.platforms.apis.tests.utils.DefinitionMocker;
import org.ow2.choreos.xsa.xsb.platforms.apis.tests.utils.InvocationMocker;
import org.ow2.choreos.xsa.xsb.platforms.apis.tests.utils.PlatformMocker;
import org.ow2.choreos.xsa.xsb.platforms.apis.tests.utils.UnitMocker;
import org.ow2.choreos.xsa.xsb.specifications.parsers.dl.utils.CachedDefinition;
import org.ow2.choreos.xsa.xsb.specifications.parsers.ga.TCoupling;
import org.ow2.choreos.xsa.xsb.utils.mocks.HyperPowerMockito;

public class TestOutgoingInvocation extends ChoreosTest {

    /**
     * The platform and unit mockers are rebuilt in setUp before each test, so tests share no state
     * through them.
     */
    protected PlatformMocker platformMocker;
    protected UnitMocker unitMocker;
    protected String stringSystemId = "system1";
    protected String stringScopeId = "scope1";
    protected String stringSubscopeId = "subscope1";
    /**
     * The exchange id matches the "exchange1" that the primitives use as their stubbed thread id
     * and init argument.
     */
    protected String exchangeId = "exchange1";

    @SuppressWarnings({ "unchecked", "rawtypes" })
    @Before
    public void setUp() throws Exception {
        buildLogger(TestOutgoingInvocation.class, SystemFactory.class);

        // The static message factory is replaced with a spy around a real GAMessageFactory before
        // the platform mocker is built.
        SystemFactory.gaMessageFactory = spy(new GAMessageFactory());
        this.platformMocker = buildPlatformMocker(true, false, false);

        // Mock definition
        DefinitionMocker definitionMocker = new DefinitionMocker<CachedDefinition>(CachedDefinition.class, stringSystemId);
        // mock unit
        unitMocker = new UnitMocker(stringSystemId, TCoupling.STRONG);
        // The unit gets its definition before it is handed to the platform mocker, so the platform
        // sees a unit that is already complete.
        unitMocker.setDefinition(definitionMocker);
        // set unit in platform mocker
        platformMocker.setUnit(unitMocker);
    }

    @SuppressWarnings("unchecked")
    @Test
    public void testOutgoingInvocation() throws Exception {

        ChoreosServiceUnit unit = unitMocker.getUnit();

        // set invocation
        InvocationMocker invocation = unitMocker.getDefinitionMocker().generateInvocationMocker();

        // The invocation target gets scope and subscope ids, and the scope is registered both in
        // the unit and in the platform's synchronous connection setup.
        invocation.getTarget().mockScopeIds(stringScopeId, stringSubscopeId);
        invocation.setInput("input1");
        invocation.setExchangeId(exchangeId);
        this.unitMocker.addSynchronousScope(invocation);
        this.platformMocker.setSynchronousScope(unitMocker, invocation);

        // The unit is deployed before any primitive runs, so the synchronous scope exists when
        // execute is called.
        this.platformMocker.getPlatform().deploySystem(unit);

        // The primitive runs its real methods except those stubbed below, so the platform's phase
        // sequencing is exercised for real.
        SyncPrimitive primitive = HyperPowerMockito.mock(SyncPrimitive.class, CALLS_REAL_METHODS, Synchronizer.class);
        Exchange exchange = new Exchange("primId", 0);
        primitive.setInvocation(exchange);

        // Private methods are stubbed by name. The resource id "primId" has to match the
        // createScopeResources stub and the ids used in the connection-thread stubbing and checks.
        doReturn("primId").when(primitive, "generateResourceId");
        doReturn("exchange1").when(primitive, "generateThreadId");

        doReturn(new String[] { "primId1" }).when(primitive).getIds();
        // process does nothing, so verify only counts whether the platform called it.
        doNothing().when(primitive).process();

        // mock connection
        doReturn(this.platformMocker.getSynchronousConnectionManagerMocker().getConnection()).when(primitive, "retrieveConnection");

        doNothing().when(primitive, "createScopeResources", "primId");

        primitive.init("exchange1", 0);
        // With setup, after-process and auto-end all on, the platform should run setUp, process
        // and afterProcess in turn on this single primitive.
        primitive.setSetupPhase(true);
        primitive.setAfterProcessPhase(true);
        primitive.setAutoEnd(true);
        PrimitiveFactory factory = mock(PrimitiveFactory.class);
        // execute returns the thread that runs the primitive, and join waits for it before the
        // verifications.
        Thread th = this.platformMocker.getPlatform().execute(primitive, factory, SINGLE, "handle1");

        // wait
        th.join();
        verify(primitive).process();
        verify(primitive).afterProcess();

    }

    /**
     * This test repeats the successful case, except that exchange creation on the connection
     * thread throws during setup.
     */
    @SuppressWarnings("unchecked")
    @Test
    public void testOutgoingInvocationSetupFailed() throws Exception {

        ChoreosServiceUnit unit = unitMocker.getUnit();

        // set invocation
        InvocationMocker invocation = unitMocker.getDefinitionMocker().generateInvocationMocker();

        invocation.getTarget().mockScopeIds(stringScopeId, stringSubscopeId);
        invocation.setInput("input1");
        invocation.setExchangeId(exchangeId);
        this.unitMocker.addSynchronousScope(invocation);
        this.platformMocker.setSynchronousScope(unitMocker, invocation);

        this.platformMocker.getPlatform().deploySystem(unit);

        SyncPrimitive primitive = HyperPowerMockito.mock(SyncPrimitive.class, CALLS_REAL_METHODS, Synchronizer.class);
        Exchange exchange = new Exchange("primId", 0);
        primitive.setInvocation(exchange);

        doReturn("primId").when(primitive, "generateResourceId");
        doReturn("exchange1").when(primitive, "generateThreadId");

        doReturn(new String[] { "primId1" }).when(primitive).getIds();
        doNothing().when(primitive).process();

        // mock connection
        doReturn(this.platformMocker.getSynchronousConnectionManagerMocker().getConnection()).when(primitive, "retrieveConnection");

        doNothing().when(primitive, "createScopeResources", "primId");

        primitive.init("exchange1", 0);
        primitive.setSetupPhase(true);
        primitive.setAfterProcessPhase(true);
        primitive.setAutoEnd(true);

        // mock connection thread
        ConnectionThread thread = this.platformMocker.getSynchronousConnectionManagerMocker().getConnectionThread();
        // createExchange with "primId" and this exchange throws ConnectionException, so the setup
        // phase fails.
        doThrow(new ConnectionException()).when(thread).createExchange("primId", exchange);

        PrimitiveFactory factory = mock(PrimitiveFactory.class);
        Thread th = this.platformMocker.getPlatform().execute(primitive, factory, SINGLE, "handle1");

        // wait
        th.join();
        // After the failed setup the scope resources for "primId" are closed, and neither process
        // nor afterProcess runs.
        Mockito.verify(thread).closeScopeRessources("primId");
        verify(primitive, never()).process();
        verify(primitive, never()).afterProcess();

    }

    /**
     * Two primitives run in one execute call. Their phase flags decide which steps each one
     * performs, while process runs for both.
     */
    @SuppressWarnings("unchecked")
    @Test
    public void testOutgoingInvocationMultiple() throws Exception {

        ChoreosServiceUnit unit = unitMocker.getUnit();

        // set invocation
        InvocationMocker invocation = unitMocker.getDefinitionMocker().generateInvocationMocker();

        invocation.getTarget().mockScopeIds(stringScopeId, stringSubscopeId);
        invocation.setInput("input1");
        invocation.setExchangeId(exchangeId);
        this.unitMocker.addSynchronousScope(invocation);
        this.platformMocker.setSynchronousScope(unitMocker, invocation);

        this.platformMocker.getPlatform().deploySystem(unit);

        // Set primitive 1
        SyncPrimitive primitive1 = HyperPowerMockito.mock(SyncPrimitive.class, CALLS_REAL_METHODS, Synchronizer.class);
        Exchange exchange = new Exchange("primId", 0);
        primitive1.setInvocation(exchange);

        doReturn("primId").when(primitive1, "generateResourceId");
        doReturn("exchange1").when(primitive1, "generateThreadId");

        doReturn(new String[] { "primId1" }).when(primitive1).getIds();
        doNothing().when(primitive1).process();

        // mock connection
        doReturn(this.platformMocker.getSynchronousConnectionManagerMocker().getConnection()).when(primitive1, "retrieveConnection");

        doNothing().when(primitive1, "createScopeResources", "primId");

        primitive1.init("exchange1", 0);
        primitive1.setSetupPhase(true);
        // The first primitive runs setup but skips after-process.
        primitive1.setAfterProcessPhase(false);
        primitive1.setAutoEnd(true);

        // Set primitive 2
        SyncPrimitive primitive2 = HyperPowerMockito.mock(SyncPrimitive.class, CALLS_REAL_METHODS, Synchronizer.class);
        // Both primitives share the same Exchange and the same stubbed ids, so they work on one
        // scope resource.
        primitive2.setInvocation(exchange);

        doReturn("primId").when(primitive2, "generateResourceId");
        doReturn("exchange1").when(primitive2, "generateThreadId");

        doReturn(new String[] { "primId1" }).when(primitive2).getIds();
        doNothing().when(primitive2).process();

        // mock connection
        doReturn(this.platformMocker.getSynchronousConnectionManagerMocker().getConnection()).when(primitive2, "retrieveConnection");

        doNothing().when(primitive2, "createScopeResources", "primId");

        primitive2.init("exchange1", 0);
        // The second primitive skips setup, relying on the first one's setup, and runs
        // after-process.
        primitive2.setSetupPhase(false);
        primitive2.setAfterProcessPhase(true);
        primitive2.setAutoEnd(true);

        PrimitiveFactory factory = mock(PrimitiveFactory.class);
        // Execute primitives
        Thread th = this.platformMocker.getPlatform().execute(new MiddlewarePrimitive[] { primitive1, primitive2 }, factory, SINGLE, "handle1");

        // wait
        th.join();

        // Each primitive's setUp and afterProcess calls follow its own flags, and process is
        // called on both.
        verify(primitive1).setUp();
        verify(primitive1).process();
        verify(primitive1, never()).afterProcess();

        verify(primitive2, never()).setUp();
        verify(primitive2).process();
        verify(primitive2).afterProcess();

    }
}
