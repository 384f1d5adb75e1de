package com.e1c.core.collection;

import java.util.Arrays;

/**
 * A growable list of primitive ints.
 */
public class IntList {

	private int[] data = new int[8];
	private int size;

	/** Appends a value to the end of the list. */
	public void add(int value) {
		if (size == data.length) {
			data = Arrays.copyOf(data, size * 2);
		}
		data[size++] = value;
	}

	public int size() {
		return size;
	}

	/** The backing array: only the first {@link #size()} elements belong to the list. */
	public int[] data() {
		return data;
	}
}
