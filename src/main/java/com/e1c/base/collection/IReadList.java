package com.e1c.base.collection;

/**
 * A read-only list.
 */
public interface IReadList<T> extends Enumerable<T> {

	/**
	 * Zero-based, as in List, which ILineList extends alongside this interface.
	 */
	T get(int index);

	int knownSize();

	/** The only element; fails when the list holds not exactly one. */
	T single();
}
