/*
 * Builds HashSets from arrays and from read-only sets.
 */
package com.e1c.core.collection;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import com.e1c.base.collection.IReadSet;

/**
 * Helpers for sets.
 */
public final class SetTools {

	private SetTools() {
	}

	@SafeVarargs
	public static <T> Set<T> newSet(T... items) {
		// A capacity of twice the item count lets the default 0.75 load factor fill the set
		// without a resize; for example, 6 items get capacity 12.
		Set<T> set = new HashSet<>(items.length * 2);
		Collections.addAll(set, items);
		return set;
	}

	public static <T> Set<T> copy(IReadSet<T> items) {
		Set<T> set = new HashSet<>();
		items.forEach(set::add);
		return set;
	}
}
