package com.e1c.core.concurrent;

import com.e1c.base.funcs.BooleanSupplier;

/**
 * Waits for a condition, checking it with growing pauses.
 */
public final class ProgressiveWait {

	private ProgressiveWait() {
	}

	/**
	 * Checks {@code condition} until it comes true or {@code timeoutMillis} pass, pausing between checks
	 * for the successive {@code stepsMillis} (the last step repeats). An interruption ends the wait
	 * and leaves the thread's interrupt flag set. Returns whether the condition came true.
	 */
	public static boolean silent(int timeoutMillis, BooleanSupplier condition, int[] stepsMillis) {
		long deadline = System.currentTimeMillis() + timeoutMillis;
		for (int step = 0; ; ++step) {
			if (condition.get()) {
				return true;
			}
			long left = deadline - System.currentTimeMillis();
			if (left <= 0 || Thread.currentThread().isInterrupted()) {
				return false;
			}
			ThreadSleep.silent(Math.min(left, stepsMillis[Math.min(step, stepsMillis.length - 1)]));
		}
	}
}
