package com.e1c.lucene.query;

import com.e1c.base.RangeType;
import com.e1c.base.time.IDateTime;

import java.time.Instant;
import java.util.function.Function;

import org.apache.lucene.document.LongPoint;
import org.apache.lucene.search.Query;
import org.apache.lucene.util.BytesRef;

/**
 * Finds date-times indexed as a {@link LongPoint} of {@link IDateTime#toUnixMillis()}.
 */
public class DateTimeRangeQuery extends TypedRangeQuery<IDateTime> {

	public static final IDateTime MIN_VALUE = () -> Long.MIN_VALUE;
	public static final IDateTime MAX_VALUE = () -> Long.MAX_VALUE;

	public DateTimeRangeQuery(String field, IDateTime lowerValue[], IDateTime upperValue[]) {
		super(field, lowerValue, upperValue, pack(lowerValue).bytes, pack(upperValue).bytes);
	}

	@Override
	protected String toString(int dimension, byte[] value) {
		return Instant.ofEpochMilli(LongPoint.decodeDimension(value, 0)).toString();
	}

	@Override
	public Query replaceField(Function<String, String> fieldReplace) {
		String oldField = getField();
		String newField = fieldReplace.apply(oldField);
		if (oldField == newField) return this;

		return new DateTimeRangeQuery(newField, typedLowerPoint, typedUpperPoint);
	}

	/**
	 * Inclusive bounds; a null bound is open.
	 */
	public static DateTimeRangeQuery newRange(String field, IDateTime lowerValue, IDateTime upperValue) {
		return new DateTimeRangeQuery(field,
				new IDateTime[] { lowerValue == null ? MIN_VALUE : lowerValue },
				new IDateTime[] { upperValue == null ? MAX_VALUE : upperValue });
	}

	/**
	 * The inclusive lower bound for {@code lowerValue} taken as the lower bound of a range of {@code type}
	 * (an exclusive bound moves one millisecond later); null gives {@link #MIN_VALUE}.
	 */
	public static IDateTime lowerValue(IDateTime lowerValue, RangeType type) {
		if (lowerValue == null) return MIN_VALUE;
		if (type == RangeType.ExclusiveExclusive || type == RangeType.ExclusiveInclusive) {
			long millis = LongRangeQuery.makeExclusiveLower(lowerValue.toUnixMillis());
			return () -> millis;
		}
		return lowerValue;
	}

	/**
	 * The inclusive upper bound for {@code upperValue} taken as the upper bound of a range of {@code type}
	 * (an exclusive bound moves one millisecond earlier); null gives {@link #MAX_VALUE}.
	 */
	public static IDateTime upperValue(IDateTime upperValue, RangeType type) {
		if (upperValue == null) return MAX_VALUE;
		if (type == RangeType.ExclusiveExclusive || type == RangeType.InclusiveExclusive) {
			long millis = LongRangeQuery.makeExclusiveUpper(upperValue.toUnixMillis());
			return () -> millis;
		}
		return upperValue;
	}

	public static BytesRef pack(IDateTime... point) {
		byte[] packed = new byte[point.length * Long.BYTES];
		for (int dim = 0; dim < point.length; dim++) {
			LongPoint.encodeDimension(point[dim].toUnixMillis(), packed, dim * Long.BYTES);
		}
		return new BytesRef(packed);
	}
}
