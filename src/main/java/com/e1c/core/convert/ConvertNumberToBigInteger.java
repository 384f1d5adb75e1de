/*
 * Converts any number to a BigInteger: a BigInteger passes through, and every other number goes
 * through the BigDecimal converter.
 */
package com.e1c.core.convert;

import com.e1c.base.convert.IDirectConvert;

import java.math.BigInteger;

/**
 * Converts a number to {@link BigInteger}, dropping any fraction.
 */
public class ConvertNumberToBigInteger implements IDirectConvert<Number, BigInteger> {

	private final ConvertNumberToBigDecimal toBigDecimal = new ConvertNumberToBigDecimal();

	@Override
	public BigInteger convert(Number value) {
		if (value instanceof BigInteger) {
			return (BigInteger) value;
		}
		// toBigInteger truncates toward zero, so -2.7 gives -2.
		return toBigDecimal.convert(value).toBigInteger();
	}
}
