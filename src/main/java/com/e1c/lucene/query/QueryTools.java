/*
 * Walks Lucene query trees by instanceof dispatch to rewrite, convert and measure them. The
 * replaceField overloads rebuild a query with every field name passed through a caller's mapping
 * function, and span nodes go through the cloneSpanQuery overloads, which call back into
 * replaceField. Other methods turn span queries into plain boolean/term queries and back, estimate
 * the highest reachable score from term counts and boosts, count prefix and wildcard patterns by
 * length, and test a tree for multi-term parts. The class has no fields: every method works only
 * on its arguments, but setRewriteMethod and setSpanRewriteMethod change the multi-term queries
 * they reach in place.
 */
package com.e1c.lucene.query;

import com.e1c.base.RangeType;
import com.e1c.base.exception.UnknownObjectException;
import com.e1c.meta.Nullable;
import com.e1c.meta.ReturnNull;
import com.e1c.meta.Stateless;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;

import org.apache.lucene.index.Term;
import org.apache.lucene.queries.BoostingQuery;
import org.apache.lucene.queries.CustomScoreQuery;
import org.apache.lucene.queries.function.BoostedQuery;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanClause.Occur;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.BoostQuery;
import org.apache.lucene.search.ConstantScoreQuery;
import org.apache.lucene.search.DisjunctionMaxQuery;
import org.apache.lucene.search.FuzzyQuery;
import org.apache.lucene.search.MultiPhraseQuery;
import org.apache.lucene.search.MultiTermQuery;
import org.apache.lucene.search.MultiTermQuery.RewriteMethod;
import org.apache.lucene.search.PhraseQuery;
import org.apache.lucene.search.PrefixQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.RegexpQuery;
import org.apache.lucene.search.SynonymQuery;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TermRangeQuery;
import org.apache.lucene.search.WildcardQuery;
import org.apache.lucene.search.join.ToChildBlockJoinQuery;
import org.apache.lucene.search.join.ToParentBlockJoinQuery;
import org.apache.lucene.search.spans.SpanBoostQuery;
import org.apache.lucene.search.spans.SpanContainingQuery;
import org.apache.lucene.search.spans.SpanMultiTermQueryWrapper;
import org.apache.lucene.search.spans.SpanMultiTermQueryWrapper.SpanRewriteMethod;
import org.apache.lucene.search.spans.SpanNearQuery;
import org.apache.lucene.search.spans.SpanNotQuery;
import org.apache.lucene.search.spans.SpanOrQuery;
import org.apache.lucene.search.spans.SpanPositionCheckQuery;
import org.apache.lucene.search.spans.SpanPositionRangeQuery;
import org.apache.lucene.search.spans.SpanQuery;
import org.apache.lucene.search.spans.SpanTermQuery;
import org.apache.lucene.search.spans.SpanWithinQuery;

/**
 * Implements IQueryFieldReplacer through the replaceField(Query, Function) override below; the
 * class declares no fields, so one instance can serve any number of callers.
 */
@Stateless
public class QueryTools implements IQueryFieldReplacer
{
    // #region SET REWRITE METHOD

    public void setRewriteMethod(Query query, RewriteMethod method)
    {
        // Sets the method directly on each MultiTermQuery reached, changing the caller's objects
        // rather than building copies. Only BooleanQuery clauses and the two boost wrappers are
        // descended into; any other container, such as ConstantScoreQuery or a span query, is left
        // as it is without an error.
        if (query instanceof MultiTermQuery)
        {
            MultiTermQuery mtq = (MultiTermQuery)query;
            mtq.setRewriteMethod(method);
        }
        else if (query instanceof BooleanQuery)
        {
            BooleanQuery bq = (BooleanQuery)query;
            for (BooleanClause bc : bq.clauses())
            {
                setRewriteMethod(bc.getQuery(), method);
            }
        }
        else if (query instanceof BoostQuery)
        {
            setRewriteMethod(((BoostQuery)query).getQuery(), method);
        }
        else if (query instanceof BoostedQuery)
        {
            setRewriteMethod(((BoostedQuery)query).getQuery(), method);
        }
    }

    /**
     * Applies the single-query overload to each array element in turn; an empty array does
     * nothing.
     */
    public void setSpanRewriteMethod(SpanQuery[] clausesIn, SpanRewriteMethod method)
    {
        for (Query q : clausesIn)
        {
            setSpanRewriteMethod(q, method);
        }
    }

    public void setSpanRewriteMethod(Query query, SpanRewriteMethod method)
    {
        // Span counterpart of setRewriteMethod: only SpanMultiTermQueryWrapper nodes hold a span
        // rewrite method, so the other branches only descend through near, or, boost and boolean
        // containers to reach them.
        if (query instanceof SpanMultiTermQueryWrapper)
        {
            ((SpanMultiTermQueryWrapper<?>)query).setRewriteMethod(method);
        }
        else if (query instanceof SpanNearQuery)
        {
            SpanNearQuery snq = (SpanNearQuery)query;
            for (SpanQuery sq : snq.getClauses())
            {
                setSpanRewriteMethod(sq, method);
            }
        }
        else if (query instanceof SpanOrQuery)
        {
            SpanOrQuery soq = (SpanOrQuery)query;
            for (SpanQuery sq : soq.getClauses())
            {
                setSpanRewriteMethod(sq, method);
            }
        }
        else if (query instanceof SpanBoostQuery)
        {
            setSpanRewriteMethod(((SpanBoostQuery)query).getQuery(), method);
        }
        else if (query instanceof BooleanQuery)
        {
            BooleanQuery bq = (BooleanQuery)query;
            for (BooleanClause bc : bq.clauses())
            {
                setSpanRewriteMethod(bc.getQuery(), method);
            }
        }
        else if (query instanceof BoostQuery)
        {
            setSpanRewriteMethod(((BoostQuery)query).getQuery(), method);
        }
    }

    // #endregion

