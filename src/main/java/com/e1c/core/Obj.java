package com.e1c.core;

import com.e1c.core.exception.ErrorTools;

/**
 * Helpers for objects.
 */
public final class Obj {

	private Obj() {
	}

	/** Creates an instance of the type through its no-argument constructor. */
	public static Object newInstance(Class<?> type) {
		try {
			return type.getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw ErrorTools.smartWrap(e);
		}
	}
}
