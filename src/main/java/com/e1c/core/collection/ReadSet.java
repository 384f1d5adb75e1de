/*
 * Wraps a set without copying it and answers membership and iteration from it; the set stays
 * changeable through innerSet.
 */
package com.e1c.core.collection;

import java.util.Iterator;
import java.util.Set;

import com.e1c.base.collection.IReadSet;

/**
 * A read-only view of a set.
 */
public class ReadSet<T> implements IReadSet<T> {

	private final Set<T> set;

	public ReadSet(Set<T> set) {
		this.set = set;
	}

	@SafeVarargs
	public static <T> ReadSet<T> of(T... items) {
		// Builds a new HashSet, so duplicate items collapse into one.
		return new ReadSet<>(SetTools.newSet(items));
	}

	/** The set behind this view. */
	public Set<T> innerSet() {
		return set;
	}

	@Override
	public boolean contains(Object item) {
		return set.contains(item);
	}

	@Override
	public Iterator<T> iterator() {
		return set.iterator();
	}
}
