package com.e1c.lucene.query;

import java.util.Date;
import java.util.function.Function;

import org.apache.lucene.search.Query;

/**
 * A one-value {@link DateRangeQuery}: finds the Date indexed as a LongPoint of the same epoch millisecond.
 */
public class DateExactQuery extends DateRangeQuery implements IsExactQuery {

	public DateExactQuery(String field, Date value) {
		super(field, new Date[] { value }, new Date[] { value });
	}

	@Override
	public Query replaceField(Function<String, String> fieldReplace) {
		String oldField = getField();
		String newField = fieldReplace.apply(oldField);
		if (oldField == newField) return this;

		return new DateExactQuery(newField, typedLowerPoint[0]);
	}
}
