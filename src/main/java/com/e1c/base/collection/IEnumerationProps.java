package com.e1c.base.collection;

/**
 * Optional properties of an enumeration.
 */
public interface IEnumerationProps<T> {

	/** The enumeration as a sized one, or null when its size is not known. */
	IKnownSize asKnownSize();
}