    public RangeType getRangeType(String startType, String endType)
    {
        // Maps query-syntax brackets to a RangeType: "{" as start or "}" as end marks that side
        // exclusive, anything else counts as inclusive. For example "[" with "}" gives
        // InclusiveExclusive, "{" with "]" gives ExclusiveInclusive, and null for both stays
        // InclusiveInclusive.
        RangeType type = RangeType.InclusiveInclusive;

        if ("{".equals(startType))
        {
            type = "}".equals(endType) ? RangeType.ExclusiveExclusive : RangeType.ExclusiveInclusive;
        }
        else if ("}".equals(endType))
        {
            type = RangeType.InclusiveExclusive;
        }

        return type;
    }

    // #region *** REPLACE FIELD NAMES ***

    public Term replaceField(Term term, Function<String, String> replaceField)
    {
        // When the mapping function hands back the very same String instance, the original Term is
        // returned and nothing is allocated; an equal but distinct string still produces a new
        // Term with the same content.
        String fn = replaceField.apply(term.field());

        if (fn == term.field()) // сравниваем в коде по ссылке 
            return term;

        return new Term(fn, term.text());
    }

    public Term[] replaceField(Term[] terms, Function<String, String> replaceField)
    {
        // Always allocates a new array of the same length, even when no field changes; each
        // element is the original Term or its replacement, in the same order.
        Term[] result = new Term[terms.length];
        for (int i = 0; i < terms.length; i++)
        {
            result[i] = replaceField(terms[i], replaceField);
        }
        return result;
    }

    public Term[] replaceField(List<Term> terms, Function<String, String> replaceField)
    {
        Term[] result = new Term[terms.size()];
        for (int i = 0; i < result.length; i++)
        {
            result[i] = replaceField(terms.get(i), replaceField);
        }
        return result;
    }

    public TermQuery replaceField(TermQuery query, Function<String, String> replaceField)
    {
        // Always builds a new TermQuery, even when the Term itself came back unchanged.
        return new TermQuery(replaceField(query.getTerm(), replaceField));
    }

    public PrefixQuery replaceField(PrefixQuery query, Function<String, String> replaceField)
    {
        return new PrefixQuery(replaceField(query.getPrefix(), replaceField));
    }

    public WildcardQuery replaceField(WildcardQuery query, Function<String, String> replaceField)
    {
        return new WildcardQuery(replaceField(query.getTerm(), replaceField));
    }

    public RegexpQuery replaceField(RegexpQuery query, Function<String, String> replaceField)
    {
        return new RegexpQuery(replaceField(query.getRegexp(), replaceField));
    }

    public BooleanQuery replaceField(BooleanQuery query, Function<String, String> replaceField)
    {
        // Rebuilds the boolean query clause by clause in the original order, keeping each Occur
        // and the minimum-should-match count; each clause goes through the generic dispatcher, so
        // an unsupported nested type raises the same exception as at the top.
        BooleanQuery.Builder builder = new BooleanQuery.Builder();
        builder.setMinimumNumberShouldMatch(query.getMinimumNumberShouldMatch());
        for (BooleanClause c : query.clauses())
        {
            builder.add(replaceField(c.getQuery(), replaceField), c.getOccur());
        }
        return builder.build();
    }

    public BoostQuery replaceField(BoostQuery query, Function<String, String> replaceField)
    {
        // The boost factor is copied unchanged; only the wrapped query is rewritten.
        return new BoostQuery(replaceField(query.getQuery(), replaceField), query.getBoost());
    }

    public BoostedQuery replaceField(BoostedQuery query, Function<String, String> replaceField)
    {
        return new BoostedQuery(replaceField(query.getQuery(), replaceField), query.getValueSource());
    }

    public BoostingQuery replaceField(BoostingQuery query, Function<String, String> replaceField)
    {
        // Both the matching query and the context query are remapped, and the context's boost
        // value is carried over.
        return new BoostingQuery(
            replaceField(query.getMatch(), replaceField),
            replaceField(query.getContext(), replaceField),
            query.getBoost());
    }

    public TermRangeQuery replaceField(TermRangeQuery query, Function<String, String> replaceField)
    {
        // Same reference shortcut as for a Term: an identical String returns the original query,
        // otherwise a new range query is built with the same bounds and inclusivity flags.
        String fieldName = replaceField.apply(query.getField());
        if (fieldName == query.getField())
            return query;

        return new TermRangeQuery(fieldName, query.getLowerTerm(), query.getUpperTerm(),
            query.includesLower(), query.includesUpper());
    }

    public FuzzyQuery replaceField(FuzzyQuery query, Function<String, String> replaceField)
    {
        // Keeps the edit distance, prefix length and transposition flag of the source; the
        // expansion limit passed is the FuzzyQuery.defaultMaxExpansions constant.
        return new FuzzyQuery(replaceField(query.getTerm(), replaceField),
            query.getMaxEdits(), query.getPrefixLength(), FuzzyQuery.defaultMaxExpansions,
            query.getTranspositions());
    }

    public PhraseQuery replaceField(PhraseQuery query, Function<String, String> replaceField)
    {
        PhraseQuery.Builder builder = new PhraseQuery.Builder();
        builder.setSlop(query.getSlop());
        // Positions and terms are parallel arrays, so each remapped term is added back at its own
        // position and gaps survive. For example terms {a, b} at positions {0, 2} become {a', b'}
        // at {0, 2}.
        int[] pos = query.getPositions();
        Term[] terms = query.getTerms();

        for (int i = 0; i < terms.length; i++)
        {
            builder.add(replaceField(terms[i], replaceField), pos[i]);
        }

        return builder.build();
    }

    public DisjunctionMaxQuery replaceField(DisjunctionMaxQuery query, Function<String, String> replaceField)
    {
        List<Query> queries = query.getDisjuncts();

        // Copies each disjunct through the generic dispatcher into a new list and reuses the
        // original tie-breaker multiplier.
        List<Query> copy = new ArrayList<>(queries.size());
        for (Query q : queries)
        {
            copy.add(replaceField(q, replaceField));
        }

        return new DisjunctionMaxQuery(copy, query.getTieBreakerMultiplier());
    }

