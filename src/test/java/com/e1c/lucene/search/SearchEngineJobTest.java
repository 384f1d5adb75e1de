/*
 * Runs the search engine end to end over real indexes, from query to titles, highlighted
 * fragments, paging and timeouts. index() writes documents into a new IndexEngine in a temporary
 * folder, and query() puts one shared searcher reference from each index into a SearchEngineQuery.
 * engine() builds a SearchEngine from the shared cfg, so a test must change cfg before it calls
 * engine(). items() reads all results and closes them. Many tests then check that
 * openedSearchersCount is back to 0, meaning the engine released each searcher once the results
 * were closed or turned out empty.
 */
package com.e1c.lucene.search;

import static org.junit.Assert.*;

import com.e1c.base.ISharedRef;
import com.e1c.base.locale.LangCode;
import com.e1c.base.time.Duration;
import com.e1c.core.collection.ReadList;
import com.e1c.core.collection.ReadSet;
import com.e1c.fts.api.search.DocNum;
import com.e1c.fts.api.text.AnalyzePurpose;
import com.e1c.fts.api.text.AnalyzerFactoryInfo;
import com.e1c.fts.api.text.NonHighlightedFragment;
import com.e1c.lucene.analysis.AnalyzerFactory1c_Standard;
import com.e1c.lucene.analysis.AnalyzerMap;
import com.e1c.lucene.index.IndexEngine;
import com.e1c.lucene.index.IndexEngineConfig;
import com.e1c.lucene.index.LuceneIndexFactory;
import com.e1c.lucene.query.QueryFactory;
import com.e1c.lucene.search.rewriters.SpanNearQueryLimits;
import com.e1c.lucene.text.TermReader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.StringField;
import org.apache.lucene.document.TextField;
import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.index.Term;
import org.apache.lucene.queries.function.FunctionScoreQuery;
import org.apache.lucene.search.DoubleValues;
import org.apache.lucene.search.DoubleValuesSource;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.PrefixQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.spans.SpanMultiTermQueryWrapper;
import org.apache.lucene.search.spans.SpanNearQuery;
import org.apache.lucene.search.spans.SpanQuery;
import org.apache.lucene.search.spans.SpanTermQuery;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Searching one or several indexes, with titles and highlighted fragments. */
public class SearchEngineJobTest {

	/**
	 * The one text field, used both when indexing and in the queries.
	 */
	static final String F = "content";
	/**
	 * Put before a reference name such as "Chapter Two:" so that the fragment search can place the
	 * name before a fragment.
	 */
	static final char REF = (char) 8203;
	static final LangCode[] LANGS = { LangCode.of("en") };
	/**
	 * One language, with the standard factory for all four purposes, and the same language as both
	 * defaults.
	 */
	static final AnalyzerMap ANALYZERS = new AnalyzerMap(new AnalyzerFactoryInfo[] {
			AnalyzerFactoryInfo.forStemIndexing(LANGS, AnalyzerFactory1c_Standard.class),
			AnalyzerFactoryInfo.forStrictIndexing(LANGS, AnalyzerFactory1c_Standard.class),
			AnalyzerFactoryInfo.forStemQuery(LANGS, AnalyzerFactory1c_Standard.class),
			AnalyzerFactoryInfo.forStrictQuery(LANGS, AnalyzerFactory1c_Standard.class) }, LANGS[0], LANGS[0]);
	static final LuceneIndexFactory FACTORY = new LuceneIndexFactory(() -> ANALYZERS);

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Every index made by index() goes here so that closeIndexes closes it after each test.
	 */
	final List<IndexEngine> indexes = new ArrayList<>();
	/**
	 * A fresh config for each test; tests change it before calling engine().
	 */
	SearchEngineConfig cfg = new SearchEngineConfig();

	@After
	public void closeIndexes() {
		for (IndexEngine index : indexes)
			index.close();
	}

