/*
 * Walks a Lucene query tree to collect either the set of field names it searches or the flat list
 * of term texts it matches. Each entry point creates an empty collection and passes it down
 * through overloads that pick a branch with instanceof chains. They recurse through BooleanQuery
 * clauses, BoostQuery and span wrappers, adding to that one shared collection. Query types that no
 * branch recognizes add nothing, so an empty result means no known leaf was found, not an error.
 */
package com.e1c.lucene.query;

import com.e1c.core.text.Str;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.BoostQuery;
import org.apache.lucene.search.FuzzyQuery;
import org.apache.lucene.search.MultiTermQuery;
import org.apache.lucene.search.PhraseQuery;
import org.apache.lucene.search.PointRangeQuery;
import org.apache.lucene.search.PrefixQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TermRangeQuery;
import org.apache.lucene.search.WildcardQuery;
import org.apache.lucene.search.spans.SpanContainingQuery;
import org.apache.lucene.search.spans.SpanMultiTermQueryWrapper;
import org.apache.lucene.search.spans.SpanNearQuery;
import org.apache.lucene.search.spans.SpanQuery;
import org.apache.lucene.search.spans.SpanTermQuery;
import org.apache.lucene.search.spans.SpanWithinQuery;

/**
 * Has no fields; every call works only on the collection it is given or creates.
 */
public class QueryCollector {


	public QueryCollector() {
	}

	public Set<String> getFields(Query query) {
		HashSet<String> set = new HashSet<>();
		return getFields(set, query);
	}

	/**
	 * Returns the one field a query searches, or null when it touches none or several.
	 * MultiTermQuery, SpanNearQuery and TermQuery report their own field directly. Anything else
	 * falls through to a full collection: a boosted TermQuery on title gives the set {title} and
	 * so title, while clauses on title and body give two entries and null.
	 */
	public String getSingleField(Query query){
		if (query instanceof MultiTermQuery) {
			return ((MultiTermQuery) query).getField();
		} else if (query instanceof SpanNearQuery) {
			return ((SpanNearQuery) query).getField();
		} else if (query instanceof BooleanQuery) {
			return getSingleField((BooleanQuery) query);
		} else if (query instanceof TermQuery) {
			return ((TermQuery) query).getTerm().field();
		}
		HashSet<String> set = new HashSet<>();
		getFields(set, query);
		if (set.size() == 1) {
			for (String f : set) {
				return f;
			}
		}

		return null;
	}


	/**
	 * A HashSet drops repeats, so many clauses on one field still count as one, and clauses of
	 * unrecognized types are ignored rather than breaking the match.
	 */
	public String getSingleField(BooleanQuery query){
		HashSet<String> set = new HashSet<>();
		getFields(set, query);

		if (set.size() == 1) {
			for (String f : set) {
				return f;
			}
		}
		return null;
	}

	/**
	 * The order of the checks matters: SpanNearQuery must come before the general SpanQuery branch
	 * because it is a SpanQuery too. PrefixQuery, WildcardQuery, FuzzyQuery and TermRangeQuery are
	 * all caught by the MultiTermQuery branch.
	 */
	public Set<String> getFields(Set<String> set, Query query) {

		if (query instanceof BooleanQuery) return getFields(set, (BooleanQuery) query);
		if (query instanceof PointRangeQuery) return getFields(set, (PointRangeQuery) query);
		if (query instanceof MultiTermQuery) return getFields(set, (MultiTermQuery) query);
		if (query instanceof PhraseQuery) return getFields(set, (PhraseQuery) query);
		if (query instanceof TermQuery) return getFields(set, (TermQuery) query);
		if (query instanceof SpanNearQuery) return getFields(set, (SpanNearQuery) query);
		if (query instanceof SpanQuery) return getFields(set, (SpanQuery) query);
		if (query instanceof BoostQuery) return getFields(set, ((BoostQuery) query).getQuery());

		return set;
	}

	public Set<String> getFields(Set<String> set, SpanNearQuery query) {
		set.add(query.getField());

		return set;
	}

	/**
	 * Only four span shapes contribute: a multi-term wrapper is unwrapped and dispatched again,
	 * and term, within and containing spans add their own field. Any other span query leaves the
	 * set unchanged.
	 */
	public Set<String> getFields(Set<String> set, SpanQuery query) {
		if (query instanceof SpanMultiTermQueryWrapper) {
			return getFields(set, ((SpanMultiTermQueryWrapper)query).getWrappedQuery());
		}else if (query instanceof SpanTermQuery) {
			set.add(((SpanTermQuery)query).getField());
			return set;
		}else if (query instanceof SpanWithinQuery) {
			set.add(((SpanWithinQuery)query).getField());
			return set;
		}if (query instanceof SpanContainingQuery) {
			set.add(((SpanContainingQuery)query).getField());
			return set;
		} else {
			return set;
		}

	}

	public Set<String> getFields(Set<String> set, MultiTermQuery query) {
		set.add(query.getField());
		return set;
	}

	public Set<String> getFields(Set<String> set, PointRangeQuery query) {
		set.add(query.getField());
		return set;
	}

