package com.e1c.base.exception;

import java.io.IOException;
import java.io.UncheckedIOException;

/**
 * Turns any throwable into one that need not be declared.
 */
public final class ErrorWrap {

	private ErrorWrap() {
	}

	/**
	 * Returns a runtime exception unchanged; wraps a checked one, keeping it as the cause.
	 * An error is thrown as it is.
	 */
	public static RuntimeException toRuntimeException(Throwable error) {
		if (error instanceof RuntimeException) {
			return (RuntimeException)error;
		}
		if (error instanceof Error) {
			throw (Error)error;
		}
		if (error instanceof IOException) {
			return new UncheckedIOException((IOException)error);
		}
		return new RuntimeException(error);
	}
}
