package com.e1c.core.convert;

import com.e1c.base.convert.IDirectConvert;

/**
 * Converts a number to {@link Float}.
 */
public class ConvertNumberToFloat implements IDirectConvert<Number, Float> {

	@Override
	public Float convert(Number value) {
		return value.floatValue();
	}
}
