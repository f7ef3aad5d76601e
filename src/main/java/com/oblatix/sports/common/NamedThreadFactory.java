package com.oblatix.sports.common;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * NamedThreadFactory
 *
 */
public class NamedThreadFactory implements ThreadFactory {

	/**
	 * Counter
	 */
	private final AtomicInteger threadCounter = new AtomicInteger();
	/**
	 * The name of thread
	 */
	private final String namePrefix;
	/**
	 * The priority of thread
	 */
	private final int priority;

	/**
	 * Constructors
	 *
	 * @param namePrefix
	 *            name of thread
	 * @param priority
	 *            priority of thread
	 */
	public NamedThreadFactory(final String namePrefix, final int priority) {
		this.namePrefix = namePrefix;
		this.priority = priority;
	}

	/**
	 * Create new thread
	 *
	 * @param runnable run
	 */
	@Override
	public Thread newThread(final Runnable runnable) {
		// Names run prefix-0, prefix-1 and so on, counted per factory instance.
		return new Thread(runnable, namePrefix + "-" + threadCounter.getAndIncrement()) {
			@Override
			public void run() {
				// Set inside run because Process.setThreadPriority applies to the calling thread,
				// which exists only once started.
				android.os.Process.setThreadPriority(priority);
				super.run();
			}
		};
	}
}
