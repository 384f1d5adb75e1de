package com.e1c.core.convert;

import com.e1c.base.convert.IDirectConvert;
import com.e1c.base.exception.UnknownObjectException;
import com.e1c.base.time.IDateTime;

import java.util.Date;

/**
 * Converts a {@link Date}, an {@link IDateTime} or a number of Unix milliseconds to {@link Date}.
 */
public class ConvertObjectToDate implements IDirectConvert<Object, Date> {

	@Override
	public Date convert(Object value) {
		if (value instanceof Date) {
			return (Date) value;
		}
		if (value instanceof IDateTime) {
			return new Date(((IDateTime) value).toUnixMillis());
		}
		if (value instanceof Number) {
			return new Date(((Number) value).longValue());
		}
		throw new UnknownObjectException(value.getClass());
	}
}
