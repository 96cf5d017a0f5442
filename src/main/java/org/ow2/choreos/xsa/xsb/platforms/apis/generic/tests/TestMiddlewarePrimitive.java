/*
 * Tests for MiddlewarePrimitive's lifecycle, using a partial mock that runs the class's real code
 * while individual hooks (setUp, process, afterProcess, stopProcess) are stubbed and verified.
 * Each test sets the setup, after-process and auto-end flags, injects an end-of-primitive
 * Synchronizer, then calls init before execute. It checks which phases ran and the resulting
 * Status. Other cases cover failures in each phase, a stop issued from another thread either
 * before execute or while process blocks, and the pending state left when auto-end is off.
 */
package org.ow2.choreos.xsa.xsb.platforms.apis.generic.tests;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.core.IsEqual.equalTo;

import junit.framework.Assert;

import org.hamcrest.core.IsEqual;
import org.junit.Before;
import org.junit.Test;
import org.mockito.Mockito;
import org.mockito.internal.util.reflection.Whitebox;
import org.mockito.invocation.InvocationOnMock;
import org.mockito.stubbing.Answer;
import org.ow2.choreos.xsa.xsb.gaPrimitives.GAMessageFactory;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.SystemFactory;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.data.ChoreosException;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.exceptions.ConnectionException;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.primitives.MiddlewarePrimitive;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.synchronization.Status;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.synchronization.Synchronizer;

public class TestMiddlewarePrimitive {

	@Before
	public void setup() {
		// The factory is a static field shared by every test, so it is replaced with a fresh spy
		// before each one; primitives then use a real GAMessageFactory whose calls can still be
		// stubbed or verified.
		SystemFactory.gaMessageFactory = Mockito.spy(new GAMessageFactory());
	}

	@Test(timeout = 5000)
	public void testSetupAfterDone() throws ChoreosException {
		// With CALLS_REAL_METHODS the lifecycle logic in execute and init is the real one, and
		// only the explicitly stubbed hooks are replaced.
		MiddlewarePrimitive primitive = Mockito.mock(MiddlewarePrimitive.class, Mockito.CALLS_REAL_METHODS);
		primitive.setSetupPhase(true);
		primitive.setAfterProcessPhase(true);
		primitive.setAutoEnd(true);
		// Mockito builds the mock without running a constructor, so endPrimitive would otherwise
		// be unset; the test injects it by reflection because it later waits on it.
		Whitebox.setInternalState(primitive, "endPrimitive", new Synchronizer("end primitive"));

		// process is stubbed to a no-op so only the lifecycle ordering is exercised.
		Mockito.doNothing().when(primitive).process();

		// execution
		primitive.init("exchange1", 0);
		Status result = primitive.execute();

		// Both phase flags are true, so each of the three phases must have been called exactly
		// once.
		Mockito.verify(primitive).setUp();
		Mockito.verify(primitive).process();
		Mockito.verify(primitive).afterProcess();
		// The test expects the end synchronizer to be released once the primitive finishes; the
		// 5000 ms timeout turns a synchronizer that is never released into a failure instead of a
		// hang.
		primitive.getEndPrimitive().waitOn();
		assertThat(result, equalTo(Status.DONE));
	}

	@Test(timeout = 5000)
	public void testDone() throws ChoreosException {
		MiddlewarePrimitive primitive = Mockito.mock(MiddlewarePrimitive.class, Mockito.CALLS_REAL_METHODS);
		// With both phase flags false, execute must skip setUp and afterProcess and run only
		// process.
		primitive.setSetupPhase(false);
		primitive.setAfterProcessPhase(false);
		primitive.setAutoEnd(true);
		Whitebox.setInternalState(primitive, "endPrimitive", new Synchronizer("end primitive"));

		Mockito.doNothing().when(primitive).process();

		// execution
		primitive.init("exchange1", 0);
		Status result = primitive.execute();

		Mockito.verify(primitive, Mockito.never()).setUp();
		Mockito.verify(primitive).process();
		Mockito.verify(primitive, Mockito.never()).afterProcess();
		primitive.getEndPrimitive().waitOn();
		assertThat(result, equalTo(Status.DONE));
	}

