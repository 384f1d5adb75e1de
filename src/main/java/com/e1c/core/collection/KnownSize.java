package com.e1c.core.collection;

import java.util.Collection;

/**
 * Helpers for counts known in advance.
 */
public final class KnownSize {

	private KnownSize() {
	}

	/** The number of elements when it is known without enumerating them, else -1. */
	public static int getKnownSize(Iterable<?> items) {
		return items instanceof Collection ? ((Collection<?>)items).size() : -1;
	}
}