    public MultiPhraseQuery replaceField(MultiPhraseQuery query, Function<String, String> replaceField)
    {
        MultiPhraseQuery.Builder builder = new MultiPhraseQuery.Builder();

        // Positions and term arrays run in parallel: entry i holds all alternative terms at
        // position poses[i], and the whole group is remapped by the Term[] overload before being
        // added at that position.
        int[] poses = query.getPositions();
        Term[][] terms = query.getTermArrays();

        for (int i = 0; i < terms.length; i++)
        {
            Term[] ts = replaceField(terms[i], replaceField);
            builder.add(ts, poses[i]);
        }

        builder.setSlop(query.getSlop());
        return builder.build();
    }

    public SpanNearQuery replaceField(SpanNearQuery query, Function<String, String> replaceField)
    {
        // Only the near query's own field is compared; if the function returns the same reference,
        // the original query is returned with its clauses untouched. Otherwise slop and in-order
        // flag are copied and every clause is cloned with the same function.
        String fieldName = replaceField.apply(query.getField());
        if (fieldName == query.getField())
            return query;

        SpanNearQuery.Builder builder = new SpanNearQuery.Builder(fieldName, query.isInOrder());
        builder.setSlop(query.getSlop());
        for (SpanQuery clause : query.getClauses())
        {
            builder.addClause(cloneSpanQuery(clause, replaceField));
        }

        return builder.build();
    }

    @Override
    public Query replaceField(Query query, Function<String, String> replaceField)
    {
        // Dispatches on the runtime type. SpanNearQuery is tested before the general SpanQuery
        // branch, and SynonymQuery is rebuilt inline from its remapped terms. Queries implementing
        // ICanReplaceField rewrite themselves. Any other type raises UnknownObjectException, and a
        // null query reaches that line and fails with NullPointerException from getClass().
        if (query instanceof TermQuery)
        {
            return replaceField((TermQuery)query, replaceField);
        }
        else if (query instanceof PrefixQuery)
        {
            return replaceField((PrefixQuery)query, replaceField);
        }
        else if (query instanceof BooleanQuery)
        {
            return replaceField((BooleanQuery)query, replaceField);
        }
        else if (query instanceof PhraseQuery)
        {
            return replaceField((PhraseQuery)query, replaceField);
        }
        else if (query instanceof BoostQuery)
        {
            return replaceField((BoostQuery)query, replaceField);
        }
        else if (query instanceof WildcardQuery)
        {
            return replaceField((WildcardQuery)query, replaceField);
        }
        else if (query instanceof SpanNearQuery)
        {
            return replaceField((SpanNearQuery)query, replaceField);
        }
        else if (query instanceof FuzzyQuery)
        {
            return replaceField((FuzzyQuery)query, replaceField);
        }
        else if (query instanceof RegexpQuery)
        {
            return replaceField((RegexpQuery)query, replaceField);
        }
        else if (query instanceof SynonymQuery)
        {
            Term[] terms = replaceField(((SynonymQuery)query).getTerms(), replaceField);
            return new SynonymQuery(terms);
        }
        else if (query instanceof TermRangeQuery)
        {
            return replaceField((TermRangeQuery)query, replaceField);
        }
        else if (query instanceof BoostingQuery)
        {
            return replaceField((BoostingQuery)query, replaceField);
        }
        else if (query instanceof BoostedQuery)
        {
            return replaceField((BoostedQuery)query, replaceField);
        }
        else if (query instanceof DisjunctionMaxQuery)
        {
            return replaceField((DisjunctionMaxQuery)query, replaceField);
        }
        else if (query instanceof MultiPhraseQuery)
        {
            return replaceField((MultiPhraseQuery)query, replaceField);
        }
        else if (query instanceof SpanQuery)
        {
            return cloneSpanQuery((SpanQuery)query, replaceField);
        }
        else if (query instanceof ICanReplaceField)
        {
            return ((ICanReplaceField)query).replaceField(replaceField);
        }

        throw new UnknownObjectException(query.getClass());
    }

    // #endregion

    // #region *** UNWRAP SPAN QUERIES ***

    public Query unwrapAllSpanQueries(Query rootQuery)
    {
        // Only a span query at the root or inside boolean clauses is unwrapped; any other wrapper,
        // such as a BoostQuery holding a span query, is returned as it is.
        if (rootQuery instanceof SpanQuery)
        {
            return unwrapSpanQuery((SpanQuery)rootQuery);
        }
        else if (rootQuery instanceof BooleanQuery)
        {
            return unwrapAllSpanQueries((BooleanQuery)rootQuery);
        }

        return rootQuery;
    }

    public BooleanQuery unwrapAllSpanQueries(BooleanQuery query)
    {
        BooleanQuery.Builder builder = new BooleanQuery.Builder();
        builder.setMinimumNumberShouldMatch(query.getMinimumNumberShouldMatch());

        // Tracks whether any clause came back as a different object; if none did, the builder is
        // discarded and the caller gets the original instance, so a reference comparison tells
        // whether anything changed.
        boolean rewritten = false;

        for (BooleanClause bc : query.clauses())
        {
            Query q = bc.getQuery();
            Query r = unwrapAllSpanQueries(q);

            builder.add(r, bc.getOccur());

            if (q != r)
                rewritten = true;
        }

        if (rewritten)
            return builder.build();

        return query;
    }

    public Query[] unwrapSpanQueries(SpanQuery... clauses)
    {
        // Always returns a new array with each clause unwrapped at the same index.
        Query[] queries = new Query[clauses.length];

        for (int i = 0; i < queries.length; i++)
        {
            queries[i] = unwrapSpanQuery(clauses[i]);
        }

        return queries;
    }

    public List<Query> unwrapSpanQueries(List<Query> clauses)
    {
        List<Query> queries = new ArrayList<>(clauses.size());

        // Non-span entries are copied as they are; the new list is returned only if some span
        // entry was replaced, otherwise the caller's own list comes back.
        boolean rewritten = false;

        for (Query q : clauses)
        {
            if (q instanceof SpanQuery)
            {
                Query r = unwrapSpanQuery((SpanQuery)q);
                rewritten |= r != q;
                q = r;
            }
            queries.add(q);
        }

        if (rewritten)
            return queries;

        return clauses;
    }