	/** An index of documents: "content|key=value|..." (extra stored fields after the content). */
	IndexEngine index(String... docs) throws Exception {
		IndexEngineConfig ic = new IndexEngineConfig();
		ic.waitSearchersOnClose = false;
		// A new folder for each call, so indexes never share files.
		IndexEngine index = new IndexEngine(tmp.newFolder().toString(), ic, FACTORY);
		indexes.add(index);
		List<Document> list = new ArrayList<>();
		for (String d : docs) {
			// The first part is the content and each later "key=value" becomes a stored string
			// field. For example, "red x|title=T" stores content "red x" and title "T".
			String[] parts = d.split("\\|");
			Document doc = new Document();
			doc.add(new TextField(F, parts[0], Field.Store.YES));
			for (int i = 1; i < parts.length; i++) {
				String[] kv = parts[i].split("=");
				doc.add(new StringField(kv[0], kv[1], Field.Store.YES));
			}
			list.add(doc);
		}
		// Documents get numbers 0, 1, ... in the order given, which is the docNum shown by hits().
		index.addDocuments(list);
		return index;
	}

	SearchEngine engine() {
		return new SearchEngine(cfg, new SearchToolsFactory(cfg), FACTORY);
	}

	SearchEngineQuery query(Query q, IndexEngine... idx) {
		// Each getIndexSearcher call takes a reference that the engine must release; the tests
		// check this through openedSearchersCount.
		List<ISharedRef<IndexSearcher>> searchers = new ArrayList<>();
		for (IndexEngine i : idx)
			searchers.add(i.getIndexSearcher());
		SearchEngineQuery query = new SearchEngineQuery();
		query.query = q;
		// Highlighting analyses the stored text with the same analyzer used for indexing.
		query.highlightAnalyzer = ANALYZERS.getDefaultAnalyzer(AnalyzePurpose.StemIndexing);
		query.searchers = new ReadList<>(searchers);
		// No stored fields by default, which is why item.doc stays empty unless a test asks for
		// fields.
		query.fieldsToLoad = ReadSet.of();
		// Ten is more than any test index holds, so one page shows every hit unless a test changes
		// it.
		query.nTake = 10;
		return query;
	}

	static Query prefix(String p) {
		return new PrefixQuery(new Term(F, p));
	}

	/** Reads all items and closes the results. */
	static List<ResultItem> items(SearchResults results) {
		// Closing the results releases the searchers even if reading them throws.
		try (SearchResults r = results) {
			List<ResultItem> items = new ArrayList<>();
			while (r.results.hasMoreElements())
				items.add(r.results.nextElement());
			return items;
		}
	}

	/** "readerIndex:docNum" of each item. */
	static String hits(List<ResultItem> items) {
		// readerIndex is the position in query.searchers and docNum is the number inside that
		// index, for example "1:0" is the first document of the second index.
		return items.stream().map(i -> i.readerIndex + ":" + i.docNum).collect(Collectors.joining(" "));
	}

	static String frags(ResultItem item) {
		// Arrays.toString wraps the fragments in "[...]", which is why the expected strings start
		// and end with brackets.
		return Arrays.toString(item.shortFragments);
	}

	@Test
	public void searchOneIndexAsCallerDoes() throws Exception {
		IndexEngine index = index("Red apples grow in the north of the garden. The garden is large and green.",
				"Green pears and red cherries.", "Nothing here at all.");
		SearchEngineQuery query = query(new QueryFactory().phraseToQuery(
				new TermReader(ANALYZERS.getDefaultAnalyzer(AnalyzePurpose.StemQuery)), F, "red"), index);
		// "red" goes through the stem query analyzer, and two of the three documents contain it.
		SearchResults results = engine().search(query);
		assertEquals(2, results.numDocs);
		assertFalse(results.timeExceeded);
		assertSame(results.topDocs.scoreDocs[1], results.lastHit);
		assertEquals(1, index.openedSearchersCount());

		List<ResultItem> items = items(results);
		assertEquals("0:0 0:1", hits(items));
		// With no title field the title is the first sentence of the content, marked as generated.
		assertEquals("Red apples grow in the north of the garden.", items.get(0).title);
		assertTrue(items.get(0).generatedTitle);
		assertEquals("[<b>Red</b> apples grow in the north of the garden. The garden is large and green.]", frags(items.get(0)));
		assertEquals("Green pears and red cherries.", items.get(1).title);
		assertEquals("[Green pears and <b>red</b> cherries.]", frags(items.get(1)));
		assertEquals(0, index.openedSearchersCount());
	}

