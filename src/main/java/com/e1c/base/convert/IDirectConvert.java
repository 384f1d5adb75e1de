package com.e1c.base.convert;

/**
 * Converts a value of one type to another.
 */
public interface IDirectConvert<TFrom, TTo> {

	/**
	 * Returns the value converted to the target type.
	 */
	TTo convert(TFrom value);
}
