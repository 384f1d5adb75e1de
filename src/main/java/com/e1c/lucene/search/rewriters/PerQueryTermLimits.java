package com.e1c.lucene.search.rewriters;

/**
 * The term budget of one query's greedy patterns, which share it equally, and the count of what the limits left out.
 *
 * @see SpanNearQueryLimits
 */
public class PerQueryTermLimits implements IPerQueryTermsCounter {

	protected final int maxTotalTermsCount;

	/** How many terms one greedy pattern may be expanded into. */
	protected final int greedyPatternMaxTerms;

	protected boolean limitHasBeenReached = false;

	protected int skippedLongTerms = 0;

	/**
	 * @param maxTotalTermsCount  how many terms the greedy patterns may be expanded into together.
	 * @param patternCounts  how many greedy patterns of each length the query has, at index length - 1.
	 */
	public PerQueryTermLimits(int maxTotalTermsCount, int[] patternCounts) {
		int patterns = 0;
		for (int count : patternCounts)
			patterns += count;
		this.maxTotalTermsCount = maxTotalTermsCount;
		this.greedyPatternMaxTerms = Math.max(1, maxTotalTermsCount / Math.max(1, patterns));
	}

	/** How many terms one greedy pattern may be expanded into: its share of the budget, at least one. */
	public int greedyPatternMaxTerms() {
		return greedyPatternMaxTerms;
	}

	/** Counts a pattern that matched {@code matchedTerms} terms and was expanded into {@code keptTerms} of them. */
	public void countTerms(int matchedTerms, int keptTerms) {
		skippedLongTerms += matchedTerms - keptTerms;
		if (matchedTerms > maxTotalTermsCount)
			limitHasBeenReached = true;
	}

	@Override
	public boolean limitHasBeenReached() {
		return limitHasBeenReached;
	}

	@Override
	public int skippedLongTerms() {
		return skippedLongTerms;
	}
}
