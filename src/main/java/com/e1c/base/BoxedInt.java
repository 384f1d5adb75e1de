package com.e1c.base;

/**
 * A mutable int holder, for counters changed from inside lambdas.
 */
public class BoxedInt {

	public int value;

	private BoxedInt(int value) {
		this.value = value;
	}

	public static BoxedInt of(int value) {
		return new BoxedInt(value);
	}
}
