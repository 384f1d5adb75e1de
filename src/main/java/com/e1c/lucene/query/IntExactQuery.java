/*
 * Matches documents whose IntPoint field equals one given int, built as an IntRangeQuery whose
 * inclusive lower and upper bounds are both that value.
 */
package com.e1c.lucene.query;

import java.util.function.Function;

import org.apache.lucene.document.IntPoint;
import org.apache.lucene.search.Query;

/**
 * SIMILAR TO {@link IntPoint#newExactQuery(String, int)}: a one-value {@link IntRangeQuery}.
 */
public class IntExactQuery extends IntRangeQuery implements IsExactQuery {

	public IntExactQuery(String field, int value) {
		super(field, new Integer[] { value }, new Integer[] { value });
	}

	@Override
	public Query replaceField(Function<String, String> fieldReplace) {
		String oldField = getField();
		String newField = fieldReplace.apply(oldField);
		if (oldField == newField) return this;

		// Rebuilds from the single stored lower bound, which equals the upper one, so the copy is
		// still an exact query.
		return new IntExactQuery(newField, typedLowerPoint[0]);
	}
}
