package com.e1c.core.convert;

import com.e1c.base.convert.IDirectConvert;

/**
 * Converts a number to {@link Long}.
 */
public class ConvertNumberToLong implements IDirectConvert<Number, Long> {

	@Override
	public Long convert(Number value) {
		return value.longValue();
	}
}
