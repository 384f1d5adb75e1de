package com.e1c.lucene.query;

/**
 * Marks a {@link TypedRangeQuery} whose lower and upper points are the same single value.
 */
public interface IsExactQuery {
}
