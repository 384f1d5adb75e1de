package com.e1c.core.convert;

import com.e1c.base.convert.IDirectConvert;

/**
 * Converts a number to {@link Integer}.
 */
public class ConvertNumberToInteger implements IDirectConvert<Number, Integer> {

	@Override
	public Integer convert(Number value) {
		return value.intValue();
	}
}
