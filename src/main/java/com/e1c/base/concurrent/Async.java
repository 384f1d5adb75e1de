package com.e1c.base.concurrent;

/**
 * Whether an operation returns before its work is done.
 */
public enum Async {
	/**
	 * The operation returns only after its work is done.
	 */
	Off,
	On
}