	@Test
	public void searchSeveralIndexesSingleAndMultiThreaded() throws Exception {
		// The same expectations hold for single-threaded and multi-threaded search.
		for (boolean multiThread : new boolean[] { false, true }) {
			IndexEngine a = index("red one.", "blue two.", "red three.");
			IndexEngine b = index("red four.", "green five.");
			SearchEngineQuery query = query(prefix("red"), a, b);
			query.multiThreadSearch = multiThread;
			SearchResults results = engine().search(query);
			assertEquals(3, results.numDocs);
			// lastHit.doc counts across all searchers: a has three documents, so b's document 0
			// becomes 3.
			assertEquals(3, results.lastHit.doc);
			List<ResultItem> items = items(results);
			assertEquals("0:0 0:2 1:0", hits(items));
			assertEquals("red four.", items.get(2).title);
			assertEquals("[<b>red</b> four.]", frags(items.get(2)));
			// A prefix query scores every hit at a constant 1.0.
			assertEquals(1.0f, items.get(2).docScore, 0f);
			assertEquals(0, a.openedSearchersCount() + b.openedSearchersCount());

			// a page across the border of the indexes
			query = query(prefix("red"), a, b);
			query.multiThreadSearch = multiThread;
			// Skipping one hit and taking two gives a's document 2 and then b's document 0.
			query.nSkip = 1;
			query.nTake = 2;
			items = items(engine().search(query));
			assertEquals("0:2 1:0", hits(items));
			assertEquals("[<b>red</b> three.]", frags(items.get(0)));
		}
	}

	@Test
	public void pagingWithAfterAndBeyondTheEnd() throws Exception {
		IndexEngine index = index("red 0", "red 1", "red 2", "red 3", "red 4");
		SearchEngineQuery query = query(prefix("red"), index);
		query.nTake = 2;
		SearchResults first = engine().search(query);
		// The last hit of the first page is passed as after, so the next page continues with 0:2
		// and 0:3.
		ScoreDoc last = first.lastHit;
		assertEquals("0:0 0:1", hits(items(first)));

		query = query(prefix("red"), index);
		query.nTake = 2;
		query.after = last;
		assertEquals("0:2 0:3", hits(items(engine().search(query))));

		for (boolean multiThread : new boolean[] { false, true }) {
			query = query(prefix("red"), index);
			query.multiThreadSearch = multiThread;
			// Skipping 7 of 5 hits leaves no results and a null lastHit.
			query.nSkip = 7;
			SearchResults results = engine().search(query);
			assertEquals(0, results.numDocs);
			assertNull(results.lastHit);
			assertEquals("", hits(items(results)));
		}
		assertEquals(0, index.openedSearchersCount());
	}

	@Test
	public void emptyResultsReleaseSearchers() throws Exception {
		IndexEngine a = index("red one");
		IndexEngine b = index("red two");
		SearchEngine engine = engine();

		// With no searchers there is nothing to search.
		SearchEngineQuery query = query(prefix("red"));
		assertEquals(0, items(engine.search(query)).size());

		query = query(prefix("red"), a);
		query.nTake = 0;
		SearchResults results = engine.search(query);
		assertEquals(0, results.numDocs);
		assertEquals(0, a.openedSearchersCount());
		assertEquals(0, items(results).size());

		query = query(prefix("red"), a, b);
		// A negative nTake, a null query and findFragments with no document numbers or an empty
		// list all give zero results.
		query.nTake = -1;
		assertEquals(0, engine.search(query).numDocs);
		query = query(null, a, b);
		assertEquals(0, engine.search(query).numDocs);
		query = query(null, a);
		assertEquals(0, engine.search(query).numDocs);
		assertEquals(0, engine.findFragments(query(prefix("red"), a, b)).numDocs);
		assertEquals(0, engine.findFragments(query(prefix("red"), a), new ReadList<>(Collections.emptyList())).numDocs);
		assertEquals(0, a.openedSearchersCount() + b.openedSearchersCount());
	}

