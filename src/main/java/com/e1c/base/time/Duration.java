/*
 * Wraps a millisecond count, with one shared ZERO instance for zero spans, and prints itself in
 * the ISO-8601 duration form used by java.time.
 */
package com.e1c.base.time;

/**
 * A span of time, counted in milliseconds.
 */
public final class Duration {

	public static final Duration ZERO = new Duration(0);

	private final long millis;

	private Duration(long millis) {
		this.millis = millis;
	}

	public static Duration ofMillis(long millis) {
		return millis == 0 ? ZERO : new Duration(millis);
	}

	/**
	 * An overflowing product throws ArithmeticException instead of wrapping around; for example, 3
	 * seconds gives 3000 ms.
	 */
	public static Duration ofSeconds(long seconds) {
		return ofMillis(Math.multiplyExact(seconds, 1000L));
	}

	public boolean isZero() {
		return millis == 0;
	}

	public long toMillis() {
		return millis;
	}

	@Override
	public String toString() {
		return java.time.Duration.ofMillis(millis).toString();
	}
}
