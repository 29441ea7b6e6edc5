/*
 * Runs each non-null element passed to enqueue through a Consumer on one background worker thread.
 * The worker is started lazily by enqueue and ends after the queue stays empty for idleTimeout.
 * The queue object is the lock and monitor for both sides: enqueue offers and notifies under it,
 * and the worker waits, polls and clears consumerThread under it, so a later enqueue starts a
 * fresh worker. Only the first worker ever started sleeps three seconds before draining.
 */
package com.cm.base.infoc.base;

import com.cm.base.infoc.util.LogUtil;

import java.util.LinkedList;
import java.util.Queue;

public final class ConsumerQueue<E> {
	public interface Consumer<E> {
		void accept(E value);
	}

	static final class Builder<E> {
		Consumer<E> consumer = null;

		Builder() {
		}

		ConsumerQueue<E> build() {
			return new ConsumerQueue<E>(this);
		}
	}

	/**
	 * The time in ms that the worker waits on an empty queue before it exits.
	 */
	int idleTimeout = 17 * 1000;
	final Consumer<E> consumer;

	boolean startDelayPending = true; // delay 3 seconds for the first enqueue.
	Thread consumerThread = null;
	final Queue<E> queue = new LinkedList<E>();

	private ConsumerQueue(Builder<E> builder) {
		this.consumer = builder.consumer;
	}

	public final void enqueue(E e) {
		if (e == null) {
			return;
		}

		synchronized (queue) {
			queue.offer(e);
			// The exiting worker clears consumerThread while holding this same lock, so this check
			// cannot miss a worker that is about to exit.
			if (consumerThread == null) {
				consumerThread = new Thread() {
					@Override
					public final void run() {
						LogUtil.d( "创建消费队列线程");
						if (startDelayPending) {
							startDelayPending = false;
							try {
								Thread.sleep(3 * 1000);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}

						while (true) {
							E value;
							synchronized (queue) {
								if (queue.isEmpty()) {
									try {
										queue.wait(idleTimeout);
										if (queue.isEmpty()) {
											consumerThread = null;
											return;
										}
									} catch (InterruptedException e) {
										consumerThread = null;
										return;
									}
								}
								value = queue.poll();
							}

							// The consumer runs outside the lock so enqueue is not blocked while
							// an element is processed; a RuntimeException is logged and the loop
							// goes on to the next element.
							if (consumer != null) {
								try {
									consumer.accept(value);
								} catch (RuntimeException e) {
									LogUtil.printStackTrace(e);
								}
							}
						}
					}

				};
				consumerThread.start();
			}

			queue.notify();
		}
	}

}
