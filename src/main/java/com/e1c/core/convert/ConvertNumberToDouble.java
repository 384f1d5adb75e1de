package com.e1c.core.convert;

import com.e1c.base.convert.IDirectConvert;

/**
 * Converts a number to {@link Double}.
 */
public class ConvertNumberToDouble implements IDirectConvert<Number, Double> {

	@Override
	public Double convert(Number value) {
		return value.doubleValue();
	}
}
