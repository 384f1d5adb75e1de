/*
 * Builds Lucene point range queries over long values and keeps the boxed bounds next to the packed
 * byte form. The static newRange factories turn null bounds into MIN_VALUE or MAX_VALUE and turn
 * exclusive bounds into inclusive ones by stepping one unit inward. They then reach the
 * constructor, where pack encodes each dimension into sortable bytes for PointRangeQuery.
 * replaceField rebuilds the query from the stored boxed bounds.
 */
package com.e1c.lucene.query;

import com.e1c.base.RangeType;

import java.util.function.Function;

import org.apache.lucene.document.LongPoint;
import org.apache.lucene.search.PointRangeQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.util.BytesRef;

/**
 * SIMILAR TO {@link LongPoint}
 */
public class LongRangeQuery extends TypedRangeQuery<Long> {

	public static final long MIN_VALUE = Long.MIN_VALUE;
	public static final long MAX_VALUE = Long.MAX_VALUE;

	public LongRangeQuery(String field, Long lowerValue[], Long upperValue[] ) {
		// pack throws IllegalArgumentException for a null or empty array, and a null element fails
		// on longValue().
		super(field, lowerValue, upperValue, pack(lowerValue).bytes, pack(upperValue).bytes);
	}

	@Override
	protected String toString(int dimension, byte[] value) {
		// Decodes the 8 bytes at offset 0 of value with the same sortable encoding pack uses.
		return Long.toString(LongPoint.decodeDimension(value, 0));
	}


	@Override
	public Query replaceField(Function<String, String> fieldReplace) {
		String oldField = getField();
		String newField = fieldReplace.apply(oldField);
		// This is an identity check, so only the same String instance reuses this query; an equal
		// but distinct string builds a new one.
		if (oldField == newField) return this;

		return new LongRangeQuery(newField, typedLowerPoint, typedUpperPoint);
	}

	/**
	 * SIMILAR TO {@link LongPoint#newRangeQuery(String, long, long)}
	 */
	public static LongRangeQuery newRange(String field, /*InclExcl*/Long lowerValue, /*InclExcl*/Long upperValue) {
		return new LongRangeQuery(field,
				new Long [] { lowerValue == null ? MIN_VALUE : lowerValue },
				new Long [] { upperValue == null ? MAX_VALUE : upperValue } );
	}

	/**
	 * SIMILAR TO {@link LongPoint#newRangeQuery(String, long, long)}
	 */
	public static LongRangeQuery newRange(String field, Long lowerValue, Long upperValue, boolean includesLower, boolean includesUpper) {
		long vLo = lowerValue == null ? MIN_VALUE : lowerValue;
		long vUp = upperValue == null ? MAX_VALUE : upperValue;
		// An exclusive bound becomes the next inclusive value, so a lower bound of 5 excluded
		// gives 6 and a null upper bound gives MAX_VALUE.
		vLo = includesLower ? vLo : makeExclusiveLower(vLo);
		vUp = includesUpper ? vUp : makeExclusiveUpper(vUp);
		return LongRangeQuery.newRange(field, vLo, vUp);
	}

	/**
	 * SIMILAR TO {@link LongPoint#newRangeQuery(String, long[], long[])}
	 */
	public static LongRangeQuery newRange(String field, Long lowerValue[], Long upperValue[]) {
		PointRangeQuery.checkArgs(field, lowerValue, upperValue);
		return new LongRangeQuery(field, lowerValue, upperValue);
	}

	public static long makeExclusiveLower (long value) {
		// MAX_VALUE is returned unchanged because incrementing it would wrap around to MIN_VALUE.
		if (value == MAX_VALUE) return value;
		return ++value;
	}

	public static long makeExclusiveUpper (long value) {
		if (value == Long.MIN_VALUE) return value;
		return --value;
	}

	/**
	 * A null bound gives MIN_VALUE whatever the type. longValue() truncates, so 5.7 with
	 * ExclusiveInclusive becomes 5 and then 6.
	 */
	public static long lowerValue(/*InclExcl*/Number lowerValue, RangeType type) {
		long a = MIN_VALUE;
		if (lowerValue != null) {
			a = lowerValue.longValue();
			if (type == RangeType.ExclusiveExclusive || type == RangeType.ExclusiveInclusive) {
				a = makeExclusiveLower(a);
			}
		}
		return a;
	}

	public static long upperValue(/*InclExcl*/Number upperValue, RangeType type) {
		long b = MAX_VALUE;
		if (upperValue != null) {
			b = upperValue.longValue();
			if (type == RangeType.ExclusiveExclusive || type == RangeType.InclusiveExclusive) {
				b = makeExclusiveUpper(b);
			}
		}
		return b;
	}

	public static BytesRef pack(Long ... point) {
		if (point == null) {
			throw new IllegalArgumentException("point must not be null");
		}
		if (point.length == 0) {
			throw new IllegalArgumentException("point must not be 0 dimensions");
		}
		// Each dimension takes Long.BYTES bytes at offset dim*8, so two values pack into 16 bytes.
		byte[] packed = new byte[point.length * Long.BYTES];
		for (int dim = 0; dim < point.length; dim++) {
			LongPoint.encodeDimension(point[dim].longValue(), packed, dim * Long.BYTES);
		}
		return new BytesRef(packed);
	}

}