	@Test
	public void searchTimeoutSetsTimeExceeded() throws Exception {
		IndexEngine index = index("red 0", "red 1", "red 2");
		// The scores come from SlowScores, so each scored document costs at least SLEEP
		// milliseconds.
		SearchEngineQuery query = query(new FunctionScoreQuery(prefix("red"), new SlowScores()), index);
		query.shortFragments = false;
		SearchResults results = engine().search(query);
		assertFalse(results.timeExceeded);
		assertEquals(3, results.numDocs);
		// Three documents each sleep 50 ms, so the search takes at least 150 ms.
		assertTrue(results.durationMillis >= 3 * SlowScores.SLEEP);
		items(results);

		query = query(new FunctionScoreQuery(prefix("red"), new SlowScores()), index);
		query.shortFragments = false;
		query.searchTimeout = Duration.ofMillis(1);
		results = engine().search(query);
		assertTrue(results.timeExceeded);
		assertTrue(results.numDocs < 3);
		assertEquals(results.numDocs, items(results).size());
		assertEquals(0, index.openedSearchersCount());
	}

	@Test
	public void titlesFromTitleFieldOrContent() throws Exception {
		String text = "Alpha beta gamma delta epsilon zeta eta. Theta iota kappa and some more words.";
		// The first document stores a title and a code. The second has only content, starting with
		// "Red".
		IndexEngine index = index("red " + text + "|title=Stored Title|code=C1", "Red " + text);
		SearchEngineQuery query = query(prefix("red"), index);
		query.fieldsToLoad = ReadSet.of("title", "code");
		List<ResultItem> items = items(engine().search(query));
		assertEquals("Stored Title", items.get(0).title);
		assertFalse(items.get(0).generatedTitle);
		assertEquals("C1", items.get(0).doc.get("code").stringValue());
		// The generated title is the content's first sentence, ending at "eta.".
		assertEquals("Red Alpha beta gamma delta epsilon zeta eta.", items.get(1).title);
		assertTrue(items.get(1).generatedTitle);
		// The second document has neither requested field, so its loaded document is empty.
		assertTrue(items.get(1).doc.isEmpty());

		query = query(prefix("red"), index);
		query.fieldsToLoad = ReadSet.of("title");
		// Without titles from content, a document with no stored title gets an empty title that is
		// not marked generated.
		query.titleFromContent = false;
		items = items(engine().search(query));
		assertEquals("Stored Title", items.get(0).title);
		assertEquals("", items.get(1).title);
		assertFalse(items.get(1).generatedTitle);

		query = query(prefix("red"), index);
		query.fieldsToLoad = ReadSet.of("title");
		// With getTitles off, even the stored title is not returned.
		query.getTitles = false;
		items = items(engine().search(query));
		assertEquals("", items.get(0).title);
		assertEquals("", items.get(1).title);

		// An empty titleField also stops titles generated from content, as the next check shows.
		cfg.titleField = "";
		items = items(engine().search(query(prefix("red"), index)));
		assertEquals("", items.get(1).title);
		assertFalse(items.get(1).generatedTitle);
	}

