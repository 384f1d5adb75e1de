/*
 * Wraps a list without copying it and exposes only indexed reads, its size and an enumeration, so
 * changes made through other references to the list show through.
 */
package com.e1c.core.collection;

import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import com.e1c.base.collection.IReadList;

/**
 * A read-only view of a list.
 */
public class ReadList<T> implements IReadList<T> {

	private final List<T> list;

	public ReadList(List<T> list) {
		this.list = list;
	}

	@Override
	public T get(int index) {
		return list.get(index);
	}

	@Override
	public int knownSize() {
		return list.size();
	}

	@Override
	public T single() {
		// Both an empty list and one with several elements throw, and the message gives the count.
		if (list.size() != 1) {
			throw new IllegalStateException("The list holds " + list.size() + " elements, not one.");
		}
		return list.get(0);
	}

	@Override
	public Enumeration<T> getEnumeration() {
		return Collections.enumeration(list);
	}
}
