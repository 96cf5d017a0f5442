/*
 * Checks the per-handle thread caching of getThread on a partial mock of SynchronousConnection. In
 * each test, newThread is stubbed to return thread1 on its first call and thread2 on any later
 * call, so the order of results shows how many threads were created. A repeated handle is expected
 * to get back the thread already made for it. A new handle is expected to get the next one,
 * whether getThread is called with one argument or with a boolean second argument.
 */
package org.ow2.choreos.xsa.xsb.platforms.apis.generic.connections.tests;

import org.hamcrest.MatcherAssert;
import org.hamcrest.core.IsSame;
import org.junit.Test;
import org.mockito.Mockito;
import org.ow2.choreos.xsa.xsb.gaPrimitives.GAMessageFactory;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.SystemFactory;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.connections.ConnectionThread;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.connections.SynchronousConnection;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.exceptions.ChoreosInternalException;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.exceptions.ConnectionException;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.exceptions.UnknownIdException;
import org.ow2.choreos.xsa.xsb.platforms.apis.tests.utils.ChoreosTest;
import org.ow2.choreos.xsa.xsb.utils.mocks.HyperPowerMockito;
import org.ow2.choreos.xsa.xsb.utils.mocks.PartialMockAbstractClassAnswer;
import org.powermock.api.mockito.PowerMockito;

public class TestSynchronousConnection extends ChoreosTest {

	/* Unit tests */

	@Test
	public void test1 () throws ConnectionException, ChoreosInternalException {
		
		// Builds logger
		buildLogger(
				TestSynchronousConnection.class,
				SystemFactory.class
		);
		
		// Builds spied GAMessage factory
		SystemFactory.gaMessageFactory = Mockito.spy(new GAMessageFactory());
		
		// Builds mock of connection
		SynchronousConnection connection = HyperPowerMockito.mock (
				SynchronousConnection.class, 
				new PartialMockAbstractClassAnswer()
		);
		
		// Builds thread mocks
		ConnectionThread thread1 = Mockito.mock(ConnectionThread.class);
		ConnectionThread thread2 = Mockito.mock(ConnectionThread.class);
		
		// Instructs connection behavior
		String s = Mockito.anyString(); 
		// anyString() registers a matcher and returns a placeholder; passing s into newThread
		// inside when() applies that matcher, so the stub answers for every handle with thread1
		// first and thread2 afterwards.
		PowerMockito.when(connection.newThread(s))
			.thenReturn(thread1, thread2);
		
		// Invokes tested method
		ConnectionThread result1 = connection.getThread("handle1");
		ConnectionThread result2 = connection.getThread("handle1");
		
		// Verifies results
		MatcherAssert.assertThat(result1, IsSame.sameInstance(thread1));
		// A second newThread call would have produced thread2, so getting thread1 twice shows the
		// thread for "handle1" is created once and then reused.
		MatcherAssert.assertThat(result2, IsSame.sameInstance(thread1));
		
	}

	/**
	 * Two different handles each need a thread of their own, so newThread runs twice and the
	 * results follow the stub's order.
	 */
	@Test
	public void test2 () throws ConnectionException, ChoreosInternalException {
		
		// Builds logger
		buildLogger(
				TestSynchronousConnection.class,
				SystemFactory.class
		);
		
		// Builds spied GAMessage factory
		SystemFactory.gaMessageFactory = Mockito.spy(new GAMessageFactory());
		
		// Builds mock of connection
		SynchronousConnection connection = HyperPowerMockito.mock (
				SynchronousConnection.class, 
				new PartialMockAbstractClassAnswer()
		);
		
		// Builds thread mocks
		ConnectionThread thread1 = Mockito.mock(ConnectionThread.class);
		ConnectionThread thread2 = Mockito.mock(ConnectionThread.class);
		
		// Instructs connection behavior
		String s = Mockito.anyString(); 
		PowerMockito.when(connection.newThread(s))
			.thenReturn(thread1, thread2);
		
		// Invokes tested method
		ConnectionThread result1 = connection.getThread("handle1");
		ConnectionThread result2 = connection.getThread("handle2");
		
		// Verifies results
		MatcherAssert.assertThat(result1, IsSame.sameInstance(thread1));
		// thread2 here shows that "handle2" did not reuse the thread created for "handle1".
		MatcherAssert.assertThat(result2, IsSame.sameInstance(thread2));
		
	}

	/**
	 * Mixes the one-argument getThread with the two-argument form, passing false for the same
	 * handle.
	 */
	@Test
	public void test3 () throws ConnectionException, UnknownIdException, ChoreosInternalException {
		
		// Builds logger
		buildLogger(
				TestSynchronousConnection.class,
				SystemFactory.class
		);
		
		// Builds spied GAMessage factory
		SystemFactory.gaMessageFactory = Mockito.spy(new GAMessageFactory());
		
		// Builds mock of connection
		SynchronousConnection connection = HyperPowerMockito.mock (
				SynchronousConnection.class, 
				new PartialMockAbstractClassAnswer()
		);
		
		// Builds thread mocks
		ConnectionThread thread1 = Mockito.mock(ConnectionThread.class);
		ConnectionThread thread2 = Mockito.mock(ConnectionThread.class);
		
		// Instructs connection behavior
		String s = Mockito.anyString(); 
		PowerMockito.when(connection.newThread(s))
			.thenReturn(thread1, thread2);
		
		// Invokes tested method
		ConnectionThread result1 = connection.getThread("handle1");
		ConnectionThread result2 = connection.getThread("handle1", false);
		
		// Verifies results
		MatcherAssert.assertThat(result1, IsSame.sameInstance(thread1));
		// The call with false still returns the thread made by the first call instead of asking
		// newThread for another.
		MatcherAssert.assertThat(result2, IsSame.sameInstance(thread1));
		
	}

	/**
	 * Uses the two-argument form with true for two distinct handles.
	 */
	@Test
	public void test4 () throws ConnectionException, UnknownIdException, ChoreosInternalException {
		
		// Builds logger
		buildLogger(
				TestSynchronousConnection.class,
				SystemFactory.class
		);
		
		// Builds spied GAMessage factory
		SystemFactory.gaMessageFactory = Mockito.spy(new GAMessageFactory());
		
		// Builds mock of connection
		SynchronousConnection connection = HyperPowerMockito.mock (
				SynchronousConnection.class, 
				new PartialMockAbstractClassAnswer()
		);
		
		// Builds thread mocks
		ConnectionThread thread1 = Mockito.mock(ConnectionThread.class);
		ConnectionThread thread2 = Mockito.mock(ConnectionThread.class);
		
		// Instructs connection behavior
		String s = Mockito.anyString(); 
		PowerMockito.when(connection.newThread(s))
			.thenReturn(thread1, thread2);
		
		// Invokes tested method
		ConnectionThread result1 = connection.getThread("handle1", true);
		ConnectionThread result2 = connection.getThread("handle2", true);
		
		// Verifies results
		MatcherAssert.assertThat(result1, IsSame.sameInstance(thread1));
		// With true, distinct handles still receive distinct threads, in creation order.
		MatcherAssert.assertThat(result2, IsSame.sameInstance(thread2));
		
	}
	
}
