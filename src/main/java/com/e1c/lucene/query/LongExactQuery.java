/*
 * Matches documents whose long point field equals one given value, built as a LongRangeQuery whose
 * lower and upper bound arrays each hold that value.
 */
package com.e1c.lucene.query;

import java.util.function.Function;

import org.apache.lucene.document.LongPoint;
import org.apache.lucene.search.Query;

/**
 * SIMILAR TO {@link LongPoint#newExactQuery(String, long)}: a one-value {@link LongRangeQuery}.
 */
public class LongExactQuery extends LongRangeQuery implements IsExactQuery {

	public LongExactQuery(String field, long value) {
		super(field, new Long[] { value }, new Long[] { value });
	}

	@Override
	public Query replaceField(Function<String, String> fieldReplace) {
		String oldField = getField();
		String newField = fieldReplace.apply(oldField);
		if (oldField == newField) return this;

		// The one lower bound is unboxed back to long, and because both bounds were equal it is
		// enough to rebuild the query.
		return new LongExactQuery(newField, typedLowerPoint[0]);
	}
}
