/*
 * Tests how a mocked Platform runs middleware primitives under the thread-scheduling modes SINGLE,
 * CREATE, NEXT and END. The checks cover which thread runs each primitive, whether the primitive
 * shows up in the platform's pending map while it waits, and whether that map is empty once
 * primitives end, fail or abort. Each test builds primitives with buildPrimitive, hands them to
 * platform.execute, and releases them by notifying their end synchronizer before joining the
 * returned thread. setUp rebuilds the platform, the mocker and a mock PrimitiveFactory before
 * every test, so no test sees another's pending entries.
 */
package org.ow2.choreos.xsa.xsb.platforms.apis.generic.tests;

import java.util.Map;

import junit.framework.Assert;

import org.hamcrest.MatcherAssert;
import org.hamcrest.Matcher;
import org.hamcrest.collection.IsArrayContainingInOrder;
import org.hamcrest.collection.IsEmptyMap;
import org.hamcrest.core.IsSame;
import org.junit.Before;
import org.junit.Test;
import org.mockito.Mockito;
import org.mockito.internal.util.reflection.Whitebox;
import org.ow2.choreos.xsa.xsb.gaPrimitives.GAMessageFactory;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.Platform;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.PrimitiveFactory;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.SystemFactory;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.ThreadScheduling;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.data.ChoreosException;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.data.PrimitiveException;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.exceptions.UnknownIdException;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.primitives.MiddlewarePrimitive;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.synchronization.Status;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.synchronization.Synchronizer;
import org.ow2.choreos.xsa.xsb.platforms.apis.tests.utils.ChoreosTest;
import org.ow2.choreos.xsa.xsb.platforms.apis.tests.utils.PlatformMocker;

public class TestPrimitiveExcecution extends ChoreosTest {

    protected PlatformMocker platformMocker;
    protected Platform platform;
    protected PrimitiveFactory primitiveFactory;

    @Before
    public void setUp() throws Exception {
	this.buildLogger(TestPrimitiveExcecution.class, SystemFactory.class);
	// SystemFactory.gaMessageFactory is a static field shared by all tests, so it is replaced on
	// every setUp; the spy wraps a real GAMessageFactory so real behaviour runs while calls stay
	// verifiable.
	SystemFactory.gaMessageFactory = Mockito.spy(new GAMessageFactory());

	platformMocker = this.buildPlatformMocker(false, false, false);
	platformMocker.mockPlatform();
	platform = platformMocker.getPlatform();
	primitiveFactory = Mockito.mock(PrimitiveFactory.class);
    }

    /**
     * Builds a partial mock that runs real MiddlewarePrimitive methods except getIds and process;
     * the single id it reports is the key the tests later read from getPendingPrimitives.
     */
    protected MiddlewarePrimitive buildPrimitive(String id)
	    throws ChoreosException {
	String[] ids = { id };
	Synchronizer endPrim = new Synchronizer("end primitive");
	MiddlewarePrimitive primitive = Mockito.mock(MiddlewarePrimitive.class,
		Mockito.CALLS_REAL_METHODS);
	// doReturn is used instead of when(...).thenReturn because with CALLS_REAL_METHODS the latter
	// would invoke the real getIds while stubbing.
	Mockito.doReturn(ids).when(primitive).getIds();
	// Mockito creates the mock without running a constructor, so endPrimitive would otherwise be
	// null; the tests end each primitive through this synchronizer.
	Whitebox.setInternalState(primitive, "endPrimitive", endPrim);
	primitive.setAutoEnd(false);
	Mockito.doNothing().when(primitive).process();
	// init runs only after getIds and process are stubbed, so any calls it makes to them hit the
	// stubs.
	primitive.init("exchange1", 0);
	return primitive;
    }

    @Test
    public void testSingle() throws ChoreosException, InterruptedException {
	MiddlewarePrimitive primitive = buildPrimitive("primId3");
	// The pending map is read straight after execute and before the end is notified, so the
	// primitive is still registered at that point.
	Thread th = platform.execute(primitive, primitiveFactory,
		ThreadScheduling.SINGLE, "handle2");
	MiddlewarePrimitive[] pending = platform.getPendingPrimitives().get(
		"primId3");

	Assert.assertEquals(0, platformMocker.getThreads().size());

	// Stop the primitive
	primitive.getEndPrimitive().notifyOn(true);
	// The pending map is checked for emptiness only after the platform thread has finished, which
	// happens once the end is notified.
	th.join();

	// The array captured before the stop holds exactly this primitive, and the map read afterwards
	// is empty.
	MatcherAssert.assertThat(pending,
		IsArrayContainingInOrder
			.arrayContaining((Matcher) IsSame
				.sameInstance(primitive)));
	Map<String, MiddlewarePrimitive[]> pendings = platform
		.getPendingPrimitives();
	MatcherAssert.assertThat(pendings, IsEmptyMap.empty());
    }

