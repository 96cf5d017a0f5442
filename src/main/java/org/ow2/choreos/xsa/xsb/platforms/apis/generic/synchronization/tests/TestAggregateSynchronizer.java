package org.ow2.choreos.xsa.xsb.platforms.apis.generic.synchronization.tests;

import org.hamcrest.MatcherAssert;
import org.hamcrest.core.IsNull;
import org.hamcrest.core.IsSame;
import org.junit.Test;
import org.mockito.Mockito;
import org.ow2.choreos.xsa.xsb.gaPrimitives.Aggregatable;
import org.ow2.choreos.xsa.xsb.gaPrimitives.GAMessageFactory;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.SystemFactory;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.exceptions.SynchronizationException;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.synchronization.AggregateSynchronizer;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.synchronization.ValuedSynchronizer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Ensure the fact that the
 * {@link org.ow2.choreos.xsa.xsb.platforms.apis.generic.synchronization.AggregateSynchronizer
 * AggregateSynchronizer} is not broken.
 * 
 */
public class TestAggregateSynchronizer {

	/**
	 * We ensure the fact that the synchronization of many
	 * {@link org.ow2.choreos.xsa.xsb.platforms.apis.generic.synchronization.ValuedSynchronizer
	 * ValuedSynchronizer} is ok.
	 * 
	 */
	@Test
	public void test1() throws InterruptedException {
		// Resets the static factory shared with other tests to a fresh spy.
		SystemFactory.gaMessageFactory = Mockito
				.spy(new GAMessageFactory());

		// Creating the synchronizer.
		ValuedSynchronizer<Aggregatable> sync1 = new ValuedSynchronizer<Aggregatable>(
				"sync1");
		ValuedSynchronizer<Aggregatable> sync2 = new ValuedSynchronizer<Aggregatable>(
				"sync2");
		// Mocks: aggregate() records the call but does nothing, so the result is still agg1
		// itself.
		Aggregatable agg1 = Mockito.mock(Aggregatable.class);
		Aggregatable agg2 = Mockito.mock(Aggregatable.class);

		// Creating the notifier.
		Publisher pub1 = new Publisher(sync1, agg1);
		Publisher pub2 = new Publisher(sync2, agg2);

		// Creating the consumer.
		Consumer cons = new Consumer(new ValuedSynchronizer[] { sync1,
				sync2 }, -1, "handle1");

		// We start the consumer.
		cons.start();

		// We send the notification.
		pub1.start();

		// The pause makes sync1 be notified before pub2 even starts; the test then expects agg1 as
		// the result with agg2 aggregated into it.
		Thread.sleep(100);

		pub2.start();

		// We wait the end of the processing.
		cons.join();

		// We check the processing.
		Mockito.verify(agg1).aggregate(agg2);
		// Reading the field after join() sees the value written by the consumer thread.
		MatcherAssert.assertThat(cons.getNotification(),
				IsSame.sameInstance(agg1));
	}

	/**
	 * We ensure the fact that we have the expected result when the
	 * synchronization fails.
	 * 
	 */
	@Test
	public void test2() throws InterruptedException {
		SystemFactory.gaMessageFactory = Mockito
				.spy(new GAMessageFactory());

		// Creating the synchronizer.
		ValuedSynchronizer<Aggregatable> sync1 = new ValuedSynchronizer<Aggregatable>(
				"sync1");
		ValuedSynchronizer<Aggregatable> sync2 = new ValuedSynchronizer<Aggregatable>(
				"sync2");
		Aggregatable agg1 = Mockito.mock(Aggregatable.class);
		Aggregatable agg2 = Mockito.mock(Aggregatable.class);

		// Creating the notifier.
		Publisher pub1 = new Publisher(sync1, agg1);
		// This publisher is never started, so sync2 is never notified and the timed wait must
		// fail.
		new Publisher(sync2, agg2);

		// Creating the consumer.
		Consumer cons = new Consumer(new ValuedSynchronizer[] { sync1,
				sync2 }, 100, "handle1");

		// We start the consumer.
		cons.start();

		// We send the notification.
		pub1.start();

		// We wait the end of the processing.
		cons.join();

		// We check the fact that we obtain the expected result.
		MatcherAssert.assertThat(cons.getNotification(),
				IsNull.nullValue());
	}

