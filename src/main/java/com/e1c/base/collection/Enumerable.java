package com.e1c.base.collection;

import java.util.Enumeration;

/**
 * A source of elements that can be enumerated.
 */
public interface Enumerable<T> {

	/**
	 * The elements of this source, one at a time.
	 */
	Enumeration<T> getEnumeration();
}
