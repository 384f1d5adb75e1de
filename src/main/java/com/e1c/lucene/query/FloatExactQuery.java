/*
 * Matches documents whose FloatPoint field holds exactly one given value, built as a
 * FloatRangeQuery with that value as both inclusive bounds.
 */
package com.e1c.lucene.query;

import java.util.function.Function;

import org.apache.lucene.document.FloatPoint;
import org.apache.lucene.search.Query;

/**
 * SIMILAR TO {@link FloatPoint#newExactQuery(String, float)}: a one-value {@link FloatRangeQuery}.
 */
public class FloatExactQuery extends FloatRangeQuery implements IsExactQuery {

	public FloatExactQuery(String field, float value) {
		super(field, new Float[] { value }, new Float[] { value });
	}

	@Override
	public Query replaceField(Function<String, String> fieldReplace) {
		String oldField = getField();
		String newField = fieldReplace.apply(oldField);
		// Only the same String instance counts as unchanged, so an equal but distinct name still
		// builds a new query with the same value.
		if (oldField == newField) return this;

		return new FloatExactQuery(newField, typedLowerPoint[0]);
	}
}
