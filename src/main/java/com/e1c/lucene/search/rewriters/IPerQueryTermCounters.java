package com.e1c.lucene.search.rewriters;

/**
 * Has the term counters of one query.
 */
public interface IPerQueryTermCounters {

	/** Counts the terms that wildcard and prefix patterns inside span queries were expanded into. */
	IPerQueryTermsCounter spanNearQueryCounter();
}