    @Test
    public void testMultipleSingle() throws ChoreosException,
	    InterruptedException {
	// Both primitives report the same id, so they share one pending entry, in the order they were
	// passed to execute.
	MiddlewarePrimitive primitive1 = buildPrimitive("primId");
	MiddlewarePrimitive primitive2 = buildPrimitive("primId");

	Thread th = platform.execute(new MiddlewarePrimitive[] { primitive1,
		primitive2 }, primitiveFactory, ThreadScheduling.SINGLE,
		"handle1");
	Map<String, MiddlewarePrimitive[]> pendings = platform
		.getPendingPrimitives();
	MiddlewarePrimitive[] pending = pendings.get("primId");

	Assert.assertEquals(0, platformMocker.getThreads().size());

	// Stop the primitives
	System.out.println("test");
	// Each primitive has its own synchronizer, and the test releases both before joining the
	// single thread that runs them.
	primitive1.getEndPrimitive().notifyOn(false);
	primitive2.getEndPrimitive().notifyOn(false);
	th.join();

	MatcherAssert.assertThat(
		pending,
		IsArrayContainingInOrder.arrayContaining(
			(Matcher) IsSame
				.sameInstance(primitive1),
			(Matcher) IsSame
				.sameInstance(primitive2)));
	pendings = platform.getPendingPrimitives();
	MatcherAssert.assertThat(pendings, IsEmptyMap.empty());
    }

    @Test
    public void testSingleFailed() throws ChoreosException, InterruptedException {
	MiddlewarePrimitive primitive = buildPrimitive("primId3");

	// With execute throwing, no end is ever notified, yet the thread must still terminate and
	// leave the pending map empty.
	Mockito.doThrow(PrimitiveException.class).when(primitive).execute();

	Thread th = platform.execute(primitive, primitiveFactory, ThreadScheduling.SINGLE,
		"handle2");
	th.join();
	Map<String, MiddlewarePrimitive[]> pendings = platform
		.getPendingPrimitives();
	MatcherAssert.assertThat(pendings, IsEmptyMap.empty());
    }

    @Test
    public void testSinglePendingAborted() throws ChoreosException,
	    InterruptedException {
	MiddlewarePrimitive primitive = buildPrimitive("primId3");

	primitive.setAutoEnd(false);
	// The status is forced to PENDING before execution, so the only way out is the later
	// stopPrimitive call.
	primitive.setStatus(Status.PENDING);

	Thread th = platform.execute(primitive, primitiveFactory, ThreadScheduling.SINGLE,
		"handle2");
	// The 200 ms pause gives the platform thread time to start the primitive before stopPrimitive
	// ends it.
	Thread.sleep(200);
	primitive.stopPrimitive();

	th.join();
	Map<String, MiddlewarePrimitive[]> pendings = platform
		.getPendingPrimitives();
	MatcherAssert.assertThat(pendings, IsEmptyMap.empty());
    }

    @Test
    public void testMultipleSingleFailed() throws ChoreosException,
	    InterruptedException {
	MiddlewarePrimitive primitive1 = buildPrimitive("primId");
	MiddlewarePrimitive primitive2 = buildPrimitive("primId");

	// Only the first primitive fails; the verifies below expect the batch to stop there, so
	// primitive2.execute is never called.
	Mockito.doThrow(PrimitiveException.class).when(primitive1).execute();

	Thread th = platform.execute(new MiddlewarePrimitive[] { primitive1,
		primitive2 }, primitiveFactory, ThreadScheduling.SINGLE,
		"handle2");
	th.join();
	Map<String, MiddlewarePrimitive[]> pendings = platform
		.getPendingPrimitives();
	MatcherAssert.assertThat(pendings, IsEmptyMap.empty());
	Mockito.verify(primitive1).execute();
	Mockito.verify(primitive2, Mockito.never()).execute();
    }

    @Test
    public void testCreate() throws ChoreosException, InterruptedException {
	MiddlewarePrimitive primitive1 = buildPrimitive("primId1");
	MiddlewarePrimitive primitive2 = buildPrimitive("primId2");

	// Returning PENDING keeps each primitive registered until its end synchronizer is notified.
	Mockito.doReturn(Status.PENDING).when(primitive1).execute();
	Mockito.doReturn(Status.PENDING).when(primitive2).execute();

	// CREATE opens a thread tied to the handle "handle1"; the END call with the same handle is
	// expected to return that same thread rather than a new one.
	Thread th1 = platform.execute(primitive1, primitiveFactory,
		ThreadScheduling.CREATE, "handle1");

	Thread th2 = platform.execute(primitive2, primitiveFactory,
		ThreadScheduling.END, "handle1");

	// The result is discarded.
	platform.getPendingPrimitives();

	MiddlewarePrimitive[] pending = platform.getPendingPrimitives().get(
		"primId1");
	Assert.assertSame(primitive1, pending[0]);

	Assert.assertSame(th1, th2);
	primitive1.getEndPrimitive().notifyOn(false);

	// After primitive1 is released, the primId2 entry is expected to hold primitive2.
	pending = platform.getPendingPrimitives().get("primId2");
	Assert.assertSame(primitive2, pending[0]);
	primitive2.getEndPrimitive().notifyOn(false);
	// Joining th1 covers both primitives, since th1 and th2 are the same thread.
	th1.join();
	Mockito.verify(primitive1).execute();
	Mockito.verify(primitive2).execute();
    }

