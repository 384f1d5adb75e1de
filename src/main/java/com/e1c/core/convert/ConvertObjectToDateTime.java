package com.e1c.core.convert;

import com.e1c.base.convert.IDirectConvert;
import com.e1c.base.exception.UnknownObjectException;
import com.e1c.base.time.IDateTime;

import java.util.Date;

/**
 * Converts an {@link IDateTime}, a {@link Date} or a number of Unix milliseconds to {@link IDateTime}.
 */
public class ConvertObjectToDateTime implements IDirectConvert<Object, IDateTime> {

	@Override
	public IDateTime convert(Object value) {
		if (value instanceof IDateTime) {
			return (IDateTime) value;
		}
		long millis;
		if (value instanceof Date) {
			millis = ((Date) value).getTime();
		} else if (value instanceof Number) {
			millis = ((Number) value).longValue();
		} else {
			throw new UnknownObjectException(value.getClass());
		}
		return () -> millis;
	}
}
