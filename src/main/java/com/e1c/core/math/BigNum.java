package com.e1c.core.math;

import java.math.BigDecimal;
import java.math.BigInteger;

/**
 * Helpers for big numbers.
 */
public final class BigNum {

	private BigNum() {
	}

	/** The number of decimal digits of the absolute value (1 for zero). */
	public static int digitCount(BigInteger value) {
		return new BigDecimal(value).precision();
	}
}
