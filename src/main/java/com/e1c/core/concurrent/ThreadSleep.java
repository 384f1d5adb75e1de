package com.e1c.core.concurrent;

import java.util.concurrent.CancellationException;

/**
 * Pauses of the current thread.
 */
public final class ThreadSleep {

	private ThreadSleep() {
	}

	/** Sleeps; an interruption ends the sleep early and leaves the thread's interrupt flag set. */
	public static void silent(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/** Sleeps; an interruption (before or during the sleep) throws {@link CancellationException}. */
	public static void cancelable(long millis) {
		silent(millis);
		ThreadTools.checkCancelRequested();
	}
}
