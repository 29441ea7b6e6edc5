/*
 * Drives a ConsumerQueue with a recording consumer to check delivery order, survival after the
 * consumer throws, and restart after the worker exits when idle. Each consumer call records its
 * thread so the test can confirm that one worker handled the first batch and a new one handled the
 * later value.
 */
package com.cm.base.infoc.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConsumerQueueTest {
	@Test
	public void workerHandsValuesOnInOrderAndRestartsAfterIdleExit() throws Exception {
		BlockingQueue<String> got = new LinkedBlockingQueue<String>();
		BlockingQueue<Thread> threads = new LinkedBlockingQueue<Thread>();
		ConsumerQueue.Builder<String> builder = new ConsumerQueue.Builder<String>();
		builder.consumer = value -> {
			threads.add(Thread.currentThread());
			if (value.equals("x")) {
				throw new IllegalStateException(value);
			}
			got.add(value);
		};
		ConsumerQueue<String> queue = builder.build();
		// A short idle timeout lets the worker exit well within the two-second join below.
		queue.idleTimeout = 200;

		long start = System.currentTimeMillis();
		queue.enqueue("a");
		queue.enqueue(null);
		// "x" makes the consumer throw; "b" must still arrive afterwards, so one failure must not
		// stop the worker.
		queue.enqueue("x");
		queue.enqueue("b");
		assertEquals("a", got.poll(5, TimeUnit.SECONDS));
		// Requires at least three seconds to pass before the first value is handed on.
		assertTrue(System.currentTimeMillis() - start >= 3000);
		assertEquals("b", got.poll(1, TimeUnit.SECONDS));
		Thread first = threads.take();
		// The first three consumer calls must all run on the same worker thread.
		assertSame(first, threads.take());
		assertSame(first, threads.take());

		first.join(2000);
		// Once the worker has exited after being idle, the queue must have cleared its thread
		// reference.
		assertNull(queue.consumerThread);
		start = System.currentTimeMillis();
		queue.enqueue("c");
		assertEquals("c", got.poll(1, TimeUnit.SECONDS));
		// The restarted worker must deliver within one second, with no three-second wait like the
		// first start.
		assertTrue(System.currentTimeMillis() - start < 1000);
		assertNotSame(first, threads.take());
	}
}
