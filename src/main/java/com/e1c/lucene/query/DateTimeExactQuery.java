package com.e1c.lucene.query;

import com.e1c.base.time.IDateTime;

import java.util.function.Function;

import org.apache.lucene.search.Query;

/**
 * A one-value {@link DateTimeRangeQuery}: finds the IDateTime indexed as a LongPoint of the same epoch millisecond.
 */
public class DateTimeExactQuery extends DateTimeRangeQuery implements IsExactQuery {

	public DateTimeExactQuery(String field, IDateTime value) {
		super(field, new IDateTime[] { value }, new IDateTime[] { value });
	}

	@Override
	public Query replaceField(Function<String, String> fieldReplace) {
		String oldField = getField();
		String newField = fieldReplace.apply(oldField);
		if (oldField == newField) return this;

		return new DateTimeExactQuery(newField, typedLowerPoint[0]);
	}
}