	@Test
	public void fragmentsHighlightedOrTakenFromContent() throws Exception {
		String text = "Alpha beta gamma delta epsilon zeta eta. Theta & iota <kappa> and more words follow here.";
		IndexEngine index = index(text + "|tag=x", "Red & <blue> apples. " + text);
		// Short fragments use "[" and "]" as tags, and long fragments are cut at 20 characters.
		cfg.shortFrag.preTag = "[";
		cfg.shortFrag.postTag = "]";
		cfg.longFrag.fragmentSize = 20;
		// The query matches the tag field only, so nothing in the content is highlighted.
		SearchEngineQuery query = query(new TermQuery(new Term("tag", "x")), index);
		query.longFragments = true;
		ResultItem item = items(engine().search(query)).get(0);
		assertEquals("Alpha beta gamma delta epsilon zeta eta.", item.title);
		// nothing highlighted: a plain fragment after the generated title, encoded
		assertEquals("Theta &amp; iota &lt;kappa&gt; and more words follow here.", item.shortFragments[0].toString().trim());
		// The long fragment is cut near 20 characters and is encoded like the short one.
		assertEquals("Theta &amp; iota", item.longFragments[0].toString().trim());

		query = query(prefix("appl"), index);
		query.longFragments = true;
		item = items(engine().search(query)).get(0);
		// Short fragments carry the configured square-bracket tags, while long fragments keep the
		// default <b> tags and their own length.
		assertEquals("[Red &amp; &lt;blue&gt; [apples]. Alpha beta gamma delta epsilon zeta eta. Theta &amp; iota &lt;kappa&gt; and more words follow here.]", frags(item));
		assertEquals("[Red &amp; &lt;blue&gt; <b>apples</b>. Alpha beta gamma delta epsilon zeta eta. Theta &amp; iota]",
				Arrays.toString(item.longFragments));

		// Without prepared strings the long fragment is a NonHighlightedFragment whose text is not
		// encoded, so "&" stays as it is.
		cfg.getFragmentAsPreparedString = false;
		query = query(new TermQuery(new Term("tag", "x")), index);
		query.shortFragments = false;
		query.longFragments = true;
		item = items(engine().search(query)).get(0);
		// shortFragments off leaves an empty array rather than null.
		assertEquals(0, item.shortFragments.length);
		assertTrue(item.longFragments[0] instanceof NonHighlightedFragment);
		assertEquals("Theta & iota", item.longFragments[0].toString().trim());
	}

	@Test
	public void referenceNameIsPutBeforeFragment() throws Exception {
		// Forty sentences of filler put the found word far from the reference name at the start.
		StringBuilder far = new StringBuilder();
		for (int i = 0; i < 40; i++)
			far.append("more words number ").append(i).append(". ");
		// the name lies before the fragment of the found word, or begins in the fragment before it
		String pad89 = "words words words words words words words words words words words words words words word ";
		// Fragments are not merged, so each fragment is judged alone.
		cfg.shortFrag.mergeFragments = false;
		IndexEngine index = index(REF + "Chapter Two: " + far + "the apples are red.",
				pad89 + REF + "Chapter Two: the apples are red. " + far,
				pad89 + " Chapter Two: the apples are red. " + far);
		List<ResultItem> items = items(engine().search(query(prefix("appl"), index)));
		assertEquals("0:0 0:1 0:2", hits(items));
		// Document 0: the name is far before the hit, so "name: ...." is put before the fragment.
		assertEquals(REF + "Chapter Two: .... more words number 36. more words number 37. more words number 38."
				+ " more words number 39. the <b>apples</b>", items.get(0).shortFragments[0].toString());
		String f1 = items.get(1).shortFragments[0].toString();
		// Document 1: the fragment begins at the marked name, so it is kept as it is.
		assertTrue(f1, f1.startsWith(REF + "Chapter Two: the <b>apples</b> are red."));
		String f2 = items.get(2).shortFragments[0].toString();
		// Document 2 has no mark before the name, so nothing is added and the fragment starts
		// inside the name.
		assertTrue(f2, f2.startsWith(" Two: the <b>apples</b> are red."));
	}

