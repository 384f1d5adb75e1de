package com.e1c.lucene.query;

import java.util.function.Function;

import org.apache.lucene.search.Query;

/**
 * A query that can copy itself onto other field names.
 */
public interface ICanReplaceField {

	/**
	 * Returns the query with each field name {@code f} replaced by {@code fieldReplace.apply(f)};
	 * returns this query itself when the function hands back the same name object.
	 */
	Query replaceField(Function<String, String> fieldReplace);
}
