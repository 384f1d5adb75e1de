package com.e1c.base.exception;

/**
 * An object of a type that the code does not handle.
 */
public class UnknownObjectException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public UnknownObjectException(Class<?> type) {
		super("Unknown object type: " + type.getName());
	}
}
