/*
 * Runs Platform's real methods to check the handle life cycle. A SetHandlePrimitive executed with
 * CREATE registers the definition under its handle and starts a thread for it. An
 * EndHandlePrimitive executed with END for the same handle ends that thread and removes both
 * entries. Ending a handle that was never created throws UnknownIdException. The platform's
 * private executionThreads map is read by reflection to check the thread bookkeeping.
 */
package org.ow2.choreos.xsa.xsb.platforms.apis.generic.integrationTests;

import static junit.framework.Assert.assertNotNull;
import static junit.framework.Assert.assertNull;
import static junit.framework.Assert.assertSame;
import static org.mockito.Mockito.CALLS_REAL_METHODS;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.spy;
import static org.ow2.choreos.xsa.xsb.platforms.apis.generic.ThreadScheduling.CREATE;
import static org.ow2.choreos.xsa.xsb.platforms.apis.generic.ThreadScheduling.END;

import java.util.Map;

import junit.framework.Assert;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.Mock;
import org.mockito.runners.MockitoJUnitRunner;
import org.ow2.choreos.xsa.xsb.gaPrimitives.GAMessageFactory;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.Platform;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.PrimitiveFactory;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.SystemFactory;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.data.ChoreosException;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.exceptions.UnknownIdException;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.primitives.EndHandlePrimitive;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.primitives.SetHandlePrimitive;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.synchronization.Synchronizer;
import org.ow2.choreos.xsa.xsb.platforms.apis.tests.utils.ChoreosTest;
import org.ow2.choreos.xsa.xsb.platforms.apis.tests.utils.PrimitiveMocker;
import org.ow2.choreos.xsa.xsb.specifications.parsers.dl.utils.CachedDefinition;
import org.ow2.choreos.xsa.xsb.specifications.parsers.gaMessage.TSetupGetResponse;
import org.ow2.choreos.xsa.xsb.utils.mocks.HyperPowerMockito;
import org.powermock.reflect.Whitebox;

@RunWith(MockitoJUnitRunner.class)
public class TestHandlingPrimitives extends ChoreosTest {
    /**
     * The primitive factory is a plain mock; these tests only pass it along to execute.
     */
    protected PrimitiveFactory factory = mock(PrimitiveFactory.class);
    /**
     * Platform is mocked with CALLS_REAL_METHODS, so execute and getHandledSystems run their real
     * code.
     */
    protected Platform platform = HyperPowerMockito.mock(Platform.class, CALLS_REAL_METHODS, Synchronizer.class);
    @SuppressWarnings("rawtypes")
    @Mock
    protected CachedDefinition definition;

    @Before
    public void setUp() throws Exception {
        buildLogger(TestHandlingPrimitives.class, SystemFactory.class);
        // gaMessageFactory is a static field, so the spy set here stays in place for later tests
        // until it is replaced again.
        SystemFactory.gaMessageFactory = spy(new GAMessageFactory());

    }

    @Test
    public void setHandleTest() throws ChoreosException, InterruptedException {
        Map<String, Thread> threads = null;

        String handle = "handle1";
        SetHandlePrimitive setHandle = PrimitiveMocker.mockSetHandlePrimitive(definition, handle);
        // Both primitives go through init before execute; "exchange1" and "exchange2" keep the
        // create and end exchanges apart.
        setHandle.init("exchange1", 0);
        platform.execute(setHandle, factory, CREATE, handle);
        // The test blocks until the set-handle response arrives under the key "main-Handle1", or
        // until the 10000 limit runs out, so the checks below see a handle that is already
        // registered.
        TSetupGetResponse response = (TSetupGetResponse) setHandle.getResponseSetHandle().waitOn("main-Handle1", 10000);
        Assert.assertEquals("handle1", response.getHandle());
        assertSame(definition, platform.getHandledSystems().get(handle));
        // executionThreads is private, so Whitebox reads it through reflection to confirm a thread
        // was recorded for the handle.
        threads = (Map<String, Thread>) Whitebox.getInternalState(platform, "executionThreads");
        assertNotNull(threads.get(handle));

        // Setup thread
        Thread thread1 = threads.get(handle);

        // generate the unsetHandle
        EndHandlePrimitive endHandle = PrimitiveMocker.mockEndHandlePrimitive(handle);
        // The thread reference was taken before END because END removes it from the map, which
        // would leave nothing to join afterwards.
        endHandle.init("exchange2", 0);
        platform.execute(endHandle, factory, END, handle);
        // Joining waits for the handle's thread to end, so the removal checks below see the
        // platform's final state.
        thread1.join();

        assertSame(null, platform.getHandledSystems().get(handle));
        threads = (Map<String, Thread>) Whitebox.getInternalState(platform, "executionThreads");

        // check that the thread is removed from the entry
        assertNull(threads.get(handle));

    }

    /**
     * Ending "handle2" while only "handle1" was created must throw UnknownIdException from
     * execute.
     */
    @Test(expected = UnknownIdException.class)
    public void setHandleTestBadId() throws ChoreosException {

        String handle1 = "handle1";
        String handle2 = "handle2";
        SetHandlePrimitive setHandle = PrimitiveMocker.mockSetHandlePrimitive(definition, handle1);
        setHandle.init("exchange1", 0);
        platform.execute(setHandle, factory, CREATE, handle1);
        // The test waits for the response so that handle1 really exists, and the failure can only
        // come from the unknown id.
        TSetupGetResponse response = (TSetupGetResponse) setHandle.getResponseSetHandle().waitOn("main-Handle1", 10000);

        // generate the unsetHandle
        EndHandlePrimitive endHandle = PrimitiveMocker.mockEndHandlePrimitive(handle2);
        endHandle.init("exchange2", 0);
        platform.execute(endHandle, factory, END, handle2);
    }

}
