/*
 * Matches one value by making a range query whose lower and upper bounds are both that value.
 */
package com.e1c.lucene.query;

import java.math.BigInteger;
import java.util.function.Function;

import org.apache.lucene.document.BigIntegerPoint;
import org.apache.lucene.search.Query;

/**
 * SIMILAR TO {@link BigIntegerPoint#newExactQuery(String, BigInteger)}: a one-value {@link BigIntegerRangeQuery}.
 */
public class BigIntegerExactQuery extends BigIntegerRangeQuery implements IsExactQuery {

	public BigIntegerExactQuery(String field, BigInteger value) {
		super(field, new BigInteger[] { value }, new BigInteger[] { value });
	}

	@Override
	public Query replaceField(Function<String, String> fieldReplace) {
		String oldField = getField();
		String newField = fieldReplace.apply(oldField);
		// Field names are compared by reference, so this query is returned only when the function
		// gives back the very same string object.
		if (oldField == newField) return this;

		return new BigIntegerExactQuery(newField, typedLowerPoint[0]);
	}
}
