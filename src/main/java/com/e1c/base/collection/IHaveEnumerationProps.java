package com.e1c.base.collection;

/**
 * An enumeration that tells its properties.
 */
public interface IHaveEnumerationProps<T> {

	/**
	 * The properties of this enumeration, such as its known size.
	 */
	IEnumerationProps<T> getProps();
}
