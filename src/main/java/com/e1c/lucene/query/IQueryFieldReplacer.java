package com.e1c.lucene.query;

import java.util.function.Function;

import org.apache.lucene.search.Query;

/**
 * Rewrites any query onto other field names.
 */
public interface IQueryFieldReplacer {

	/**
	 * Returns a copy of {@code query} (or the query itself where nothing changes) whose field names
	 * are mapped by {@code replaceField}.
	 */
	Query replaceField(Query query, Function<String, String> replaceField);
}
