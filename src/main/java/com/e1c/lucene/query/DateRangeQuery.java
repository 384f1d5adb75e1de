package com.e1c.lucene.query;

import com.e1c.base.RangeType;
import com.e1c.meta.UnixMillis;

import java.time.Instant;
import java.util.Date;
import java.util.function.Function;

import org.apache.lucene.document.LongPoint;
import org.apache.lucene.search.Query;
import org.apache.lucene.util.BytesRef;

/**
 * Finds dates indexed as a {@link LongPoint} of {@link Date#getTime()} (milliseconds since the epoch).
 */
public class DateRangeQuery extends TypedRangeQuery<Date> {

	/** The earliest date, in epoch milliseconds. */
	@UnixMillis
	public static final long MIN_VALUE = Long.MIN_VALUE;
	/** The latest date, in epoch milliseconds. */
	@UnixMillis
	public static final long MAX_VALUE = Long.MAX_VALUE;

	public DateRangeQuery(String field, Date lowerValue[], Date upperValue[]) {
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

		return new DateRangeQuery(newField, typedLowerPoint, typedUpperPoint);
	}

	/**
	 * Inclusive bounds; a null bound is open.
	 */
	public static DateRangeQuery newRange(String field, Date lowerValue, Date upperValue) {
		return new DateRangeQuery(field,
				new Date[] { lowerValue == null ? new Date(MIN_VALUE) : lowerValue },
				new Date[] { upperValue == null ? new Date(MAX_VALUE) : upperValue });
	}

	/**
	 * The inclusive lower bound for {@code lowerValue} taken as the lower bound of a range of {@code type}
	 * (an exclusive bound moves one millisecond later); null gives the earliest date.
	 */
	public static Date lowerValue(Date lowerValue, RangeType type) {
		if (lowerValue == null) return new Date(MIN_VALUE);
		if (type == RangeType.ExclusiveExclusive || type == RangeType.ExclusiveInclusive) {
			return new Date(LongRangeQuery.makeExclusiveLower(lowerValue.getTime()));
		}
		return lowerValue;
	}

	/**
	 * The inclusive upper bound for {@code upperValue} taken as the upper bound of a range of {@code type}
	 * (an exclusive bound moves one millisecond earlier); null gives the latest date.
	 */
	public static Date upperValue(Date upperValue, RangeType type) {
		if (upperValue == null) return new Date(MAX_VALUE);
		if (type == RangeType.ExclusiveExclusive || type == RangeType.InclusiveExclusive) {
			return new Date(LongRangeQuery.makeExclusiveUpper(upperValue.getTime()));
		}
		return upperValue;
	}

	public static BytesRef pack(Date... point) {
		byte[] packed = new byte[point.length * Long.BYTES];
		for (int dim = 0; dim < point.length; dim++) {
			LongPoint.encodeDimension(point[dim].getTime(), packed, dim * Long.BYTES);
		}
		return new BytesRef(packed);
	}
}
