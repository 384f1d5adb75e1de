package com.e1c.base;

/**
 * A mutable long holder, for sums changed from inside lambdas.
 */
public class BoxedLong {

	public long value;

	private BoxedLong(long value) {
		this.value = value;
	}

	public static BoxedLong of(long value) {
		return new BoxedLong(value);
	}
}
