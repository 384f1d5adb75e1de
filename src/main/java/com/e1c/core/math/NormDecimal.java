package com.e1c.core.math;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.MathContext;

/**
 * A decimal in normal form: its mantissa ({@link #unscaledValue()}) has no trailing zeros.
 * The value equals {@code 0.d1d2...dn * 10^exp()}, where {@code d1...dn} are the
 * {@link #digitCount()} digits of the mantissa.
 */
public class NormDecimal extends BigDecimal {

	private static final long serialVersionUID = 1L;

	/** The value rounded to {@code mc}, in normal form. */
	public NormDecimal(BigDecimal value, MathContext mc) {
		this(value.round(mc).stripTrailingZeros());
	}

	private NormDecimal(BigDecimal stripped) {
		super(stripped.unscaledValue(), stripped.scale());
	}

	/** The value in normal form, without rounding. */
	public static NormDecimal of(BigDecimal value) {
		return value instanceof NormDecimal ? (NormDecimal) value : new NormDecimal(value.stripTrailingZeros());
	}

	/** The number of digits of the mantissa. */
	public int digitCount() {
		return precision();
	}

	/**
	 * The decimal exponent of the value written as {@code 0.d1d2...dn * 10^exp}:
	 * for |value| &gt;= 1 the number of digits before the point.
	 */
	public int exp() {
		return precision() - scale();
	}

	/**
	 * The inverse of the normal form: the value {@code 0.d1d2...dn * 10^exp}, where
	 * {@code d1...dn} are the digits of the mantissa (trailing zeros of it allowed).
	 */
	public static BigDecimal restore(BigInteger mantissa, int exp) {
		return new BigDecimal(mantissa, BigNum.digitCount(mantissa) - exp).stripTrailingZeros();
	}
}
