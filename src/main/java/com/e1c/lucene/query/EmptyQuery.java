package com.e1c.lucene.query;

import com.e1c.meta.Nullable;

import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.spans.SpanOrQuery;
import org.apache.lucene.search.spans.SpanQuery;

/**
 * The empty query: what a request without any searchable word turns into.
 * It is a query without clauses, a {@link BooleanQuery} or a {@link SpanOrQuery}, so Lucene
 * matches nothing with it, while query builders skip it as an operand
 * (unlike {@link org.apache.lucene.search.MatchNoDocsQuery}, which makes a conjunction match nothing).
 */
public final class EmptyQuery {

	/** The empty boolean query. */
	public static final BooleanQuery Instance = new BooleanQuery.Builder().build();

	private static final SpanOrQuery EmptySpan = new SpanOrQuery();

	private EmptyQuery() {
	}

	/** The empty query where any query fits. */
	public static BooleanQuery booleanQuery() {
		return Instance;
	}

	/** The empty query where a span query is needed. */
	public static SpanQuery spanQuery() {
		return EmptySpan;
	}

	/** Whether {@code query} is a boolean or span-or query without clauses. */
	public static boolean isEmpty(Query query) {
		if (query instanceof BooleanQuery) return ((BooleanQuery) query).clauses().isEmpty();
		if (query instanceof SpanOrQuery) return ((SpanOrQuery) query).getClauses().length == 0;
		return false;
	}

	public static boolean isNullOrEmpty(@Nullable Query query) {
		return query == null || isEmpty(query);
	}
}