	@Test(expected = ChoreosException.class)
	public void testSetupFailed() throws ChoreosException {
		MiddlewarePrimitive primitive = Mockito.mock(MiddlewarePrimitive.class, Mockito.CALLS_REAL_METHODS);
		primitive.setSetupPhase(true);
		primitive.setAfterProcessPhase(true);
		primitive.setAutoEnd(true);
		Whitebox.setInternalState(primitive, "endPrimitive", new Synchronizer("end primitive"));

		// A failure in setUp must surface from execute as a ChoreosException, leave the status
		// FAILED and stop the later phases from running.
		Mockito.doThrow(ConnectionException.class).when(primitive).setUp();

		try {
			primitive.init("exchange1", 0);
			primitive.execute();

		} catch (ChoreosException e) {
			Mockito.verify(primitive).setUp();
			Mockito.verify(primitive, Mockito.never()).process();
			Mockito.verify(primitive, Mockito.never()).afterProcess();
			primitive.getEndPrimitive().waitOn();
			assertThat(primitive.getStatus(), IsEqual.equalTo(Status.FAILED));
			// Rethrowing satisfies the expected exception in the annotation, while the fail below
			// catches the case where execute returns normally.
			throw e;
		}
		Assert.fail();
	}

	@Test(expected = ChoreosException.class)
	public void testProcessFailed() throws ChoreosException {
		MiddlewarePrimitive primitive = Mockito.mock(MiddlewarePrimitive.class, Mockito.CALLS_REAL_METHODS);
		primitive.setSetupPhase(true);
		primitive.setAfterProcessPhase(true);
		primitive.setAutoEnd(true);
		Whitebox.setInternalState(primitive, "endPrimitive", new Synchronizer("end primitive"));

		Mockito.doThrow(ConnectionException.class).when(primitive).process();

		try {
			primitive.init("exchange1", 0);
			primitive.execute();

		} catch (ChoreosException e) {
			Mockito.verify(primitive).setUp();
			Mockito.verify(primitive).process();
			// afterProcess is still expected to run after process fails, so cleanup happens even
			// on failure.
			Mockito.verify(primitive).afterProcess();
			primitive.getEndPrimitive().waitOn();
			assertThat(primitive.getStatus(), IsEqual.equalTo(Status.FAILED));
			throw e;
		}
		Assert.fail();
	}

	@Test(expected = ChoreosException.class, timeout = 5000)
	public void testAfterFailed() throws ChoreosException {
		MiddlewarePrimitive primitive = Mockito.mock(MiddlewarePrimitive.class, Mockito.CALLS_REAL_METHODS);
		primitive.setSetupPhase(true);
		primitive.setAfterProcessPhase(true);
		primitive.setAutoEnd(true);
		Whitebox.setInternalState(primitive, "endPrimitive", new Synchronizer("end primitive"));

		Mockito.doNothing().when(primitive).process();

		// A failure in the last phase alone is enough to mark the primitive FAILED.
		Mockito.doThrow(ConnectionException.class).when(primitive).afterProcess();

		try {
			primitive.init("exchange1", 0);
			primitive.execute();
		} catch (ChoreosException e) {
			Mockito.verify(primitive).setUp();
			Mockito.verify(primitive).process();
			Mockito.verify(primitive).afterProcess();
			primitive.getEndPrimitive().waitOn();
			assertThat(primitive.getStatus(), IsEqual.equalTo(Status.FAILED));
			throw e;
		}
		Assert.fail();
	}