    public Query unwrapSpanQuery(SpanQuery query)
    {
        // Turns a span query into a non-positional equivalent, so order, slop and position limits
        // are dropped. Unlisted span types, SpanNotQuery among them, are returned unchanged.
        if (query instanceof SpanMultiTermQueryWrapper)
        {
            return ((SpanMultiTermQueryWrapper<?>)query).getWrappedQuery();
        }
        else if (query instanceof SpanTermQuery)
        {
            // Always a new object, so any or/near parent holding a SpanTermQuery sees its clause
            // as rewritten.
            return new TermQuery(((SpanTermQuery)query).getTerm());
        }
        else if (query instanceof SpanBoostQuery)
        {
            SpanBoostQuery boost = (SpanBoostQuery)query;
            return new BoostQuery(unwrapSpanQuery(boost.getQuery()), boost.getBoost());
        }
        else if (query instanceof SpanOrQuery)
        {
            // Alternatives become SHOULD clauses, so a document matches if any one matches.
            BooleanQuery.Builder builder = new BooleanQuery.Builder();
            boolean rewritten = false;

            for (SpanQuery sq : ((SpanOrQuery)query).getClauses())
            {
                Query q = unwrapSpanQuery(sq);

                rewritten |= q != sq;

                builder.add(q, BooleanClause.Occur.SHOULD);
            }

            // If no clause changed, control falls through to the final return and the original
            // span query is kept.
            if (rewritten)
                return builder.build();
        }
        else if (query instanceof SpanNearQuery)
        {
            // All near clauses become MUST clauses, which keeps the requirement that every term
            // appears but not their distance or order.
            BooleanQuery.Builder builder = new BooleanQuery.Builder();
            boolean rewritten = false;

            for (SpanQuery sq : ((SpanNearQuery)query).getClauses())
            {
                Query q = unwrapSpanQuery(sq);

                rewritten |= q != sq;

                builder.add(q, BooleanClause.Occur.MUST);
            }

            if (rewritten)
                return builder.build();
        }
        else if (query instanceof SpanPositionCheckQuery)
        {
            // Position-check wrappers are stripped down to their inner match, unwrapped
            // recursively.
            return unwrapSpanQuery(((SpanPositionCheckQuery)query).getMatch());
        }

        return query;
    }

    // #endregion

    // #region *** CONVERT TO SPAN QUERIES ***

    public SpanTermQuery[] convertToSpanTermQueries(Term... terms)
    {
        // Wraps each term in its own SpanTermQuery, keeping array order; used for phrase and
        // synonym conversion below.
        SpanTermQuery[] queries = new SpanTermQuery[terms.length];

        for (int i = 0; i < terms.length; i++)
        {
            queries[i] = new SpanTermQuery(terms[i]);
        }

        return queries;
    }

    public SpanTermQuery[] convertToSpanTermQueries(List<Term> terms)
    {
        SpanTermQuery[] queries = new SpanTermQuery[terms.size()];

        for (int i = 0; i < queries.length; i++)
        {
            queries[i] = new SpanTermQuery(terms.get(i));
        }

        return queries;
    }

    public SpanQuery[] convertToSpanQueries(Term[][] terms)
    {
        SpanQuery[] queries = new SpanQuery[terms.length];

        for (int i = 0; i < terms.length; i++)
        {
            // Each position's alternative terms become one SpanOrQuery, giving one span clause per
            // position of a multi-phrase.
            queries[i] = new SpanOrQuery(convertToSpanTermQueries(terms[i]));
        }

        return queries;
    }

    /**
     * Returns the largest gap between neighbouring positions, but at least 1. For {0, 1, 3} the
     * gaps are 1 and 2, giving 2; an array with fewer than two entries, or with non-increasing
     * positions only, gives 1.
     */
    public int getMaxDistanceBetweenPositions(int[] positions)
    {
        int maxDist = 0;
        for (int i = 1; i < positions.length; i++)
        {
            int dist = positions[i] - positions[i - 1];
            if (dist > maxDist)
                maxDist = dist;
        }
        return maxDist <= 0 ? 1 : maxDist;
    }

    @ReturnNull
    public SpanQuery tryConvertToSpanQuery(Query query)
    {
        // Returns a span query that matches like the input, or null when no conversion is known.
        // The MultiTermQuery branch covers prefix, wildcard, fuzzy, regexp and term-range queries
        // alike by wrapping them.
        if (query instanceof SpanQuery)
        {
            return (SpanQuery)query;
        }
        else if (query instanceof TermQuery)
        {
            return new SpanTermQuery(((TermQuery)query).getTerm());
        }
        else if (query instanceof MultiTermQuery)
        {
            return new SpanMultiTermQueryWrapper<>((MultiTermQuery)query);
        }
        else if (query instanceof PhraseQuery)
        {
            PhraseQuery phrase = (PhraseQuery)query;

            // Position gaps are folded into the slop. For positions {0, 1, 3} and slop 0 the
            // largest gap is 2, so maxSlop is 1 and the SpanNearQuery gets slop 1 with ordered
            // matching; consecutive positions add nothing.
            int maxSlop = getMaxDistanceBetweenPositions(phrase.getPositions()) - 1;
            return new SpanNearQuery(convertToSpanTermQueries(phrase.getTerms()), phrase.getSlop() + maxSlop, true);
        }
        else if (query instanceof MultiPhraseQuery)
        {
            MultiPhraseQuery phrase = (MultiPhraseQuery)query;

            int maxSlop = getMaxDistanceBetweenPositions(phrase.getPositions()) - 1;
            return new SpanNearQuery(convertToSpanQueries(phrase.getTermArrays()), phrase.getSlop() + maxSlop, true);
        }
        else if (query instanceof BoostQuery)
        {
            BoostQuery bq = (BoostQuery)query;

            // A failed conversion of the inner query makes the whole boost conversion fail with
            // null.
            SpanQuery sq = tryConvertToSpanQuery(bq.getQuery());
            if (sq == null)
                return null;

            return new SpanBoostQuery(sq, bq.getBoost());
        }
        else if (query instanceof BooleanQuery)
        {
            return tryConvertToSpanQuery((BooleanQuery)query);
        }
        else if (query instanceof SynonymQuery)
        {
            return new SpanOrQuery(convertToSpanTermQueries(((SynonymQuery)query).getTerms()));
        }
        return null;
    }

