package com.e1c.core.concurrent;

import java.util.concurrent.CancellationException;

/**
 * Helpers for the current thread.
 */
public final class ThreadTools {

	private ThreadTools() {
	}

	/** Throws {@link CancellationException} when the current thread was interrupted; the flag stays set. */
	public static void checkCancelRequested() {
		if (Thread.currentThread().isInterrupted()) {
			throw new CancellationException("The operation was cancelled: the thread was interrupted.");
		}
	}
}
