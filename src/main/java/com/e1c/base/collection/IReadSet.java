package com.e1c.base.collection;

/**
 * A read-only set.
 */
public interface IReadSet<T> extends Iterable<T> {

	boolean contains(Object item);
}