    public SpanQuery tryConvertToSpanQuery(BooleanQuery query)
    {
        // Clauses are sorted into three lists by Occur after converting each one; the lists are
        // then combined into at most one include query and one exclude query.
        List<BooleanClause> bcs = query.clauses();
        List<SpanQuery> should = new ArrayList<>(bcs.size());
        List<SpanQuery> must = new ArrayList<>(bcs.size());
        List<SpanQuery> mustNot = new ArrayList<>(bcs.size());

        for (BooleanClause bc : query.clauses())
        {
            Occur oc = bc.getOccur();
            SpanQuery q = tryConvertToSpanQuery(bc.getQuery());

            // An optional clause that cannot be converted is silently dropped, while a required,
            // filter or prohibited clause that cannot be converted makes the whole result null.
            if (q == null)
            {
                if (oc == Occur.SHOULD)
                    continue;

                return null;
            }

            if (oc == Occur.SHOULD)
            {
                should.add(q);
            }
            else if (oc == Occur.MUST)
            {
                must.add(q);
            }
            else if (oc == Occur.FILTER)
            {
                must.add(q);
            }
            else if (oc == Occur.MUST_NOT)
            {
                mustNot.add(q);
            }
        }

        SpanQuery include = null;
        SpanQuery exclude = null;

        // Several prohibited clauses are merged into one SpanOrQuery, so a match of any of them
        // excludes a span.
        if (mustNot.size() > 0)
        {
            if (mustNot.size() == 1)
            {
                exclude = mustNot.get(0);
            }
            else
            {
                exclude = new SpanOrQuery(
                    mustNot.toArray(new SpanQuery[mustNot.size()]));
            }
        }

        if (should.size() > 0)
        {
            if (should.size() == 1)
            {
                include = should.get(0);
            }
            else
            {
                include = new SpanOrQuery(should.toArray(new SpanQuery[should.size()]));
            }
        }

        // Required clauses override optional ones: the SHOULD group joins the MUST list only when
        // minimum-should-match is above zero, otherwise include is overwritten and the SHOULD
        // clauses are lost. For +a +b c -d with minimum 0 the result is SpanNot(SpanNear(a, b),
        // d), without c.
        if (must.size() > 0)
        {
            if (include != null && query.getMinimumNumberShouldMatch() > 0)
            {
                must.add(include);
            }

            if (must.size() == 1)
            {
                include = must.get(0);
            }
            else
            {
                // A slop of Integer.MAX_VALUE with unordered matching approximates a conjunction:
                // all clauses must occur in the same field, at any distance and in any order.
                include = new SpanNearQuery(
                    must.toArray(new SpanQuery[must.size()]), Integer.MAX_VALUE, false);
            }
        }

        // A query with only prohibited clauses, or whose clauses were all dropped, has nothing to
        // include and yields null.
        if (include != null)
        {
            if (exclude != null)
                return new SpanNotQuery(include, exclude);

            return include;
        }
        return null;
    }

    /**
     * Prefix length is the literal prefix; wildcards use calcWildcardLen; other multi-term types
     * return Integer.MAX_VALUE, so they never win a minimum and are never counted.
     */
    public int getPatternLen(MultiTermQuery query)
    {
        if (query instanceof PrefixQuery)
        {
            return ((PrefixQuery)query).getPrefix().text().length();
        }
        else if (query instanceof WildcardQuery)
        {
            String text = ((WildcardQuery)query).getTerm().text();
            return calcWildcardLen(text);
        }
        return Integer.MAX_VALUE;
    }

    public int getPatternMinLen(Query... queries)
    {
        // Starts at Integer.MAX_VALUE, so an empty input or one with no pattern clauses returns
        // that value. Only multi-term wrappers, or-queries and near-queries are inspected; boosted
        // or position-checked spans are passed over.
        int min = Integer.MAX_VALUE;

        for (Query q : queries)
        {
            if (q instanceof SpanMultiTermQueryWrapper)
            {
                SpanMultiTermQueryWrapper<?> w = (SpanMultiTermQueryWrapper<?>)q;
                Query p = w.getWrappedQuery();
                if (p instanceof MultiTermQuery)
                {
                    int len = getPatternLen((MultiTermQuery)p);
                    if (len < min)
                        min = len;
                }
            }
            else if (q instanceof SpanOrQuery)
            {
                int len = getPatternMinLen(((SpanOrQuery)q).getClauses());
                if (len < min)
                    min = len;
            }
            else if (q instanceof SpanNearQuery)
            {
                int len = getPatternMinLen(((SpanNearQuery)q).getClauses());
                if (len < min)
                    min = len;
            }
        }

        return min;
    }

    /**
     * Counts the literal characters, scanning from the end, and adds one if any '?' is present,
     * however many. For "ab?c*" the letters a, b and c give 3 and the '?' adds 1, so the result is
     * 4; "*" alone gives 0.
     */
    public int calcWildcardLen(String wildcard)
    {
        int len = 0;
        boolean question = false;

        for (int i = wildcard.length() - 1; i >= 0; i--)
        {
            char c = wildcard.charAt(i);
            if (c != '*' && c != '?')
            {
                len++;
            }
            else
            {
                if (c == '?')
                {
                    question = true;
                }
            }
        }

        if (question)
        {
            len++;
        }

        return len;
    }

    /**
     * Fills the caller's array in place and returns it, so calls can be chained or results
     * accumulated across queries. Only boolean clauses and BoostQuery are descended into before
     * handing span nodes to the span overload.
     */
    public int[] countPatternsInSpanQueries(@Nullable String field, Query query, int[] patternCounts)
    {
        if (query instanceof BooleanQuery)
        {
            BooleanQuery bq = (BooleanQuery)query;

            for (BooleanClause bc : bq.clauses())
            {
                countPatternsInSpanQueries(field, bc.getQuery(), patternCounts);
            }
        }
        else if (query instanceof BoostQuery)
        {
            countPatternsInSpanQueries(field, ((BoostQuery)query).getQuery(), patternCounts);
        }
        else if (query instanceof SpanQuery)
        {
            countPatternsInSpanQueries(field, (SpanQuery)query, patternCounts);
        }
        return patternCounts;
    }

