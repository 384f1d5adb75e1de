package com.e1c.base.collection;

import java.util.List;

import com.e1c.base.funcs.Predicate;

/**
 * A growable list.
 */
public interface ILineList<T> extends List<T>, IReadList<T> {

	/** The last element. */
	T last();

	/** Cuts the list down to its first {@code newSize} elements. */
	void shrinkTo(int newSize);

	/** Keeps in place only the elements that the filter accepts. */
	void filter(Predicate<? super T> filter);
}
