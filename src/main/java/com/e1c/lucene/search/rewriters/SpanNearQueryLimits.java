package com.e1c.lucene.search.rewriters;

import com.e1c.base.config.SimpleConfig;
import com.e1c.meta.Dto;

/**
 * Limits on expanding wildcard and prefix patterns inside span queries (span-near and the like) into terms.
 *
 * @see ScoringLimitTermsSpanQueryRewrite
 */
@Dto
public class SpanNearQueryLimits extends SimpleConfig<SpanNearQueryLimits> {

	/**
	 * A pattern with at most so many chars besides '*' and '?' is greedy: it may match a flood of terms,
	 * so it only gets an equal share of {@link #maxTotalTermsCount}.<br>
	 * Default: 3.
	 */
	public int greedyPatternMaxLength = 3;

	/**
	 * How many terms the greedy patterns of one query may be expanded into together;
	 * no other pattern may be expanded into more either.<br>
	 * Default: 1024.
	 */
	public int maxTotalTermsCount = 1024;
}