    public int[] countPatternsInSpanQueries(@Nullable String field, SpanQuery query, int[] patternCounts)
    {
        if (query instanceof SpanMultiTermQueryWrapper)
        {
            Query q = ((SpanMultiTermQueryWrapper<?>)query).getWrappedQuery();

            if (q instanceof MultiTermQuery)
            {
                MultiTermQuery mq = (MultiTermQuery)q;
                // A null field counts patterns on every field; otherwise only multi-term queries
                // on that field are counted.
                if (field == null || Objects.equals(mq.getField(), field))
                {
                    int len = getPatternLen(mq);
                    // patternCounts[len - 1] counts patterns of length len; lengths of 0 or above
                    // the array length are ignored. With an array of length 3, prefix "ab"
                    // increments index 1 and prefix "abcd" is skipped.
                    if (len > 0 && len <= patternCounts.length)
                        patternCounts[len - 1]++;
                }
            }
        }
        else if (query instanceof SpanBoostQuery)
        {
            countPatternsInSpanQueries(field, ((SpanBoostQuery)query).getQuery(), patternCounts);
        }
        else if (query instanceof SpanPositionCheckQuery)
        {
            countPatternsInSpanQueries(field, ((SpanPositionCheckQuery)query).getMatch(), patternCounts);
        }
        else if (query instanceof SpanOrQuery)
        {
            SpanQuery[] clauses = ((SpanOrQuery)query).getClauses();
            for (SpanQuery c : clauses)
            {
                countPatternsInSpanQueries(field, c, patternCounts);
            }
        }
        else if (query instanceof SpanNearQuery)
        {
            SpanQuery[] clauses = ((SpanNearQuery)query).getClauses();
            for (SpanQuery c : clauses)
            {
                countPatternsInSpanQueries(field, c, patternCounts);
            }
        }
        return patternCounts;
    }

    // #endregion

    // #region *** CLONE SPAN QUERY ***

    public SpanTermQuery cloneSpanQuery(SpanTermQuery query, Function<String, String> replaceField)
    {
        // Always produces a new SpanTermQuery around the remapped term.
        return new SpanTermQuery(replaceField(query.getTerm(), replaceField));
    }

    public SpanBoostQuery cloneSpanQuery(SpanBoostQuery query, Function<String, String> replaceField)
    {
        return new SpanBoostQuery(cloneSpanQuery(query.getQuery(), replaceField),
            query.getBoost());
    }

    public SpanNotQuery cloneSpanQuery(SpanNotQuery query, Function<String, String> replaceField)
    {
        return new SpanNotQuery(
            cloneSpanQuery(query.getInclude(), replaceField),
            cloneSpanQuery(query.getExclude(), replaceField));
    }

    public SpanOrQuery cloneSpanQuery(SpanOrQuery query, Function<String, String> replaceField)
    {
        // Each clause is cloned through the dispatching overload and a new SpanOrQuery is built
        // from the results in the same order.
        SpanQuery[] queries = query.getClauses();
        for (int i = 0; i < queries.length; i++)
        {
            queries[i] = cloneSpanQuery(queries[i], replaceField);
        }
        return new SpanOrQuery(queries);
    }

    public SpanPositionRangeQuery cloneSpanQuery(SpanPositionRangeQuery query, Function<String, String> replaceField)
    {
        // Like SpanNearQuery, the query's own field decides: the same reference returns the
        // original; otherwise the inner match is cloned and start and end are copied.
        String fieldName = replaceField.apply(query.getField());
        if (fieldName == query.getField())
            return query;

        return new SpanPositionRangeQuery(
            cloneSpanQuery(query.getMatch(), replaceField),
            query.getStart(), query.getEnd());
    }

    public SpanMultiTermQueryWrapper cloneSpanQuery(SpanMultiTermQueryWrapper query, Function<String, String> replaceField)
    {
        // The wrapped query goes through the generic replaceField, and the result is cast back to
        // MultiTermQuery; the prefix, wildcard, regexp, fuzzy and term-range overloads all return
        // such types.
        return new SpanMultiTermQueryWrapper((MultiTermQuery)replaceField(query.getWrappedQuery(), replaceField));
    }

    public SpanContainingQuery cloneSpanQuery(SpanContainingQuery query, Function<String, String> replaceField)
    {
        return new SpanContainingQuery(
            cloneSpanQuery(query.getBig(), replaceField),
            cloneSpanQuery(query.getLittle(), replaceField));
    }

    public SpanWithinQuery cloneSpanQuery(SpanWithinQuery query, Function<String, String> replaceField)
    {
        return new SpanWithinQuery(
            cloneSpanQuery(query.getBig(), replaceField),
            cloneSpanQuery(query.getLittle(), replaceField));
    }

    public SpanNearQuery cloneSpanQuery(SpanNearQuery query, Function<String, String> replaceField)
    {
        // Delegates to replaceField(SpanNearQuery), so near queries follow the same
        // field-reference shortcut in both entry points.
        return replaceField(query, replaceField);
    }

