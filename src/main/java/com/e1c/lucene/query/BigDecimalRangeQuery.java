package com.e1c.lucene.query;

import com.e1c.base.RangeType;
import com.e1c.lucene.document.BigDecimalPoint;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.function.Function;

import org.apache.lucene.search.PointRangeQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.util.BytesRef;
import org.apache.lucene.util.NumericUtils;

/**
 * SIMILAR TO {@link LongRangeQuery}: finds values indexed as {@link BigDecimalPoint}, which stores them
 * rounded to {@link BigDecimalPoint#MantissaPrecision} significant digits; bounds are rounded the same way.
 */
public class BigDecimalRangeQuery extends TypedRangeQuery<BigDecimal> {

	/** The smallest value a {@link BigDecimalPoint} can hold. */
	public static final BigDecimal MIN_VALUE = decode(0x00, BigDecimalPoint.MantissaMinValue);
	/** The largest value a {@link BigDecimalPoint} can hold. */
	public static final BigDecimal MAX_VALUE = decode(0xFF, BigDecimalPoint.MantissaMaxValue);

	public BigDecimalRangeQuery(String field, BigDecimal lowerValue[], BigDecimal upperValue[]) {
		super(field, lowerValue, upperValue, pack(lowerValue).bytes, pack(upperValue).bytes);
	}

	@Override
	protected String toString(int dimension, byte[] value) {
		return BigDecimalPoint.decodeDimension(value, 0).toString();
	}

	@Override
	public Query replaceField(Function<String, String> fieldReplace) {
		String oldField = getField();
		String newField = fieldReplace.apply(oldField);
		if (oldField == newField) return this;

		return new BigDecimalRangeQuery(newField, typedLowerPoint, typedUpperPoint);
	}

	/**
	 * Inclusive bounds; a null bound is open.
	 */
	public static BigDecimalRangeQuery newRange(String field, BigDecimal lowerValue, BigDecimal upperValue) {
		return new BigDecimalRangeQuery(field,
				new BigDecimal[] { lowerValue == null ? MIN_VALUE : lowerValue },
				new BigDecimal[] { upperValue == null ? MAX_VALUE : upperValue });
	}

	public static BigDecimalRangeQuery newRange(String field, BigDecimal lowerValue[], BigDecimal upperValue[]) {
		PointRangeQuery.checkArgs(field, lowerValue, upperValue);
		return new BigDecimalRangeQuery(field, lowerValue, upperValue);
	}

	/** The next storable value above {@code value}, by {@link BigDecimalPoint#getEpsilone(BigDecimal)}. */
	public static BigDecimal makeExclusiveLower(BigDecimal value) {
		if (value.compareTo(MAX_VALUE) >= 0) return value;
		return value.add(BigDecimalPoint.getEpsilone(value));
	}

	/** The next storable value below {@code value}, by {@link BigDecimalPoint#getEpsilone(BigDecimal)}. */
	public static BigDecimal makeExclusiveUpper(BigDecimal value) {
		if (value.compareTo(MIN_VALUE) <= 0) return value;
		return value.subtract(BigDecimalPoint.getEpsilone(value));
	}

	public static BigDecimal lowerValue(/*InclExcl*/BigDecimal lowerValue, RangeType type) {
		if (lowerValue == null) return MIN_VALUE;
		if (type == RangeType.ExclusiveExclusive || type == RangeType.ExclusiveInclusive) {
			return makeExclusiveLower(lowerValue);
		}
		return lowerValue;
	}

	public static BigDecimal upperValue(/*InclExcl*/BigDecimal upperValue, RangeType type) {
		if (upperValue == null) return MAX_VALUE;
		if (type == RangeType.ExclusiveExclusive || type == RangeType.InclusiveExclusive) {
			return makeExclusiveUpper(upperValue);
		}
		return upperValue;
	}

	/**
	 * Encodes the point as {@link BigDecimalPoint} does, {@link BigDecimalPoint#BYTES} bytes per dimension.
	 */
	public static BytesRef pack(BigDecimal... point) {
		byte[] packed = new byte[point.length * BigDecimalPoint.BYTES];
		for (int dim = 0; dim < point.length; dim++) {
			BigDecimalPoint.encodeDimension(point[dim], packed, dim * BigDecimalPoint.BYTES);
		}
		return new BytesRef(packed);
	}

	/** Decodes the {@link BigDecimalPoint} bytes made of a head byte (sign class and exponent) and a mantissa. */
	private static BigDecimal decode(int head, BigInteger mantissa) {
		byte[] bytes = new byte[BigDecimalPoint.BYTES];
		bytes[0] = (byte) head;
		NumericUtils.bigIntToSortableBytes(mantissa, BigDecimalPoint.BYTES - 1, bytes, 1);
		return BigDecimalPoint.decodeDimension(bytes, 0);
	}
}