	public Set<String> getFields(Set<String> set, TermQuery query) {
		set.add(query.getTerm().field());
		return set;
	}

	public Set<String> getFields(Set<String> set, BooleanQuery query) {
		for (BooleanClause bc : query.clauses()) {
			getFields(set, bc.getQuery());
		}


		return set;
	}

	/**
	 * A PhraseQuery keeps all its terms on one field, so this adds at most one distinct entry.
	 */
	public Set<String> getFields(Set<String> set, PhraseQuery query) {
		Term terms[] = query.getTerms();
		for (Term t : terms) {
			set.add(t.field());
		}

		return set;
	}

	/**
	 * Lower-bound points are added before upper-bound points, each turned into text with
	 * Str.toString.
	 */
	public List<String> getTerms(List<String> terms, TypedRangeQuery query) {
		for (Object o : query.getTypedLowerPoint()) {
			terms.add(Str.toString(o));
		}

		// an exact query carries a single value, so the upper point is skipped
		if (!(query instanceof IsExactQuery)){
			for (Object o : query.getTypedUpperPoint()) {
				terms.add(Str.toString(o));
			}
		}
		return terms;
	}
	public List<String> getTerms(List<String> terms, PhraseQuery query) {
		for (Term o : query.getTerms()) {
			terms.add(o.text());
		}
		return terms;
	}

	/**
	 * Each clause goes back through the generic dispatcher, so nested spans and wrappers are
	 * flattened in clause order.
	 */
	public List<String> getTerms(List<String> terms, SpanNearQuery query) {
		for (Query q : query.getClauses())
		{
			getTerms(terms, q);
		}
		return terms;
	}

	/**
	 * Clause occurrence is ignored, so MUST_NOT terms are collected too. A term found in two
	 * clauses is added twice because the list keeps duplicates.
	 */
	public List<String> getTerms(List<String> terms, BooleanQuery query) {
		for (BooleanClause c : query.clauses()) {
			getTerms(terms, c.getQuery());
		}
		return terms;
	}

	public List<String> getTerms(List<String> terms, TermRangeQuery query) {
		// open-ended ranges have a null bound
		if (query.getLowerTerm() != null) terms.add(query.getLowerTerm().utf8ToString());
		if (query.getUpperTerm() != null) terms.add(query.getUpperTerm().utf8ToString());
		return terms;
	}

	public List<String> getTerms(Query query) {
		return getTerms(new ArrayList<>(), query);
	}

	/**
	 * Appends text in visiting order. TypedRangeQuery is tested before the phrase, span, boolean
	 * and term-range branches, so its handler is chosen first. Composite branches return their
	 * delegate's result, which is the same list. Other point ranges and unrecognized queries add
	 * nothing.
	 */
	public List<String> getTerms(List<String> terms, Query query) {
		if (query instanceof PrefixQuery) {
			PrefixQuery q = (PrefixQuery)query;
			// Only the prefix is stored, so a star is appended to mark it: prefix moo gives moo*.
			terms.add(q.getPrefix().text() + '*');
		} else if (query instanceof WildcardQuery) { // Example: "moo*n?"
			WildcardQuery q = (WildcardQuery)query;
			terms.add(q.getTerm().text());
		}else if (query instanceof TermQuery) {
			TermQuery q = (TermQuery)query;
			terms.add(q.getTerm().text());
		}else if (query instanceof BoostQuery) {
			return getTerms(terms, ((BoostQuery) query).getQuery());
		}else if (query instanceof SpanMultiTermQueryWrapper) {
			SpanMultiTermQueryWrapper q = (SpanMultiTermQueryWrapper)query;
			return getTerms(terms, q.getWrappedQuery());
		}else if (query instanceof SpanTermQuery) {
			SpanTermQuery q = (SpanTermQuery)query;
			terms.add(q.getTerm().text());
		}else if (query instanceof TypedRangeQuery) {
			TypedRangeQuery q = (TypedRangeQuery)query;
			return getTerms(terms, q);
		} else if (query instanceof PhraseQuery) {
			PhraseQuery q = (PhraseQuery)query;
			return getTerms(terms, q);
		} else if (query instanceof SpanNearQuery) {
			SpanNearQuery q = (SpanNearQuery)query;
			return getTerms(terms, q);
		} else if (query instanceof BooleanQuery) {
			BooleanQuery q = (BooleanQuery)query;
			return getTerms(terms, q);

		} else if (query instanceof TermRangeQuery) {
			TermRangeQuery q = (TermRangeQuery)query;
			return getTerms(terms, q);
		}  else if (query instanceof FuzzyQuery) {
			FuzzyQuery q = (FuzzyQuery)query;
			// Only the term text is kept; the allowed edit distance does not appear in the output.
			terms.add(q.getTerm().text());
		}
		return terms;
	}

	/**
	 * Terms are joined with single spaces: a BooleanQuery of term foo and prefix ba gives "foo
	 * ba*".
	 */
	public String getText(Query q) {
		List<String> terms = getTerms(q);
		return Str.join(" ", terms).toString();
	}

}
