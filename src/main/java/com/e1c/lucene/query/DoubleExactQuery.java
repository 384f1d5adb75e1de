/*
 * Matches documents whose DoublePoint field holds exactly one given value, built as a
 * DoubleRangeQuery whose inclusive lower and upper bounds are both that value.
 */
package com.e1c.lucene.query;

import java.util.function.Function;

import org.apache.lucene.document.DoublePoint;
import org.apache.lucene.search.Query;

/**
 * SIMILAR TO {@link DoublePoint#newExactQuery(String, double)}: a one-value {@link DoubleRangeQuery}.
 */
public class DoubleExactQuery extends DoubleRangeQuery implements IsExactQuery {

	public DoubleExactQuery(String field, double value) {
		// Each bound array holds one element, so the query has one dimension, and equal bounds
		// leave a range of a single point.
		super(field, new Double[] { value }, new Double[] { value });
	}

	@Override
	public Query replaceField(Function<String, String> fieldReplace) {
		String oldField = getField();
		String newField = fieldReplace.apply(oldField);
		if (oldField == newField) return this;

		return new DoubleExactQuery(newField, typedLowerPoint[0]);
	}
}