    @Test
    public void testCreate2() throws ChoreosException, InterruptedException {
	MiddlewarePrimitive primitive1 = buildPrimitive("primId1");
	MiddlewarePrimitive primitive2 = buildPrimitive("primId2");

	Mockito.doReturn(Status.PENDING).when(primitive1).execute();
	Mockito.doReturn(Status.PENDING).when(primitive2).execute();

	Thread th1 = platform.execute(primitive1, primitiveFactory,
		ThreadScheduling.CREATE, "handle1");

	platform.getPendingPrimitives();

	MiddlewarePrimitive[] pending = platform.getPendingPrimitives().get(
		"primId1");
	Assert.assertSame(primitive1, pending[0]);
	primitive1.getEndPrimitive().notifyOn(false);
	// Here END is submitted only after primitive1 has ended and 200 ms have passed, and the handle
	// must still accept it; the thread returned by execute is ignored.
	Thread.sleep(200);

	platform.execute(primitive2, primitiveFactory, ThreadScheduling.END,
		"handle1");

	pending = platform.getPendingPrimitives().get("primId2");
	Assert.assertSame(primitive2, pending[0]);

	primitive2.getEndPrimitive().notifyOn(false);
	// Both execute calls are verified after joining th1, so primitive2 ran on the thread that
	// CREATE opened.
	th1.join();
	Mockito.verify(primitive1).execute();
	Mockito.verify(primitive2).execute();
    }

    @Test
    public void testCreateFailed() throws ChoreosException, InterruptedException {
	MiddlewarePrimitive primitive1 = buildPrimitive("primId1");
	MiddlewarePrimitive primitive2 = buildPrimitive("primId2");

	Mockito.doThrow(PrimitiveException.class).when(primitive1).execute();

	Thread th1 = platform.execute(primitive1, primitiveFactory,
		ThreadScheduling.CREATE, "handle1");

	// If END on the handle of a failed CREATE throws UnknownIdException, the test returns and
	// passes at once.
	try {
	    platform.execute(primitive2, primitiveFactory, ThreadScheduling.END,
		    "handle1");
	} catch (UnknownIdException e) {
	    return;
	}

	// Reached only when END did not throw; primitive2 must then never have been executed.
	primitive1.getEndPrimitive().notifyOn(false);
	primitive2.getEndPrimitive().notifyOn(false);
	th1.join();
	Mockito.verify(primitive1).execute();
	Mockito.verify(primitive2, Mockito.never()).execute();
    }

    @Test
    public void testCreateAborted() throws ChoreosException, InterruptedException {
	MiddlewarePrimitive primitive1 = buildPrimitive("primId1");
	MiddlewarePrimitive primitive2 = buildPrimitive("primId2");
	
	// Same flow as testCreateFailed, but the first primitive returns ABORTED instead of throwing.
	Mockito.doReturn(Status.ABORTED).when(primitive1).execute();
	
	Thread th1 = platform.execute(primitive1, primitiveFactory,
		ThreadScheduling.CREATE, "handle1");

	try {
	    platform.execute(primitive2, primitiveFactory, ThreadScheduling.END,
		    "handle1");
	} catch (UnknownIdException e) {
	    return;
	}

	primitive1.getEndPrimitive().notifyOn(false);
	primitive2.getEndPrimitive().notifyOn(false);
	th1.join();
	Mockito.verify(primitive1).execute();
	Mockito.verify(primitive2, Mockito.never()).execute();
    }

    @Test
    public void testCreateNext() throws ChoreosException, InterruptedException {
	MiddlewarePrimitive primitive1 = buildPrimitive("primId1");
	MiddlewarePrimitive primitive2 = buildPrimitive("primId2");
	MiddlewarePrimitive primitive3 = buildPrimitive("primId3");

	Mockito.doReturn(Status.PENDING).when(primitive1).execute();
	Mockito.doReturn(Status.PENDING).when(primitive2).execute();
	Mockito.doReturn(Status.PENDING).when(primitive3).execute();
	
	// CREATE, NEXT and END on one handle chain three primitives onto the thread that CREATE
	// started.
	Thread th1 = platform.execute(primitive1, primitiveFactory,
		ThreadScheduling.CREATE, "handle1");
	Thread th2 = platform.execute(primitive2, primitiveFactory,
		ThreadScheduling.NEXT, "handle1");	
	Thread th3 = platform.execute(primitive3, primitiveFactory,
		ThreadScheduling.END, "handle1");
	
	primitive1.getEndPrimitive().notifyOn(false);
	primitive2.getEndPrimitive().notifyOn(false);
	primitive3.getEndPrimitive().notifyOn(false);

	// All three calls must return the same Thread, and each primitive must have executed once it
	// is joined.
	Assert.assertSame(th1, th2);
	Assert.assertSame(th1, th3);
	
	th1.join();
	
	Mockito.verify(primitive1).execute();
	Mockito.verify(primitive2).execute();
	Mockito.verify(primitive3).execute();
    }
}