    public SpanQuery cloneSpanQuery(SpanQuery span, Function<String, String> replaceField)
    {
        // Dispatches each supported span type to its clone overload; any other span type raises
        // UnknownObjectException, which also stops replaceField for a query containing it.
        if (span instanceof SpanTermQuery)
        {
            return cloneSpanQuery((SpanTermQuery)span, replaceField);
        }
        else if (span instanceof SpanOrQuery)
        {
            return cloneSpanQuery((SpanOrQuery)span, replaceField);
        }
        else if (span instanceof SpanWithinQuery)
        {
            return cloneSpanQuery((SpanWithinQuery)span, replaceField);
        }
        else if (span instanceof SpanPositionRangeQuery)
        {
            return cloneSpanQuery((SpanPositionRangeQuery)span, replaceField);
        }
        else if (span instanceof SpanMultiTermQueryWrapper)
        {
            return cloneSpanQuery((SpanMultiTermQueryWrapper)span, replaceField);
        }
        else if (span instanceof SpanNotQuery)
        {
            return cloneSpanQuery((SpanNotQuery)span, replaceField);
        }
        else if (span instanceof SpanBoostQuery)
        {
            return cloneSpanQuery((SpanBoostQuery)span, replaceField);
        }
        else if (span instanceof SpanContainingQuery)
        {
            return cloneSpanQuery((SpanContainingQuery)span, replaceField);
        }
        else if (span instanceof SpanNearQuery)
        {
            return cloneSpanQuery((SpanNearQuery)span, replaceField);
        }

        throw new UnknownObjectException(span.getClass());
    }

    // #endregion

    // #region *** MAX SCORE ***

    public float calcMaxScore(SpanQuery span, @Nullable String field, float boost)
    {
        // Estimates the highest score as the number of matching terms times the accumulated boost.
        // A null field accepts every term; otherwise a term on another field contributes 0.
        if (span instanceof SpanTermQuery)
        {
            if (field == null)
                return boost;

            return ((SpanTermQuery)span).getTerm().field().equals(field) ? boost : 0f;
        }
        else if (span instanceof SpanOrQuery)
        {
            return calcMaxScore((SpanOrQuery)span, field, boost);
        }
        else if (span instanceof SpanWithinQuery)
        {
            // For within and containing queries the larger of the two sides is taken, not their
            // sum.
            float w1 = calcMaxScore(((SpanWithinQuery)span).getBig(), field, boost);
            float w2 = calcMaxScore(((SpanWithinQuery)span).getLittle(), field, boost);

            return Math.max(w1, w2);
        }
        else if (span instanceof SpanPositionRangeQuery)
        {
            return calcMaxScore(((SpanPositionRangeQuery)span).getMatch(), field, boost);
        }
        else if (span instanceof SpanMultiTermQueryWrapper)
        {
            // With a field given, delegates to the Query overload, where the wrapped query's own
            // field is compared.
            if (field == null)
                return boost;

            return calcMaxScore(((SpanMultiTermQueryWrapper<?>)span).getWrappedQuery(), field, boost);
        }
        else if (span instanceof SpanBoostQuery)
        {
            SpanBoostQuery sb = (SpanBoostQuery)span;
            // Nested boosts multiply: SpanBoost 2 around SpanBoost 3 gives a term weight of 6.
            return calcMaxScore(sb.getQuery(), field, boost * sb.getBoost());
        }
        else if (span instanceof SpanContainingQuery)
        {
            float w1 = calcMaxScore(((SpanContainingQuery)span).getBig(), field, boost);
            float w2 = calcMaxScore(((SpanContainingQuery)span).getLittle(), field, boost);

            return Math.max(w1, w2);
        }
        else if (span instanceof SpanNearQuery)
        {
            return calcMaxScore((SpanNearQuery)span, field, boost);
        }

        // Span types without a branch, SpanNotQuery among them, contribute 0.
        return 0f; // ошибка 
    }

    public float calcMaxScore(SpanOrQuery query, @Nullable String field, float boost)
    {
        // Or-clauses are alternatives, so only the best one counts; with no clauses the result is
        // 0.
        float wMax = 0f;
        SpanQuery[] queries = query.getClauses();

        for (int i = 0; i < queries.length; i++)
        {
            float w = calcMaxScore(queries[i], field, boost);
            if (w > wMax)
                wMax = w;
        }
        return wMax;
    }

    public float calcMaxScore(SpanNearQuery query, @Nullable String field, float boost)
    {
        SpanQuery[] clauses = query.getClauses();
        // Near-clauses must all match, so their maxima add up. Three term clauses under boost 2
        // give 6.
        float sum = 0f;

        for (SpanQuery c : clauses)
        {
            sum += calcMaxScore(c, field, boost);
        }

        return sum;
    }

    /**
     * Starts the recursion at boost 1 for a single field.
     */
    public final float calcMaxScore(Query query, @Nullable String field)
    {
        return calcMaxScore(query, field, 1f);
    }

    /**
     * <b>По всем полям</b>
     */
    public final float calcMaxScore(Query query)
    {
        // A null field makes every term count regardless of which field it is on.
        return calcMaxScore(query, null, 1f);
    }