	@Test
	public void testInterruptedProcess() throws ChoreosException, InterruptedException {
		final MiddlewarePrimitive primitive = Mockito.mock(MiddlewarePrimitive.class, Mockito.CALLS_REAL_METHODS);
		primitive.setSetupPhase(true);
		primitive.setAfterProcessPhase(true);
		primitive.setAutoEnd(true);
		Whitebox.setInternalState(primitive, "endPrimitive", new Synchronizer("end primitive"));

		Mockito.doNothing().when(primitive).process();

		primitive.init("exchange1", 0);

		// stopPrimitive runs on another thread before execute is called; the 200 ms sleep is meant
		// to let it finish first.
		Thread th = new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					primitive.stopPrimitive();
				} catch (ChoreosException e) {
					e.printStackTrace();
				}
			};
		});
		th.start();
		Thread.sleep(200);

		// Because the primitive was already stopped, execute must return ABORTED without entering
		// any phase.
		Status result = primitive.execute();
		primitive.getEndPrimitive().waitOn();
		th.join();

		Mockito.verify(primitive, Mockito.never()).setUp();
		Mockito.verify(primitive, Mockito.never()).process();
		Mockito.verify(primitive, Mockito.never()).afterProcess();
		assertThat(result, equalTo(Status.ABORTED));
	}

	@Test
	public void testInterruptedProcess2() throws ChoreosException, InterruptedException {
		final MiddlewarePrimitive primitive = Mockito.mock(MiddlewarePrimitive.class, Mockito.CALLS_REAL_METHODS);
		primitive.setSetupPhase(true);
		primitive.setAfterProcessPhase(true);
		primitive.setAutoEnd(true);
		Whitebox.setInternalState(primitive, "endPrimitive", new Synchronizer("end primitive"));

		final Synchronizer sync = new Synchronizer("waiting");

		// process blocks on the local synchronizer, standing in for long-running work that can
		// only end when stopProcess releases it.
		Mockito.doAnswer(new Answer<Object>() {

			@Override
			public Object answer(InvocationOnMock invocation) throws Throwable {
				sync.waitOn();
				return null;
			}
		}).when(primitive).process();

		// stopProcess releases the blocked process, so the test depends on stopPrimitive calling
		// stopProcess.
		Mockito.doAnswer(new Answer<Object>() {

			@Override
			public Object answer(InvocationOnMock invocation) throws Throwable {
				sync.release();
				return null;
			}
		}).when(primitive).stopProcess();

		primitive.init("exchange1", 0);

		// execute runs on a background thread because it blocks inside process until the main
		// thread stops the primitive.
		Thread th = new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					Status result = primitive.execute();
					assertThat(result, equalTo(Status.ABORTED));
				} catch (ChoreosException e) {
					e.printStackTrace();
				}
			};
		});
		th.start();
		Thread.sleep(200);

		// After a 200 ms wait, process should be blocked; stopPrimitive must interrupt it through
		// stopProcess.
		primitive.stopPrimitive();
		primitive.getEndPrimitive().waitOn();
		th.join();

		Mockito.verify(primitive).setUp();
		Mockito.verify(primitive).process();
		// afterProcess is still expected to run after an interrupted process, while the final
		// status stays ABORTED.
		Mockito.verify(primitive).afterProcess();
		assertThat(primitive.getStatus(), equalTo(Status.ABORTED));
	}

	@Test
	public void testPending() throws ChoreosException {
		MiddlewarePrimitive primitive = Mockito.mock(MiddlewarePrimitive.class, Mockito.CALLS_REAL_METHODS);
		primitive.setSetupPhase(true);
		primitive.setAfterProcessPhase(true);
		// With auto-end off, execute runs all phases but returns PENDING instead of DONE.
		primitive.setAutoEnd(false);
		Whitebox.setInternalState(primitive, "endPrimitive", new Synchronizer("end primitive"));

		Mockito.doNothing().when(primitive).process();

		// execution
		primitive.init("exchange1", 0);
		Status result = primitive.execute();
		assertThat(result, equalTo(Status.PENDING));

		// stopPending completes the pending primitive, moving its status to DONE.
		primitive.stopPending();

		Mockito.verify(primitive).setUp();
		Mockito.verify(primitive).process();
		Mockito.verify(primitive).afterProcess();
		assertThat(primitive.getStatus(), equalTo(Status.DONE));
	}

	@Test
	public void testPendingAborted() throws ChoreosException {
		MiddlewarePrimitive primitive = Mockito.mock(MiddlewarePrimitive.class, Mockito.CALLS_REAL_METHODS);
		primitive.setSetupPhase(true);
		primitive.setAfterProcessPhase(true);
		primitive.setAutoEnd(false);
		Whitebox.setInternalState(primitive, "endPrimitive", new Synchronizer("end primitive"));

		Mockito.doNothing().when(primitive).process();

		// execution
		primitive.init("exchange1", 0);
		Status result = primitive.execute();
		assertThat(result, equalTo(Status.PENDING));

		// Stopping a pending primitive with stopPrimitive instead of stopPending ends it as
		// ABORTED, although all three phases already ran.
		primitive.stopPrimitive();

		Mockito.verify(primitive).setUp();
		Mockito.verify(primitive).process();
		Mockito.verify(primitive).afterProcess();
		assertThat(primitive.getStatus(), equalTo(Status.ABORTED));
	}
}
