package com.e1c.lucene.search.rewriters;

import com.e1c.lucene.query.QueryTools;

import java.io.IOException;
import java.util.Comparator;
import java.util.PriorityQueue;

import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.MultiFields;
import org.apache.lucene.index.Term;
import org.apache.lucene.index.Terms;
import org.apache.lucene.index.TermsEnum;
import org.apache.lucene.search.MultiTermQuery;
import org.apache.lucene.search.PrefixQuery;
import org.apache.lucene.search.TopTermsRewrite;
import org.apache.lucene.search.WildcardQuery;
import org.apache.lucene.search.spans.SpanMultiTermQueryWrapper;
import org.apache.lucene.search.spans.SpanOrQuery;
import org.apache.lucene.search.spans.SpanQuery;
import org.apache.lucene.search.spans.SpanTermQuery;
import org.apache.lucene.util.AttributeSource;
import org.apache.lucene.util.BytesRef;
import org.apache.lucene.util.UnicodeUtil;

/**
 * Rewrites a wildcard or prefix pattern inside a span query into a {@link SpanOrQuery} of the terms it matches,
 * like {@link SpanMultiTermQueryWrapper#SCORING_SPAN_QUERY_REWRITE}, but within the query's term limits.
 *
 * <p>A greedy pattern (at most {@link SpanNearQueryLimits#greedyPatternMaxLength} chars besides wildcards)
 * is expanded into at most its share of the query's budget, any other pattern into at most
 * {@link SpanNearQueryLimits#maxTotalTermsCount} terms. A pattern that matches more keeps its shortest terms;
 * {@link #spanNearQueryCounter()} counts what was left out. Other multi-term queries (fuzzy and the like)
 * are rewritten as the wrapper does without limits.
 *
 * <p>Made for one query, together with its {@link PerQueryTermLimits}.
 */
public class ScoringLimitTermsSpanQueryRewrite extends SpanMultiTermQueryWrapper.SpanRewriteMethod implements IPerQueryTermCounters {

	/** Longer terms first, so that the head of a queue is the term to drop first. */
	private static final Comparator<LengthTerm> DROP_FIRST = (a, b) -> a.length != b.length ? Integer.compare(b.length, a.length) : b.term.compareTo(a.term);

	protected final SpanNearQueryLimits limits;
	protected final PerQueryTermLimits termLimits;
	protected final QueryTools queryTools = new QueryTools();

	public ScoringLimitTermsSpanQueryRewrite(SpanNearQueryLimits limits, PerQueryTermLimits termLimits) {
		this.limits = limits;
		this.termLimits = termLimits;
	}

	@Override
	public SpanQuery rewrite(IndexReader reader, MultiTermQuery query) throws IOException {
		if (!(query instanceof PrefixQuery || query instanceof WildcardQuery))
			return rewriteWithoutLimits(reader, query);

		int maxTerms = queryTools.getPatternLen(query) <= limits.greedyPatternMaxLength ? termLimits.greedyPatternMaxTerms() : limits.maxTotalTermsCount;
		PriorityQueue<LengthTerm> kept = new PriorityQueue<>(DROP_FIRST);
		int matched = 0;
		Terms terms = MultiFields.getTerms(reader, query.getField());
		if (terms != null) {
			TermsEnum termsEnum = getTermsEnum(query, terms, new AttributeSource());
			for (BytesRef term = termsEnum.next(); term != null; term = termsEnum.next()) {
				matched++;
				kept.add(new LengthTerm(BytesRef.deepCopyOf(term)));
				if (kept.size() > maxTerms)
					kept.poll();
			}
		}
		termLimits.countTerms(matched, kept.size());

		SpanQuery[] clauses = new SpanQuery[kept.size()];
		int i = 0;
		for (LengthTerm t : kept)
			clauses[i++] = new SpanTermQuery(new Term(query.getField(), t.term));
		return new SpanOrQuery(clauses);
	}

	/** Rewrites as {@link SpanMultiTermQueryWrapper} does by default for the query's own rewrite method. */
	protected SpanQuery rewriteWithoutLimits(IndexReader reader, MultiTermQuery query) throws IOException {
		MultiTermQuery.RewriteMethod method = query.getRewriteMethod();
		if (method instanceof TopTermsRewrite)
			return new SpanMultiTermQueryWrapper.TopTermsSpanBooleanQueryRewrite(((TopTermsRewrite<?>) method).getSize()).rewrite(reader, query);
		return SpanMultiTermQueryWrapper.SCORING_SPAN_QUERY_REWRITE.rewrite(reader, query);
	}

	@Override
	public IPerQueryTermsCounter spanNearQueryCounter() {
		return termLimits;
	}

	/** A term and its length in chars. */
	private static final class LengthTerm {
		final BytesRef term;
		final int length;

		LengthTerm(BytesRef term) {
			this.term = term;
			this.length = UnicodeUtil.codePointCount(term);
		}
	}
}