    /**
     * Вычисляет максимальный score для указанных полей с учетом boost-ов. Если
     * имя поля в разных частях запроса разное, то этот метод не работает.
     */
    public float calcMaxScore(Query query, @Nullable String field, float boost)
    {
        // Non-boolean leaves whose field differs from the requested one fall through to the final
        // return and contribute 0.
        if (query instanceof BoostQuery)
        {
            BoostQuery boostQuery = (BoostQuery)query;
            return calcMaxScore(boostQuery.getQuery(), field, boost * boostQuery.getBoost());
        }
        else if (query instanceof BooleanQuery)
        {
            // Required clauses add up while optional ones keep only the best, and the larger total
            // wins. For +a^2 +b c^3 the required sum is 3 and the optional best is 3, giving 3.
            float wRequired = 0f;
            float wShould = 0f;

            for (BooleanClause clause : (BooleanQuery)query)
            {
                // Prohibited and filter clauses do not add to the score, so they are skipped
                // before recursing.
                if (clause.isProhibited() || clause.getOccur() == Occur.FILTER)
                    continue;

                float w = calcMaxScore(clause.getQuery(), field, boost);

                if (clause.isRequired())
                {
                    wRequired += w;
                }
                else
                {
                    if (w > wShould)
                        wShould = w;
                }
            }

            return Math.max(wRequired, wShould);
        }
        else if (query instanceof PhraseQuery)
        {
            // A phrase counts one unit per term; the field is read from the first term only.
            PhraseQuery phraseQuery = (PhraseQuery)query;
            Term[] phraseQueryTerms = phraseQuery.getTerms();

            if (field == null)
                return phraseQueryTerms.length * boost;

            if (getField(phraseQueryTerms).equals(field))
            {
                return phraseQueryTerms.length * boost;
            }
        }
        else if (query instanceof TermQuery)
        {
            if (field == null)
                return boost;

            if (((TermQuery)query).getTerm().field().equals(field))
            {
                return boost;
            }
        }
        else if (query instanceof SynonymQuery)
        {
            if (field == null)
                return boost;

            if (getField(((SynonymQuery)query).getTerms()).equals(field))
            {
                return boost;
            }
        }
        else if (query instanceof MultiTermQuery)
        {
            if (field == null)
                return boost;

            if (((MultiTermQuery)query).getField().equals(field))
            {
                return boost;
            }
        }
        else if (query instanceof SpanQuery)
        {
            return calcMaxScore((SpanQuery)query, field, boost);
        }
        else if (query instanceof ConstantScoreQuery)
        {
            // The inner query's own estimate is used; a null inner query falls through to 0.
            Query q = ((ConstantScoreQuery)query).getQuery();
            if (q != null)
                return calcMaxScore(q, field, boost);
        }
        else if (query instanceof DisjunctionMaxQuery)
        {
            // Disjunction-max scoring is estimated by the best disjunct alone; the tie-breaker is
            // not added.
            float wMax = 0f;
            for (Query clause : (DisjunctionMaxQuery)query)
            {
                float w = calcMaxScore(clause, field, boost);
                if (w > wMax)
                    wMax = w;
            }
            return wMax;
        }
        else if (query instanceof ToParentBlockJoinQuery)
        {
            // Block joins are scored by the query on the other side of the join, descending
            // through it.
            return calcMaxScore(((ToParentBlockJoinQuery)query).getChildQuery(), field, boost);
        }
        else if (query instanceof ToChildBlockJoinQuery)
        {
            return calcMaxScore(((ToChildBlockJoinQuery)query).getParentQuery(), field, boost);
        }
        else if (query instanceof MultiPhraseQuery)
        {
            // Each position counts once, however many alternative terms it has; the field comes
            // from the first term of the first position.
            MultiPhraseQuery mpq = (MultiPhraseQuery)query;
            final Term[][] termArrays = mpq.getTermArrays();

            if (field == null)
                return termArrays.length * boost;

            if (getField(termArrays).equals(field))
            {
                return termArrays.length * boost;
            }
        }
        else if (query instanceof CustomScoreQuery)
        {
            return calcMaxScore(((CustomScoreQuery)query).getSubQuery(), field, boost);
        }

        return 0f; // тип не обработан 
    }

    // #endregion

    // #region *** HAS MULTI TERM QUERY ***

    public boolean hasMultiTermQuery(Query query)
    {
        // Reports whether any MultiTermQuery (prefix, wildcard, fuzzy, regexp, range) is reachable
        // through the listed wrappers; other container types, and phrases, report false.
        if (query instanceof MultiTermQuery)
        {
            return true;
        }
        else if (query instanceof BooleanQuery)
        {
            return hasMultiTermQuery((BooleanQuery)query);
        }
        else if (query instanceof BoostQuery)
        {
            return hasMultiTermQuery(((BoostQuery)query).getQuery());
        }
        else if (query instanceof SpanNearQuery)
        {
            return hasMultiTermQuery((SpanNearQuery)query);
        }
        else if (query instanceof SpanBoostQuery)
        {
            return hasMultiTermQuery(((SpanBoostQuery)query).getQuery());
        }
        else if (query instanceof SpanOrQuery)
        {
            return hasMultiTermQuery((SpanOrQuery)query);
        }
        else if (query instanceof SpanMultiTermQueryWrapper)
        {
            return hasMultiTermQuery(((SpanMultiTermQueryWrapper<?>)query).getWrappedQuery());
        }
        else if (query instanceof ConstantScoreQuery)
        {
            return hasMultiTermQuery(((ConstantScoreQuery)query).getQuery());
        }
        else if (query instanceof DisjunctionMaxQuery)
        {
            // A disjunction returns true on its first hit; with no hit control falls through to
            // the final false.
            for (Query clause : (DisjunctionMaxQuery)query)
            {
                if (hasMultiTermQuery(clause))
                    return true;
            }
        }
        else if (query instanceof CustomScoreQuery)
        {
            return hasMultiTermQuery(((CustomScoreQuery)query).getSubQuery());
        }
        else if (query instanceof ToParentBlockJoinQuery)
        {
            return hasMultiTermQuery(((ToParentBlockJoinQuery)query).getChildQuery());
        }
        else if (query instanceof ToChildBlockJoinQuery)
        {
            return hasMultiTermQuery(((ToChildBlockJoinQuery)query).getParentQuery());
        }

        return false;
    }

    public boolean hasMultiTermQuery(BooleanQuery query)
    {
        for (BooleanClause c : query.clauses())
        {
            if (hasMultiTermQuery(c.getQuery()))
                return true;
        }
        return false;
    }

    public boolean hasMultiTermQuery(SpanNearQuery query)
    {
        for (SpanQuery c : query.getClauses())
        {
            if (hasMultiTermQuery(c))
                return true;
        }
        return false;
    }

    public boolean hasMultiTermQuery(SpanOrQuery query)
    {
        for (SpanQuery c : query.getClauses())
        {
            if (hasMultiTermQuery(c))
                return true;
        }
        return false;
    }

    // #endregion

    // #region GET FIELDS

    public final String getField(final Term[][] terms)
    {
        // Takes the field from the first term of the first group and returns an empty string when
        // there is no term; the caller is left to assume all terms share that field.
        if (terms.length == 0)
            return "";

        if (terms[0].length == 0)
            return "";

        return terms[0][0].field();
    }

    public final String getField(Term[] terms)
    {
        // Same rule as above for a flat array: the first term decides the field.
        if (terms.length == 0)
            return "";

        return terms[0].field();
    }

    public final String getField(List<Term> terms)
    {
        // List form of the same rule, used where terms arrive as a List.
        if (terms.size() == 0)
            return "";

        return terms.get(0).field();
    }

    // #endregion
}