	@Test
	public void findFragmentsOfFoundDocuments() throws Exception {
		IndexEngine a = index("red one.", "red two.", "blue three.");
		IndexEngine b = index("green red four.");
		// The delimiter is used only by concatLongFragments; concatShortFragments joins with
		// "...".
		cfg.longFrag.delimiter = " | ";
		SearchEngine engine = engine();

		// The numbers count across all searchers in order, and items come back in the order given:
		// 1 then 0.
		List<ResultItem> items = items(engine.findFragments(query(prefix("red"), a), 1, 0));
		assertEquals("0:1 0:0", hits(items));
		assertEquals("[<b>red</b> two.]", frags(items.get(0)));
		assertEquals("red one.", items.get(1).title);

		SearchEngineQuery query = query(prefix("red"), a, b);
		query.longFragments = true;
		// DocNum takes the reader index first, so DocNum(1, 0) is b's document 0. Document 0:2 has
		// no "red" but still gets a title.
		items = items(engine.findFragments(query, new ReadList<>(Arrays.asList(new DocNum(1, 0), new DocNum(0, 2)))));
		assertEquals("1:0 0:2", hits(items));
		assertEquals("[green <b>red</b> four.]", frags(items.get(0)));
		assertEquals("blue three.", items.get(1).title);

		query = query(prefix("red"), a, b);
		// With a and b, 3 is b's document 0 and 1 is a's document 1.
		items = items(engine.findFragments(query, 3, 1));
		assertEquals("1:0 0:1", hits(items));
		assertEquals("green <b>red</b> four.... <b>red</b> two.",
				engine.concatShortFragments(new CharSequence[] { items.get(0).shortFragments[0], items.get(1).shortFragments[0] }));
		assertEquals("green <b>red</b> four. | <b>red</b> two.",
				engine.concatLongFragments(new CharSequence[] { items.get(0).shortFragments[0], items.get(1).shortFragments[0] }));
		assertEquals(0, a.openedSearchersCount() + b.openedSearchersCount());
	}

	static SpanQuery spanNear(SpanQuery... clauses) {
		// Up to 5 positions apart, in order.
		return new SpanNearQuery(clauses, 5, true);
	}

	static SpanQuery spanPrefix(String p) {
		return new SpanMultiTermQueryWrapper<>(new PrefixQuery(new Term(F, p)));
	}

	@Test
	public void spanNearLimitsExpandPatternsWithinTermLimits() throws Exception {
		IndexEngine a = index("green abx abxt abxtk red");
		IndexEngine b = index("ab abt abtk red", "blue abtkm red");
		// At most two terms in total for the patterns of a span near query.
		cfg.spanNearQueryLimits = new SpanNearQueryLimits();
		cfg.spanNearQueryLimits.maxTotalTermsCount = 2;
		// a greedy pattern matches 7 terms and keeps the 2 shortest: "ab", "abt"
		SearchEngineQuery query = query(spanNear(spanPrefix("ab"), new SpanTermQuery(new Term(F, "red"))), a, b);
		SearchResults results = engine().search(query);
		// Reaching the term limit is reported as timeExceeded. The prefix "ab" matches 7 terms
		// across both indexes, and 2 are kept, so 5 are skipped.
		assertTrue(results.timeExceeded);
		assertTrue(results.termsCounter.limitHasBeenReached());
		assertEquals(5, results.termsCounter.skippedLongTerms());
		List<ResultItem> items = items(results);
		// Only b's first document has a kept term within reach of "red".
		assertEquals("1:0", hits(items));
		// fragments from the unwrapped query: every term of the pattern is highlighted
		assertEquals("[<b>ab</b> <b>abt</b> <b>abtk</b> <b>red</b>]", frags(items.get(0)));

		// two greedy patterns get one term each; the pattern that is not greedy keeps up to maxTotalTermsCount terms
		query = query(spanNear(spanPrefix("gr"), spanPrefix("abxt"), spanPrefix("re")), a, b);
		results = engine().search(query);
		assertFalse(results.timeExceeded);
		assertFalse(results.termsCounter.limitHasBeenReached());
		assertEquals(0, results.termsCounter.skippedLongTerms());
		// The limit was not reached, so the full pattern finds the green document.
		assertEquals("0:0", hits(items(results)));
	}

