package com.e1c.core.exception;

import com.e1c.base.exception.ErrorWrap;

/**
 * Helpers for throwing checked exceptions where they cannot be declared.
 */
public final class ErrorTools {

	private ErrorTools() {
	}

	/**
	 * For {@code throw ErrorTools.smartWrap(e)}: a runtime exception comes back unchanged,
	 * a checked one wrapped in an unchecked exception whose cause it is.
	 */
	public static RuntimeException smartWrap(Throwable error) {
		return ErrorWrap.toRuntimeException(error);
	}
}
