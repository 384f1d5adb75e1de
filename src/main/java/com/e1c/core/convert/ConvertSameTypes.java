package com.e1c.core.convert;

import com.e1c.base.convert.IDirectConvert;

/**
 * Keeps a value as it is, checking that it is of the given type.
 */
public class ConvertSameTypes<T> implements IDirectConvert<Object, T> {

	private final Class<T> type;

	public ConvertSameTypes(Class<T> type) {
		this.type = type;
	}

	@Override
	public T convert(Object value) {
		return type.cast(value);
	}
}
