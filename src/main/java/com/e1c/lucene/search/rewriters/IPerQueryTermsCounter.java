package com.e1c.lucene.search.rewriters;

/**
 * What the term limits of one query left out while its patterns were expanded into terms.
 */
public interface IPerQueryTermsCounter {

	/** A pattern matched more terms than the query's whole budget, so the results may be incomplete. */
	boolean limitHasBeenReached();

	/** How many matching terms were left out, the longest ones, to keep the patterns within their limits. */
	int skippedLongTerms();
}
