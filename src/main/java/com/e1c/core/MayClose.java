package com.e1c.core;

import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;

import com.e1c.base.collection.IReadList;

/**
 * Closes objects that may be closeable, without letting a failure stop the caller.
 */
public final class MayClose {

	private MayClose() {
	}

	/** Closes the object if it is {@link AutoCloseable}; a failure is dropped. */
	public static void closeOne(Object obj) {
		closeOne(null, obj);
	}

	/**
	 * Closes the object if it is {@link AutoCloseable}; a failure is added to {@code error}
	 * as suppressed (dropped when {@code error} is null). Returns {@code error}.
	 */
	public static <E extends Throwable> E closeOne(E error, Object obj) {
		if (obj instanceof AutoCloseable) {
			try {
				((AutoCloseable)obj).close();
			} catch (Throwable e) {
				if (error != null && error != e) {
					error.addSuppressed(e);
				}
			}
		}
		return error;
	}

	/** Closes every element; failures are dropped. */
	public static void closeAll(IReadList<?> objects) {
		closeAll(null, objects.getEnumeration());
	}

	/** Closes every element; failures are dropped. */
	public static void closeAll(Collection<?> objects) {
		closeAll(null, Collections.enumeration(objects));
	}

	/** Closes every element, adding failures to {@code error} as in {@link #closeOne(Throwable, Object)}. */
	public static <E extends Throwable> E closeAll(E error, Enumeration<?> objects) {
		while (objects.hasMoreElements()) {
			closeOne(error, objects.nextElement());
		}
		return error;
	}
}
