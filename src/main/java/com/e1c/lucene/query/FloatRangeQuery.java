package com.e1c.lucene.query;

import com.e1c.base.RangeType;

import java.util.function.Function;

import org.apache.lucene.document.FloatPoint;
import org.apache.lucene.search.PointRangeQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.util.BytesRef;

/**
 * SIMILAR TO {@link FloatPoint#newRangeQuery(String, float, float)}: finds values indexed as {@link FloatPoint}.
 */
public class FloatRangeQuery extends TypedRangeQuery<Float> {

	public static final float MIN_VALUE = Float.NEGATIVE_INFINITY;
	public static final float MAX_VALUE = Float.POSITIVE_INFINITY;

	public FloatRangeQuery(String field, Float lowerValue[], Float upperValue[]) {
		super(field, lowerValue, upperValue, pack(lowerValue).bytes, pack(upperValue).bytes);
	}

	@Override
	protected String toString(int dimension, byte[] value) {
		return Float.toString(FloatPoint.decodeDimension(value, 0));
	}

	@Override
	public Query replaceField(Function<String, String> fieldReplace) {
		String oldField = getField();
		String newField = fieldReplace.apply(oldField);
		if (oldField == newField) return this;

		return new FloatRangeQuery(newField, typedLowerPoint, typedUpperPoint);
	}

	/**
	 * Inclusive bounds; a null bound is open.
	 */
	public static FloatRangeQuery newRange(String field, Float lowerValue, Float upperValue) {
		return new FloatRangeQuery(field,
				new Float[] { lowerValue == null ? MIN_VALUE : lowerValue },
				new Float[] { upperValue == null ? MAX_VALUE : upperValue });
	}

	public static FloatRangeQuery newRange(String field, Float lowerValue[], Float upperValue[]) {
		PointRangeQuery.checkArgs(field, lowerValue, upperValue);
		return new FloatRangeQuery(field, lowerValue, upperValue);
	}

	/**
	 * The inclusive lower bound for {@code lowerValue} taken as the lower bound of a range of {@code type}
	 * (an exclusive bound moves to the next float up); null gives {@link #MIN_VALUE}.
	 */
	public static float lowerValue(Number lowerValue, RangeType type) {
		if (lowerValue == null) return MIN_VALUE;
		float a = lowerValue.floatValue();
		if (type == RangeType.ExclusiveExclusive || type == RangeType.ExclusiveInclusive) {
			a = FloatPoint.nextUp(a);
		}
		return a;
	}

	/**
	 * The inclusive upper bound for {@code upperValue} taken as the upper bound of a range of {@code type}
	 * (an exclusive bound moves to the next float down); null gives {@link #MAX_VALUE}.
	 */
	public static float upperValue(Number upperValue, RangeType type) {
		if (upperValue == null) return MAX_VALUE;
		float b = upperValue.floatValue();
		if (type == RangeType.ExclusiveExclusive || type == RangeType.InclusiveExclusive) {
			b = FloatPoint.nextDown(b);
		}
		return b;
	}

	public static BytesRef pack(Float... point) {
		byte[] packed = new byte[point.length * Float.BYTES];
		for (int dim = 0; dim < point.length; dim++) {
			FloatPoint.encodeDimension(point[dim], packed, dim * Float.BYTES);
		}
		return new BytesRef(packed);
	}
}
