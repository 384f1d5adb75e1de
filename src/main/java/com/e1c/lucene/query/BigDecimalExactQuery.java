package com.e1c.lucene.query;

import com.e1c.lucene.document.BigDecimalPoint;

import java.math.BigDecimal;
import java.util.function.Function;

import org.apache.lucene.search.Query;

/**
 * A one-value {@link BigDecimalRangeQuery}: finds the values whose {@link BigDecimalPoint} encoding
 * (rounded to {@link BigDecimalPoint#MantissaPrecision} significant digits) equals that of {@code value}.
 */
public class BigDecimalExactQuery extends BigDecimalRangeQuery implements IsExactQuery {

	public BigDecimalExactQuery(String field, BigDecimal value) {
		super(field, new BigDecimal[] { value }, new BigDecimal[] { value });
	}

	@Override
	public Query replaceField(Function<String, String> fieldReplace) {
		String oldField = getField();
		String newField = fieldReplace.apply(oldField);
		if (oldField == newField) return this;

		return new BigDecimalExactQuery(newField, typedLowerPoint[0]);
	}
}
