package com.e1c.lucene.query;

import com.e1c.base.RangeType;

import java.math.BigInteger;
import java.util.function.Function;

import org.apache.lucene.document.BigIntegerPoint;
import org.apache.lucene.search.PointRangeQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.util.BytesRef;

/**
 * SIMILAR TO {@link BigIntegerPoint#newRangeQuery(String, BigInteger, BigInteger)}: finds values indexed
 * as {@link BigIntegerPoint} (signed 128-bit integers).
 */
public class BigIntegerRangeQuery extends TypedRangeQuery<BigInteger> {

	public static final BigInteger MIN_VALUE = BigIntegerPoint.MIN_VALUE;
	public static final BigInteger MAX_VALUE = BigIntegerPoint.MAX_VALUE;

	public BigIntegerRangeQuery(String field, BigInteger lowerValue[], BigInteger upperValue[]) {
		super(field, lowerValue, upperValue, pack(lowerValue).bytes, pack(upperValue).bytes);
	}

	@Override
	protected String toString(int dimension, byte[] value) {
		return BigIntegerPoint.decodeDimension(value, 0).toString();
	}

	@Override
	public Query replaceField(Function<String, String> fieldReplace) {
		String oldField = getField();
		String newField = fieldReplace.apply(oldField);
		if (oldField == newField) return this;

		return new BigIntegerRangeQuery(newField, typedLowerPoint, typedUpperPoint);
	}

	/**
	 * Inclusive bounds; a null bound is open.
	 */
	public static BigIntegerRangeQuery newRange(String field, BigInteger lowerValue, BigInteger upperValue) {
		return new BigIntegerRangeQuery(field,
				new BigInteger[] { lowerValue == null ? MIN_VALUE : lowerValue },
				new BigInteger[] { upperValue == null ? MAX_VALUE : upperValue });
	}

	public static BigIntegerRangeQuery newRange(String field, BigInteger lowerValue[], BigInteger upperValue[]) {
		PointRangeQuery.checkArgs(field, lowerValue, upperValue);
		return new BigIntegerRangeQuery(field, lowerValue, upperValue);
	}

	/**
	 * The inclusive lower bound for {@code lowerValue} taken as the lower bound of a range of {@code type};
	 * null gives {@link #MIN_VALUE}.
	 */
	public static BigInteger lowerValue(BigInteger lowerValue, RangeType type) {
		if (lowerValue == null) return MIN_VALUE;
		if ((type == RangeType.ExclusiveExclusive || type == RangeType.ExclusiveInclusive)
				&& lowerValue.compareTo(MAX_VALUE) < 0) {
			return lowerValue.add(BigInteger.ONE);
		}
		return lowerValue;
	}

	/**
	 * The inclusive upper bound for {@code upperValue} taken as the upper bound of a range of {@code type};
	 * null gives {@link #MAX_VALUE}.
	 */
	public static BigInteger upperValue(BigInteger upperValue, RangeType type) {
		if (upperValue == null) return MAX_VALUE;
		if ((type == RangeType.ExclusiveExclusive || type == RangeType.InclusiveExclusive)
				&& upperValue.compareTo(MIN_VALUE) > 0) {
			return upperValue.subtract(BigInteger.ONE);
		}
		return upperValue;
	}

	public static BytesRef pack(BigInteger... point) {
		byte[] packed = new byte[point.length * BigIntegerPoint.BYTES];
		for (int dim = 0; dim < point.length; dim++) {
			BigIntegerPoint.encodeDimension(point[dim], packed, dim * BigIntegerPoint.BYTES);
		}
		return new BytesRef(packed);
	}
}
