package com.e1c.lucene.query;

import com.e1c.base.RangeType;

import java.util.function.Function;

import org.apache.lucene.document.IntPoint;
import org.apache.lucene.search.PointRangeQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.util.BytesRef;

/**
 * SIMILAR TO {@link IntPoint#newRangeQuery(String, int, int)}: finds values indexed as {@link IntPoint}.
 */
public class IntRangeQuery extends TypedRangeQuery<Integer> {

	public static final int MIN_VALUE = Integer.MIN_VALUE;
	public static final int MAX_VALUE = Integer.MAX_VALUE;

	public IntRangeQuery(String field, Integer lowerValue[], Integer upperValue[]) {
		super(field, lowerValue, upperValue, pack(lowerValue).bytes, pack(upperValue).bytes);
	}

	@Override
	protected String toString(int dimension, byte[] value) {
		return Integer.toString(IntPoint.decodeDimension(value, 0));
	}

	@Override
	public Query replaceField(Function<String, String> fieldReplace) {
		String oldField = getField();
		String newField = fieldReplace.apply(oldField);
		if (oldField == newField) return this;

		return new IntRangeQuery(newField, typedLowerPoint, typedUpperPoint);
	}

	/**
	 * Inclusive bounds; a null bound is open.
	 */
	public static IntRangeQuery newRange(String field, Integer lowerValue, Integer upperValue) {
		return new IntRangeQuery(field,
				new Integer[] { lowerValue == null ? MIN_VALUE : lowerValue },
				new Integer[] { upperValue == null ? MAX_VALUE : upperValue });
	}

	public static IntRangeQuery newRange(String field, Integer lowerValue[], Integer upperValue[]) {
		PointRangeQuery.checkArgs(field, lowerValue, upperValue);
		return new IntRangeQuery(field, lowerValue, upperValue);
	}

	/**
	 * The inclusive lower bound for {@code lowerValue} taken as the lower bound of a range of {@code type};
	 * null gives {@link #MIN_VALUE}.
	 */
	public static int lowerValue(Number lowerValue, RangeType type) {
		if (lowerValue == null) return MIN_VALUE;
		int a = lowerValue.intValue();
		if ((type == RangeType.ExclusiveExclusive || type == RangeType.ExclusiveInclusive) && a != MAX_VALUE) {
			a++;
		}
		return a;
	}

	/**
	 * The inclusive upper bound for {@code upperValue} taken as the upper bound of a range of {@code type};
	 * null gives {@link #MAX_VALUE}.
	 */
	public static int upperValue(Number upperValue, RangeType type) {
		if (upperValue == null) return MAX_VALUE;
		int b = upperValue.intValue();
		if ((type == RangeType.ExclusiveExclusive || type == RangeType.InclusiveExclusive) && b != MIN_VALUE) {
			b--;
		}
		return b;
	}

	public static BytesRef pack(Integer... point) {
		byte[] packed = new byte[point.length * Integer.BYTES];
		for (int dim = 0; dim < point.length; dim++) {
			IntPoint.encodeDimension(point[dim], packed, dim * Integer.BYTES);
		}
		return new BytesRef(packed);
	}
}
