/*
 * An ArrayList that also serves as an ILineList. Its factories size the array to the source
 * length, it adds in bulk from arrays and enumerations, and it has helpers for the last element,
 * truncation, keeping matches and getting the single element.
 */
package com.e1c.core.collection;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.function.Function;

import com.e1c.base.collection.ILineList;
import com.e1c.base.funcs.Predicate;

/**
 * A growable list on an array.
 */
public class LineList<T> extends ArrayList<T> implements ILineList<T> {

	private static final long serialVersionUID = 1L;

	public LineList() {
	}

	public LineList(int initialCapacity) {
		super(initialCapacity);
	}

	@SafeVarargs
	public static <T> LineList<T> of(T... items) {
		LineList<T> list = new LineList<>(items.length);
		list.addAll(items);
		return list;
	}

	public static <T> LineList<T> copy(Collection<? extends T> items) {
		LineList<T> list = new LineList<>(items.size());
		list.addAll(items);
		return list;
	}

	/** A list of {@code convert} applied to each item. */
	public static <R> LineList<R> copy(Object[] items, Function<Object, ? extends R> convert) {
		LineList<R> list = new LineList<>(items.length);
		for (Object item : items) {
			list.add(convert.apply(item));
		}
		return list;
	}

	public void addAll(T[] items) {
		Collections.addAll(this, items);
	}

	public void addAll(Enumeration<? extends T> items) {
		while (items.hasMoreElements()) {
			add(items.nextElement());
		}
	}

	@Override
	public T last() {
		// On an empty list, get(-1) throws IndexOutOfBoundsException.
		return get(size() - 1);
	}

	@Override
	public void shrinkTo(int newSize) {
		// Removes every element from newSize onward through the sublist view. For example, size 5
		// with newSize 2 removes indexes 2 to 4, and newSize equal to size removes nothing.
		subList(newSize, size()).clear();
	}

	@Override
	public void filter(Predicate<? super T> filter) {
		// The predicate names what stays, so it is negated for removeIf, which drops the elements
		// that match.
		removeIf(item -> !filter.test(item));
	}

	@Override
	public int knownSize() {
		return size();
	}

	@Override
	public T single() {
		if (size() != 1) {
			throw new IllegalStateException("The list holds " + size() + " elements, not one.");
		}
		return get(0);
	}

	@Override
	public Enumeration<T> getEnumeration() {
		return Collections.enumeration(this);
	}
}