	@Test
	public void simpleFragmentsComeFromUnwrappedQuery() throws Exception {
		IndexEngine index = index("Red apples and red cherries.");
		// A supplier, so each search gets a new query holding new searcher references.
		Supplier<SearchEngineQuery> redApples = () -> query(spanNear(spanPrefix("red"), spanPrefix("appl")), index);
		String spanOnly = "[<b>Red</b> <b>apples</b> and red cherries.]";
		String unwrapped = "[<b>Red</b> <b>apples</b> and <b>red</b> cherries.]";
		SearchResults results = engine().search(redApples.get());
		// No limits in cfg means no terms counter.
		assertNull(results.termsCounter);
		// Simple fragments highlight every query term, including the second "red" outside the
		// span.
		assertEquals(unwrapped, frags(items(results).get(0)));

		SearchEngineQuery query = redApples.get();
		// Without simple fragments only the words of the matched span are highlighted.
		query.simpleFragments = false;
		assertEquals(spanOnly, frags(items(engine().search(query)).get(0)));

		// limits that were not reached: the search was fast and not greedy, so fragments follow the spans
		cfg.spanNearQueryLimits = new SpanNearQueryLimits();
		results = engine().search(redApples.get());
		assertFalse(results.termsCounter.limitHasBeenReached());
		assertEquals(spanOnly, frags(items(results).get(0)));

		query = redApples.get();
		// Turning limits off for this query ignores the limits in cfg, so there is again no
		// counter and the fragments come from the unwrapped query.
		query.useSpanNearQueryLimits = false;
		results = engine().search(query);
		assertNull(results.termsCounter);
		assertEquals(unwrapped, frags(items(results).get(0)));
	}

	@Test
	public void visitedPagesPickPageToRestartFrom() {
		VisitedPages pages = new VisitedPages();
		pages.addNextPage(0, 10, new ScoreDoc(9, 0.9f));
		pages.addNextPage(10, 10, new ScoreDoc(19, 0.8f));
		pages.addNextPage(20, 10, new ScoreDoc(29, 0.7f));
		assertEquals(3, pages.size());
		// findLastPage(n) gives the last page that ends at or before n. The first page ends at 10,
		// so 5 finds none, while 25 finds {10, 10} because {20, 10} ends at 30.
		assertNull(pages.findLastPage(5));
		assertEquals("{0, 10}", pages.findLastPage(10).toString());
		assertEquals("{10, 10}", pages.findLastPage(20).toString());
		assertEquals("{10, 10}", pages.findLastPage(25).toString());
		VisitedPage last = pages.findLastPage(100);
		assertEquals("{20, 10}", last.toString());
		assertEquals(29, last.lastDoc.doc);

		// going back drops the pages that end after the new one starts
		pages.addNextPage(10, 5, new ScoreDoc(14, 0.85f));
		// The new page at 10 drops {10, 10} and {20, 10}, leaving {0, 10} and {10, 5}.
		assertEquals(2, pages.size());
		assertEquals("{10, 5}", pages.findLastPage(100).toString());

		// the first page visited far away counts from the start
		pages = new VisitedPages();
		// A first page starting at 20 is recorded as one page from 0 to 30, so nothing is found
		// before 30.
		pages.addNextPage(20, 10, new ScoreDoc(29, 0.7f));
		assertNull(pages.findLastPage(20));
		assertEquals("{0, 30}", pages.findLastPage(30).toString());
	}

	/** Scores 1 per document, slowly. */
	static class SlowScores extends DoubleValuesSource {
		/**
		 * Milliseconds slept for each value read.
		 */
		static final int SLEEP = 50;

		@Override public DoubleValues getValues(LeafReaderContext ctx, DoubleValues scores) {
			return new DoubleValues() {
				@Override public double doubleValue() throws IOException {
					try {
						Thread.sleep(SLEEP);
					} catch (InterruptedException e) {
						// doubleValue may throw only IOException, so the interrupt is wrapped in
						// one.
						throw new IOException(e);
					}
					return 1;
				}
				@Override public boolean advanceExact(int doc) {
					// Every document has a value.
					return true;
				}
			};
		}
		@Override public boolean needsScores() {
			// The incoming scores are ignored; each document scores 1.
			return false;
		}
		@Override public DoubleValuesSource rewrite(IndexSearcher searcher) {
			return this;
		}
		@Override public boolean isCacheable(LeafReaderContext ctx) {
			// Lucene may not cache the values of any segment.
			return false;
		}
		@Override public int hashCode() {
			return 1;
		}
		@Override public boolean equals(Object obj) {
			// All instances are equal, which matches the constant hashCode.
			return obj instanceof SlowScores;
		}
		@Override public String toString() {
			return "slow";
		}
	}
}
