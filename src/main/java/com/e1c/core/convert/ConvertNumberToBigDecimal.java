package com.e1c.core.convert;

import com.e1c.base.convert.IDirectConvert;

import java.math.BigDecimal;
import java.math.BigInteger;

/**
 * Converts a number to {@link BigDecimal}; a double or a float keeps the decimal form it prints as.
 */
public class ConvertNumberToBigDecimal implements IDirectConvert<Number, BigDecimal> {

	@Override
	public BigDecimal convert(Number value) {
		if (value instanceof BigDecimal) {
			return (BigDecimal) value;
		}
		if (value instanceof BigInteger) {
			return new BigDecimal((BigInteger) value);
		}
		if (value instanceof Double || value instanceof Float) {
			return new BigDecimal(value.toString());
		}
		return BigDecimal.valueOf(value.longValue());
	}
}