	/**
	 * We ensure the fact that the synchronization of many
	 * {@link org.ow2.choreos.xsa.xsb.platforms.apis.generic.synchronization.ValuedSynchronizer
	 * ValuedSynchronizer} is ok.
	 * 
	 */
	@Test
	public void test3() throws InterruptedException {
		SystemFactory.gaMessageFactory = Mockito
				.spy(new GAMessageFactory());

		// Creating the synchronizer.
		ValuedSynchronizer<Aggregatable> sync1 = new ValuedSynchronizer<Aggregatable>(
				"sync1");
		ValuedSynchronizer<Aggregatable> sync2 = new ValuedSynchronizer<Aggregatable>(
				"sync2");
		Aggregatable agg1 = Mockito.mock(Aggregatable.class);
		Aggregatable agg2 = Mockito.mock(Aggregatable.class);

		// Creating the notifier.
		Publisher pub1 = new Publisher(sync1, agg1);
		Publisher pub2 = new Publisher(sync2, agg2);

		// Creating the consumer.
		Consumer cons = new Consumer(new ValuedSynchronizer[] { sync1,
				sync2 }, -1, "handle1");

		// We send the notification.
		pub1.start();

		// Both publishers notify before the consumer starts waiting, checking that values given
		// earlier are still delivered.
		Thread.sleep(100);

		pub2.start();

		// Gives pub2 time to notify before the consumer begins waiting.
		Thread.sleep(100);

		// We start the consumer.
		cons.start();

		// We wait the end of the processing.
		cons.join();

		// We check the processing.
		Mockito.verify(agg1).aggregate(agg2);
		MatcherAssert.assertThat(cons.getNotification(),
				IsSame.sameInstance(agg1));
	}

	/**
	 * This class is used to send the value of the publisher.
	 * 
	 */
	public class Publisher extends Thread {

		private ValuedSynchronizer<Aggregatable> sync;

		private Aggregatable data;

		private Logger logger = LoggerFactory.getLogger("publisher");

		public Publisher(ValuedSynchronizer<Aggregatable> sync,
				Aggregatable data) {
			this.sync = sync;
			this.data = data;
		}

		@Override
		public void run() {
			this.logger.info("send a notification");
			this.sync.notifyOn(this.data, true);
			this.logger.info("The consumer has been notified");
		}
	}

	/**
	 * This class is used to wait the notification.
	 * 
	 */
	public class Consumer extends Thread {

		private AggregateSynchronizer<Aggregatable> sync;

		private int timeout;

		/**
		 * Written by the consumer thread; stays null when the wait throws.
		 */
		private Aggregatable notification;

		private Logger logger = LoggerFactory.getLogger("consumer");

		private String handle;

		public Consumer(ValuedSynchronizer<Aggregatable>[] sync,
				int timeout, String handle) {
			// Waits on all given ValuedSynchronizers together under the name "join".
			this.sync = new AggregateSynchronizer<Aggregatable>("join", sync);
			this.timeout = timeout;
			this.handle = handle;
		}

		public Aggregatable getNotification() {
			return this.notification;
		}

		public AggregateSynchronizer<Aggregatable> getSync() {
			return this.sync;
		}

		@Override
		public void run() {
			this.logger.info("Wait on a notification");
			// -1 selects the wait without a timeout; any other value is passed on as the timeout.
			if (this.timeout == -1) {
				try {
					this.notification = this.sync.waitOn(this.handle);
				} catch (SynchronizationException e) {
					// Only the stack trace is printed, so notification stays null and the test's
					// assertions report the failure.
					e.printStackTrace();
				}
			} else {
				try {
					this.notification = this.sync
							.waitOn(this.handle, this.timeout);
				} catch (SynchronizationException e) {
					// We do nothing.
				}
			}
			this.logger.info("Received the notification");
		}

	}

}
