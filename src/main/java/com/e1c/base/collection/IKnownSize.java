package com.e1c.base.collection;

/**
 * Something whose count of elements is known in advance.
 */
public interface IKnownSize {

	/**
	 * The count of elements, as an int or as a long.
	 */
	int knownSize();

	long knownSizeLong();
}
