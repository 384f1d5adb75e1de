package com.e1c.lucene.query;

import com.e1c.base.RangeType;

import java.util.function.Function;

import org.apache.lucene.document.DoublePoint;
import org.apache.lucene.search.PointRangeQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.util.BytesRef;

/**
 * SIMILAR TO {@link DoublePoint#newRangeQuery(String, double, double)}: finds values indexed as {@link DoublePoint}.
 */
public class DoubleRangeQuery extends TypedRangeQuery<Double> {

	public static final double MIN_VALUE = Double.NEGATIVE_INFINITY;
	public static final double MAX_VALUE = Double.POSITIVE_INFINITY;

	public DoubleRangeQuery(String field, Double lowerValue[], Double upperValue[]) {
		super(field, lowerValue, upperValue, pack(lowerValue).bytes, pack(upperValue).bytes);
	}

	@Override
	protected String toString(int dimension, byte[] value) {
		return Double.toString(DoublePoint.decodeDimension(value, 0));
	}

	@Override
	public Query replaceField(Function<String, String> fieldReplace) {
		String oldField = getField();
		String newField = fieldReplace.apply(oldField);
		if (oldField == newField) return this;

		return new DoubleRangeQuery(newField, typedLowerPoint, typedUpperPoint);
	}

	/**
	 * Inclusive bounds; a null bound is open.
	 */
	public static DoubleRangeQuery newRange(String field, Double lowerValue, Double upperValue) {
		return new DoubleRangeQuery(field,
				new Double[] { lowerValue == null ? MIN_VALUE : lowerValue },
				new Double[] { upperValue == null ? MAX_VALUE : upperValue });
	}

	public static DoubleRangeQuery newRange(String field, Double lowerValue[], Double upperValue[]) {
		PointRangeQuery.checkArgs(field, lowerValue, upperValue);
		return new DoubleRangeQuery(field, lowerValue, upperValue);
	}

	/**
	 * The inclusive lower bound for {@code lowerValue} taken as the lower bound of a range of {@code type}
	 * (an exclusive bound moves to the next double up); null gives {@link #MIN_VALUE}.
	 */
	public static double lowerValue(Number lowerValue, RangeType type) {
		if (lowerValue == null) return MIN_VALUE;
		double a = lowerValue.doubleValue();
		if (type == RangeType.ExclusiveExclusive || type == RangeType.ExclusiveInclusive) {
			a = DoublePoint.nextUp(a);
		}
		return a;
	}

	/**
	 * The inclusive upper bound for {@code upperValue} taken as the upper bound of a range of {@code type}
	 * (an exclusive bound moves to the next double down); null gives {@link #MAX_VALUE}.
	 */
	public static double upperValue(Number upperValue, RangeType type) {
		if (upperValue == null) return MAX_VALUE;
		double b = upperValue.doubleValue();
		if (type == RangeType.ExclusiveExclusive || type == RangeType.InclusiveExclusive) {
			b = DoublePoint.nextDown(b);
		}
		return b;
	}

	public static BytesRef pack(Double... point) {
		byte[] packed = new byte[point.length * Double.BYTES];
		for (int dim = 0; dim < point.length; dim++) {
			DoublePoint.encodeDimension(point[dim], packed, dim * Double.BYTES);
		}
		return new BytesRef(packed);
	}
}
