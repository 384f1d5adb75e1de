/*
 * Tests query building, query rewriting, query inspection, classic parsing and word synonyms
 * against a small in-memory index of Russian texts. buildIndex runs once before any test and fills
 * the static analyzers, searcher and reader that every test shares. qf and tools are created per
 * test instance. Each test builds a query and passes it to check, which runs it on the shared
 * searcher and compares the sorted ids of the matched documents with the expected ones. Expected
 * ids are positions in TEXTS.
 */
package com.e1c.lucene.query;

import static com.e1c.base.RangeType.*;
import static org.junit.Assert.*;

import com.e1c.base.exception.UnknownObjectException;
import com.e1c.base.locale.LangCode;
import com.e1c.base.text.TextSegment;
import com.e1c.base.time.IDateTime;
import com.e1c.fts.api.text.AnalyzePurpose;
import com.e1c.fts.api.text.AnalyzerFactoryInfo;
import com.e1c.fts.api.text.CommonToken;
import com.e1c.fts.api.text.TokenFlags;
import com.e1c.lucene.analysis.AnalyzerFactory1c_Standard;
import com.e1c.lucene.analysis.AnalyzerMap;
import com.e1c.lucene.search.SearchEngineConfig;
import com.e1c.lucene.search.SearchToolsFactory;
import com.e1c.lucene.text.TermReader;

import java.util.*;
import java.util.function.Function;

import org.apache.lucene.document.*;
import org.apache.lucene.index.*;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.search.*;
import org.apache.lucene.search.BooleanClause.Occur;
import org.apache.lucene.search.spans.*;
import org.apache.lucene.store.RAMDirectory;
import org.junit.BeforeClass;
import org.junit.Test;

public class QueryJobTest {

	/**
	 * Each text's index becomes its stored id. Doc 7 "книга" and doc 8 "кника" differ by one
	 * letter for the fuzzy, regexp and synonym cases. Docs 6 and 9 hold a date in its zero-padded
	 * and unpadded forms.
	 */
	static final String[] TEXTS = { "программирование на языке Java", "новая программа для бухгалтерии",
			"красные книги лежат на столе", "книги красные и синие", "прогноз погоды на завтра", "ИмяФайла и #отчет",
			"дата 10.05.2020 12:30", "книга", "кника", "срок 10.5.2020" };

	static final String C = "content";
	static AnalyzerMap analyzers;
	static IndexSearcher searcher;
	static TermReader reader;
	final QueryFactory qf = new QueryFactory();
	final QueryTools tools = new QueryTools();

	/**
	 * Registers the standard analyzer for both stem indexing and stem query in Russian. Documents
	 * are written with the indexing analyzer and reader uses the query analyzer, so query words
	 * are reduced to the same stems as the indexed text. The writer's try block closes it before
	 * DirectoryReader.open, so the reader sees all added documents.
	 */
	@BeforeClass
	public static void buildIndex() throws Exception {
		LangCode[] ru = { LangCode.of("ru") };
		analyzers = new AnalyzerMap(new AnalyzerFactoryInfo[] {
				AnalyzerFactoryInfo.forStemIndexing(ru, AnalyzerFactory1c_Standard.class),
				AnalyzerFactoryInfo.forStemQuery(ru, AnalyzerFactory1c_Standard.class) }, ru[0], ru[0]);
		RAMDirectory dir = new RAMDirectory();
		try (IndexWriter w = new IndexWriter(dir,
				new IndexWriterConfig(analyzers.getDefaultAnalyzer(AnalyzePurpose.StemIndexing)))) {
			for (int i = 0; i < TEXTS.length; i++) {
				Document doc = new Document();
				// The id is a stored, unanalyzed string so check can read it back and parse it as
				// an integer.
				doc.add(new StringField("id", Integer.toString(i), Field.Store.YES));
				doc.add(new TextField(C, TEXTS[i], Field.Store.NO));
				// Only doc 1 has a title, so tests that expect id 1 from a title term rely on this
				// line.
				if (i == 1) doc.add(new TextField("title", "Отчет за год", Field.Store.NO));
				// Year is 2000 plus the index. For example, doc 3 gets 2003, which the range and
				// point tests below select on.
				doc.add(new IntPoint("year", 2000 + i));
				w.addDocument(doc);
			}
		}
		searcher = new IndexSearcher(DirectoryReader.open(dir));
		reader = new TermReader(analyzers.getDefaultAnalyzer(AnalyzePurpose.StemQuery));
	}

	/**
	 * Fetches up to 100 hits, which is more than the ten documents, so no match is cut off. The
	 * TreeSet removes duplicate ids and sorts them, so expected ids must be listed in ascending
	 * order. An empty expectation is passed as new Integer[0].
	 */
	static void check(Query query, Integer... expectedIds) throws Exception {
		TreeSet<Integer> ids = new TreeSet<>();
		for (ScoreDoc sd : searcher.search(query, 100).scoreDocs) ids.add(Integer.valueOf(searcher.doc(sd.doc).get("id")));
		assertEquals(query.toString(), Arrays.asList(expectedIds), new ArrayList<>(ids));
	}

	/**
	 * Reads CommonToken items through their token field and any other item through toString, so
	 * segments and tokens compare as plain strings.
	 */
	static List<String> texts(List<?> items) {
		List<String> r = new ArrayList<>();
		for (Object o : items) r.add(o instanceof CommonToken ? ((CommonToken) o).token : o.toString());
		return r;
	}

	static Term t(String text) {
		return new Term(C, text);
	}

	static TermQuery term(String text) {
		return new TermQuery(t(text));
	}

	Query ph(String phrase, QueryFactory.Opt opt) {
		return qf.phraseToQuery(reader, C, phrase, opt);
	}

	/**
	 * Field "x" is not in the index, so these terms match nothing until replaceField maps them to
	 * the content field.
	 */
	static Term x(String text) {
		return new Term("x", text);
	}

	/**
	 * The prefix query is wrapped so it can sit inside span queries.
	 */
	static SpanQuery spanPrefix(String f, String p) {
		return new SpanMultiTermQueryWrapper<>(new PrefixQuery(new Term(f, p)));
	}

	@Test
	public void userPhraseAndValueRangeFindDocuments() throws Exception {
		// Stemming lets "Красная книга" reach doc 2. Doc 3 holds the two words in reverse order,
		// so the phrase skips it.
		check(qf.phraseToQuery(reader, C, "Красная книга"), 2);
		Query books = qf.phraseToQuery(reader, C, "книги");
		check(books, 2, 3, 7);
		// A null upper bound leaves the range open, so year >= 2003 keeps docs 3 and 7 from books
		// {2, 3, 7}.
		check(qf.combineMustQueries(books, qf.newRangeQuery("year", 2003, null, InclusiveInclusive)), 3, 7);
	}

	@Test
	public void splitsPhrasesIntoTermsPatternsAndRawTokens() {
		// A stop word yields an empty string, which keeps its position in the list.
		assertEquals(Arrays.asList("программирован", "", "язык"), qf.splitToTerms(reader, "Программирование на языке"));
		List<TextSegment> segs = qf.splitPhraseToPatterns("прог* и к?ига *ниги");
		assertEquals(Arrays.asList("прог*", " и ", "к?ига", " ", "*ниги"), texts(segs));
		// Patterns sit at even indexes and the plain text between them at odd indexes.
		for (int i = 0; i < segs.size(); i++)
			assertEquals(i % 2 == 0, segs.get(i) instanceof QueryFactory.PatternSegment);
		// without patterns the analyzer drops '?', '*' and the stop words "к", "на" (each leaving a gap)
		String phrase = "к?ига прог* на столе";
		assertEquals(Arrays.asList("", "ига", "прог", "", "столе"), texts(qf.splitToRawTokens(reader, phrase, qf.opt())));
		// With patternsInPhrase on, the pattern words stay whole, while "на" still leaves a gap.
		assertEquals(Arrays.asList("к?ига", "прог*", "", "столе"),
				texts(qf.splitToRawTokens(reader, phrase, qf.opt().patternsInPhrase(true))));
		List<CommonToken> tokens = qf.splitPhraseToTokens(reader, phrase, qf.opt().patternsInPhrase(true));
		// Plain words are stemmed ("столе" becomes "стол"), and the trailing '*' is stripped from
		// the prefix token.
		assertEquals(Arrays.asList("к?ига", "прог", "", "стол"), texts(tokens));
		assertTrue(tokens.get(0).flags.hasExact(TokenFlags.Wildcard) && tokens.get(1).flags.hasExact(TokenFlags.Prefix));
		assertEquals(Arrays.asList("кн"), texts(qf.convertToken(reader, "кн?", qf.opt().patternsInPhrase(true))));
	}

	@Test
	public void stemsWordsAndTurnsTokensIntoQueries() throws Exception {
		QueryFactory.Opt exactStems = qf.opt();
		// Turning this flag off makes the stem an exact Term token rather than a Prefix token, as
		// the two asserts below show.
		exactStems.stemmingAsWildcard = false;
		CommonToken word = new CommonToken("Книги", TokenFlags.Word);
		CommonToken[] asPrefix = qf.wordToStemming(reader, word, qf.opt());
		CommonToken[] asTerm = qf.wordToStemming(reader, word, exactStems);
		assertTrue(asPrefix[0].token.equals("книг") && asPrefix[0].flags.hasExact(TokenFlags.Prefix));
		assertTrue(asTerm[0].token.equals("книг") && asTerm[0].flags.hasExact(TokenFlags.Term));
		assertEquals("я", qf.wordToStemming(reader, new CommonToken("Я", TokenFlags.Word), qf.opt())[0].token);
		// A stop word produces no stems at all, while the one-letter "Я" is kept in lower case.
		assertEquals(0, qf.wordToStemming(reader, new CommonToken("на", TokenFlags.Word), qf.opt()).length);

		check(qf.tokenToQuery(reader, C, "книги", exactStems), 2, 3, 7);
		// Without stemming only the form "книги" matches, so doc 7 ("книга") drops out.
		check(qf.tokenToQuery(reader, C, "книги", qf.opt().doStemming(false)), 2, 3);
		// A query made only of a stop word returns the EmptyQuery marker.
		assertTrue(EmptyQuery.isEmpty(qf.tokenToQuery(reader, C, "на")));

		CommonToken prefix = new CommonToken("прог", TokenFlags.Prefix);
		CommonToken wildcard = new CommonToken("к?ига", TokenFlags.Wildcard);
		CommonToken fuzzy = new CommonToken("кнеги", TokenFlags.Word);
		// The prefix "прог" covers программирование, программа and прогноз. The span form must
		// find the same set.
		check(qf.tokenToQuery(C, prefix), 0, 1, 4);
		check(qf.tokenToSpanQuery(C, prefix), 0, 1, 4);
		check(qf.tokenToQuery(C, wildcard), 7);
		check(qf.tokenToSpanQuery(C, wildcard), 7);
		// "кнеги" to "книги" is one edit, so fuzzy(1) finds docs 2 and 3. The 0.7 similarity on
		// the next lines selects the same pair.
		check(qf.tokenToQuery(C, fuzzy, qf.opt().fuzzy(1)), 2, 3);
		check(qf.tokenToSpanQuery(C, fuzzy, qf.opt().fuzzy(1)), 2, 3);
		check(qf.tokenToQuery(C, fuzzy, qf.opt().fuzzy(0.7f)), 2, 3);
		// "кнеги" to "книга" takes two edits, so doc 7 joins. "кника" needs three edits, so doc 8
		// stays out.
		check(qf.tokenToQuery(C, fuzzy, qf.opt().fuzzy(5)), 2, 3, 7); // at most 2 edits
		assertTrue(EmptyQuery.isEmpty(qf.tokenToSpanQuery(C, new CommonToken("", TokenFlags.None))));

		// The tag is found with or without its leading '#'. A lone "#" gives an empty query.
		check(qf.hashTagToQuery(reader, C, "#Отчет"), 5);
		check(qf.hashTagToQuery(reader, C, "отчет"), 5);
		assertTrue(EmptyQuery.isEmpty(qf.hashTagToQuery(reader, C, "#")));
	}

	@Test
	public void phraseWithoutWildcardStemsMatchesExactTerms() throws Exception {
		QueryFactory.Opt exactStems = qf.opt();
		exactStems.stemmingAsWildcard = false;
		check(ph("красная книга", exactStems), 2);
		check(ph("красные книги", qf.opt().doStemming(false)), 2);
		check(ph("книги", qf.opt().doStemming(false)), 2, 3);
		// Only doc 6 stores the zero-padded form, so the unpadded date in doc 9 is not matched.
		check(ph("10.05.2020", qf.opt()), 6);
		check(qf.tokenToQuery(reader, C, "красные книги", qf.opt().doStemming(false)), 2);
	}

	@Test
	public void phraseWithPatternsGapsSlopAndFuzzy() throws Exception {
		// A trailing '*' works as a prefix even with default options.
		check(ph("прог*", qf.opt()), 0, 1, 4);
		QueryFactory.Opt patterns = qf.opt().patternsInPhrase(true);
		check(ph("кр*ые кн?ги", patterns), 2);
		check(ph("к?ига", patterns), 7);
		// A leading '*' matches by suffix, so "*ниги" finds docs 2 and 3.
		check(ph("*ниги", patterns), 2, 3);
		// a lone '?' or '*' stands for one skipped word
		check(ph("красные лежат", qf.opt()), new Integer[0]);
		check(ph("красные ? лежат", qf.opt()), 2);
		check(ph("красные * лежат", patterns), 2);
		// Slop 1 lets the phrase skip "книги" between the two words in doc 2.
		check(ph("красные лежат", qf.opt().slop(1)), 2);
		// Fuzzy matching applies to each phrase word on its own, and on the next line it combines
		// with a prefix pattern.
		check(ph("кросные кнеги", qf.opt().fuzzy(1)), 2);
		check(ph("кросные кн*", qf.opt().fuzzy(1).patternsInPhrase(true)), 2);
	}

	@Test
	public void combinesQueries() throws Exception {
		// An empty string stands for one skipped position, here "книги" in doc 2.
		check(qf.newPhraseQuery(C, 0, "красные", "", "лежат"), 2);
		// A phrase made only of gaps yields EmptyQuery.
		assertTrue(EmptyQuery.isEmpty(qf.newPhraseQuery(C, 0, "", "")));
		check(qf.newPhraseQuery(reader, C, "красные лежат", 1), 2);
		Query red = term("красные"), lie = term("лежат");
		check(qf.newSpanNearQuery(0, red, EmptyQuery.Instance, lie), 2);
		check(qf.newSpanNearQuery(1, new PrefixQuery(t("книг")), lie), 2);
		// A leading gap does not require a preceding word: doc 2 starts with "красные" yet
		// matches.
		check(qf.newSpanNearQuery(0, EmptyQuery.Instance, red), 2, 3);
		// Unordered, "красные" one word before "лежат" in doc 2 matches. With inOrder true,
		// "лежат" must come first, which no document has.
		check(qf.combineToSpanNearQuery(lie, red, 1, false), 2);
		check(qf.combineToSpanNearQuery(lie, red, 1, true), new Integer[0]);
		// The two terms come from different fields, content and title, and only doc 1 has both.
		check(qf.combineToSpanNearQuery(term("программа"), new TermQuery(new Term("title", "отчет")), 0, true), 1);

		Query books = term("книги");
		// The EmptyQuery clause is ignored, leaving "книги" AND "красные".
		check(qf.combineMustQueries(books, EmptyQuery.Instance, red), 2, 3);
		// A match-nothing clause collapses the whole conjunction into a MatchNoDocsQuery.
		assertTrue(qf.combineMustQueries(books, new MatchNoDocsQuery()) instanceof MatchNoDocsQuery);
		check(qf.combineShouldQueries(new MatchNoDocsQuery(), term("книга"), term("кника")), 7, 8);
		// "книги" gives {2, 3}; doc 3 contains "синие", leaving 2.
		check(qf.combineMustQueries(books, qf.mustNot(term("синие"))), 2);
		// NOT (a OR b) keeps only the documents with neither
		check(qf.combineMustQueries(new PrefixQuery(t("книг")), qf.mustNot(qf.combineShouldQueries(term("синие"), term("лежат")))), 7);
		// Double negation returns the very same query instance.
		assertSame(books, qf.mustNot(qf.mustNot(books)));
		assertTrue(qf.mustNot(EmptyQuery.Instance) instanceof MatchNoDocsQuery);
	}

	@Test
	public void dateTimeQueryMatchesCanonicalAndRawForms() throws Exception {
		IDateTime may10 = () -> 1589068800000L;
		check(qf.newDateTimeQuery(C, "10.05.2020", may10, d -> "10.05.2020", null, reader), 6);
		check(qf.newDateTimeQuery(C, "10.05.2020 ", may10, d -> "10.05.2020", null, reader), 6);
		// The raw unpadded input is searched alongside the canonical form, so docs 6 and 9 both
		// match.
		check(qf.newDateTimeQuery(C, "10.5.2020", may10, d -> "10.05.2020", null, reader), 6, 9);
		check(qf.newDateTimeQuery(C, "10.05.2020 12:30", may10, d -> "10.05.2020", t -> "12:30", reader), 6);
		// A null date formatter is rejected with IllegalArgumentException.
		assertThrows(IllegalArgumentException.class, () -> qf.newDateTimeQuery(C, "10.05.2020", may10, null, null, reader));
	}

	@Test
	public void replacesFieldInEveryQueryKind() throws Exception {
		// Maps "x" to content and "y" to year, and leaves any other field as it is.
		Function<String, String> toContent = f -> f.equals("x") ? C : f.equals("y") ? "year" : f;
		Term books = x("книги");
		PhraseQuery phrase = new PhraseQuery("x", "красные", "книги");
		Query[] queries = { new TermQuery(books), new PrefixQuery(x("прог")),
				new WildcardQuery(x("к?ига")), new FuzzyQuery(x("кнеги"), 1),
				new RegexpQuery(x("кн.[гк]а")), phrase,
				new MultiPhraseQuery.Builder().add(books).add(x("красные")).build(),
				new SynonymQuery(x("книга"), x("кника")),
				TermRangeQuery.newStringRange("x", "книга", "кника", true, true),
				new BooleanQuery.Builder().add(new TermQuery(books), Occur.MUST)
						.add(new TermQuery(x("синие")), Occur.MUST_NOT).build(),
				new BoostQuery(new TermQuery(books), 2f),
				new DisjunctionMaxQuery(Arrays.asList(new TermQuery(x("книга")), new PrefixQuery(x("кник"))), 0f),
				new SpanNearQuery(new SpanQuery[] { new SpanTermQuery(x("красные")), new SpanTermQuery(books) }, 0, true),
				IntRangeQuery.newRange("y", 2003, 2005), new IntExactQuery("y", 2004) };
		// Row i holds the ids for queries[i], so the two arrays must stay in step. Worked
		// examples: "книги" sorts between "книга" and "кника", so the term range finds {2, 3, 7,
		// 8}. The year range 2003 to 2005 finds {3, 4, 5}.
		Integer[][] expected = { { 2, 3 }, { 0, 1, 4 }, { 7 }, { 2, 3 }, { 7, 8 }, { 2 }, { 3 }, { 7, 8 }, { 2, 3, 7, 8 },
				{ 2 }, { 2, 3 }, { 7, 8 }, { 2 }, { 3, 4, 5 }, { 4 } };
		for (int i = 0; i < queries.length; i++)
			check(tools.replaceField(queries[i], toContent), expected[i]);
		// MatchAllDocsQuery has no field to replace and is reported as unknown.
		assertThrows(UnknownObjectException.class, () -> tools.replaceField(new MatchAllDocsQuery(), toContent));
	}

	@Test
	public void convertsBetweenSpanAndPlainQueries() throws Exception {
		Query near = ph("красные книги", qf.opt());
		// Unwrapping drops the positional constraint, so both words anywhere in a document match
		// docs 2 and 3.
		check(tools.unwrapAllSpanQueries(near), 2, 3);
		check(tools.unwrapAllSpanQueries(qf.combineMustQueries(near, qf.mustNot(term("лежат")))), 3);
		// SpanFirst with end 1 needs "книги" at position 0, which only doc 3 has. Unwrapped, the
		// term alone matches 2 and 3.
		SpanQuery first = new SpanFirstQuery(new SpanTermQuery(t("книги")), 1);
		check(first, 3);
		check(tools.unwrapAllSpanQueries(first), 2, 3);

		PhraseQuery gap = new PhraseQuery.Builder().add(t("красные"), 0).add(t("лежат"), 2).build();
		// Explicit positions 0 and 2 leave one gap, which the converted query keeps.
		check(tools.tryConvertToSpanQuery(gap), 2);
		check(tools.tryConvertToSpanQuery(new SynonymQuery(t("книга"), t("кника"))), 7, 8);
		check(tools.tryConvertToSpanQuery(new BoostQuery(new PrefixQuery(t("прог")), 2f)), 0, 1, 4);
		Query anyBook = qf.combineShouldQueries(term("книга"), new MatchAllDocsQuery(), term("кника"));
		// Inside a SHOULD group the match-all clause is dropped, leaving "книга" or "кника".
		check(tools.tryConvertToSpanQuery(anyBook), 7, 8);
		check(tools.tryConvertToSpanQuery(qf.combineMustQueries(term("синие"), term("книги"))), 3);
		// In a MUST group the match-all clause makes conversion give up and return null.
		assertNull(tools.tryConvertToSpanQuery(qf.combineMustQueries(term("книги"), new MatchAllDocsQuery())));
		// an optional clause beside a required one stays optional; any one prohibited term excludes
		check(tools.tryConvertToSpanQuery(new BooleanQuery.Builder().add(term("книги"), Occur.MUST)
				.add(term("синие"), Occur.SHOULD).build()), 2, 3);
		// Only doc 2 has both "красные" and "лежат", and it contains "книги", so nothing remains.
		check(tools.tryConvertToSpanQuery(new BooleanQuery.Builder().add(term("красные"), Occur.MUST).add(term("лежат"), Occur.MUST)
				.add(term("книги"), Occur.MUST_NOT).add(term("синие"), Occur.MUST_NOT).build()), new Integer[0]);
	}

	@Test
	public void inspectsQueryTrees() {
		PrefixQuery prefix = new PrefixQuery(t("кн"));
		WildcardQuery wildcard = new WildcardQuery(t("к?ига"));
		// The method reaches the prefix through its BoostQuery wrapper and the wildcard inside the
		// OR. The TermQuery is not a multi-term query.
		tools.setRewriteMethod(qf.combineShouldQueries(new BoostQuery(prefix, 2f), wildcard, term("а")),
				MultiTermQuery.CONSTANT_SCORE_BOOLEAN_REWRITE);
		assertSame(MultiTermQuery.CONSTANT_SCORE_BOOLEAN_REWRITE, prefix.getRewriteMethod());
		assertSame(MultiTermQuery.CONSTANT_SCORE_BOOLEAN_REWRITE, wildcard.getRewriteMethod());

		Query tree = qf.combineMustQueries(
				new SpanNearQuery(new SpanQuery[] { new SpanMultiTermQueryWrapper<>(prefix), new SpanMultiTermQueryWrapper<>(wildcard),
						spanPrefix(C, "программ") }, 0, true),
				new SpanFirstQuery(spanPrefix(C, "прог"), 1), spanPrefix("title", "о"));
		assertArrayEquals(new int[] { 0, 1, 0, 1, 1 }, tools.countPatternsInSpanQueries(C, tree, new int[5]));
		// With a null field the title prefix is also counted, which changes only the first slot
		// from 0 to 1.
		assertArrayEquals(new int[] { 1, 1, 0, 1, 1 }, tools.countPatternsInSpanQueries(null, tree, new int[5]));

		assertTrue(tools.hasMultiTermQuery(tree));
		assertTrue(tools.hasMultiTermQuery(new DisjunctionMaxQuery(Arrays.asList(term("а"), new FuzzyQuery(t("б"))), 0f)));
		// Term and phrase queries alone contain no multi-term query.
		assertFalse(tools.hasMultiTermQuery(qf.combineMustQueries(term("а"), new PhraseQuery(C, "б", "в"))));

		Query scored = new BooleanQuery.Builder().add(new BoostQuery(term("a"), 2f), Occur.MUST)
				.add(new PhraseQuery(C, "b", "c"), Occur.MUST).add(term("d"), Occur.SHOULD)
				.add(term("e"), Occur.MUST_NOT).add(new TermQuery(new Term("title", "f")), Occur.MUST).build();
		// Required and optional clauses add up, boosts multiply and prohibited clauses are
		// ignored: 2 + 1 + 1 + 1 = 5. Content alone gives 4 and title alone gives 1.
		assertEquals(5f, tools.calcMaxScore(scored), 0f);
		assertEquals(4f, tools.calcMaxScore(scored, C), 0f);
		assertEquals(1f, tools.calcMaxScore(scored, "title"), 0f);
		SpanQuery spanScored = new SpanNearQuery(new SpanQuery[] { new SpanTermQuery(t("a")),
				new SpanBoostQuery(new SpanOrQuery(new SpanTermQuery(t("b")), spanPrefix(C, "c")), 3f) }, 0, true);
		// "a" counts 1 and the boosted SpanOr counts 3, for a total of 4.
		assertEquals(4f, tools.calcMaxScore(spanScored), 0f);

		// '[' and ']' mark inclusive bounds, '{' and '}' exclusive ones.
		assertEquals(InclusiveInclusive, tools.getRangeType("[", "]"));
		assertEquals(InclusiveExclusive, tools.getRangeType("[", "}"));
		assertEquals(ExclusiveInclusive, tools.getRangeType("{", "]"));
		assertEquals(ExclusiveExclusive, tools.getRangeType("{", "}"));
	}

	@Test
	public void spanRewriteMethodReachesEveryPatternWrapper() {
		SpanMultiTermQueryWrapper.SpanRewriteMethod method = new SpanMultiTermQueryWrapper.TopTermsSpanBooleanQueryRewrite(10);
		SpanMultiTermQueryWrapper<?>[] w = new SpanMultiTermQueryWrapper<?>[4];
		for (int i = 0; i < w.length; i++) w[i] = (SpanMultiTermQueryWrapper<?>) spanPrefix(C, "пр" + i);
		// The wrappers are nested in SpanNear, SpanOr and SpanBoost inside BoostQuery, plus one
		// bare clause, so the method must descend through each kind.
		Query tree = qf.combineMustQueries(new SpanNearQuery(new SpanQuery[] { w[0], new SpanOrQuery(w[1]) }, 0, true),
				new BoostQuery(new SpanBoostQuery(w[2], 2f), 2f), w[3]);
		tools.setSpanRewriteMethod(tree, method);
		for (SpanMultiTermQueryWrapper<?> q : w) assertSame(q.toString(), method, q.getRewriteMethod());
	}

	@Test
	public void collectsFieldsAndTermsOfQuery() {
		QueryCollector collector = new QueryCollector();
		Query query = new BooleanQuery.Builder().add(new PhraseQuery(C, "красные", "книги"), Occur.MUST)
				.add(new PrefixQuery(new Term("title", "отч")), Occur.MUST).add(IntRangeQuery.newRange("year", 2001, 2003), Occur.MUST)
				.add(new IntExactQuery("year", 2005), Occur.SHOULD).add(TermRangeQuery.newStringRange(C, "а", null, true, true), Occur.SHOULD)
				.add(new SpanNearQuery(new SpanQuery[] { new SpanTermQuery(t("к")), spanPrefix(C, "л") }, 0, true), Occur.MUST)
				.add(new FuzzyQuery(t("кнеги")), Occur.SHOULD).build();
		// The point field "year" counts as a field too. The comparison uses sets, so order is
		// ignored.
		assertEquals(new TreeSet<>(Arrays.asList(C, "title", "year")), new TreeSet<>(collector.getFields(query)));
		// Terms follow clause order. Prefixes get a '*' suffix, ranges give their bounds, ints
		// appear as decimal text, and an open upper bound adds nothing.
		assertEquals(Arrays.asList("красные", "книги", "отч*", "2001", "2003", "2005", "а", "к", "л*", "кнеги"), collector.getTerms(query));
		assertEquals("красные книги", collector.getText(new PhraseQuery(C, "красные", "книги")));
		assertEquals("year", collector.getSingleField(qf.combineMustQueries(IntRangeQuery.newRange("year", 1, 2), new IntExactQuery("year", 5))));
		// A query spanning several fields has no single field.
		assertNull(collector.getSingleField(query));
	}

	@Test
	public void parsesClassicSyntaxOverTextFields() throws Exception {
		IQueryParser parser = new SearchToolsFactory(new SearchEngineConfig())
				.createQueryParser(analyzers.getDefaultAnalyzer(AnalyzePurpose.StemQuery));
		check(parser.parseQuery("красные книги").resultQuery, 2, 3);
		check(parser.parseQuery("книги OR прогноз").resultQuery, 2, 3, 4, 7);
		// "книги" gives {2, 3, 7}; excluding "красные" ({2, 3}) leaves 7.
		check(parser.parseQuery("книги -красные").resultQuery, 7);
		check(parser.parseQuery("*ниги").resultQuery, 2, 3);
		check(parser.parseQuery("отчет").resultQuery, 1, 5);
		// A syntax error surfaces as a RuntimeException whose cause is the ParseException.
		assertTrue(assertThrows(RuntimeException.class, () -> parser.parseQuery("красные AND (")).getCause() instanceof ParseException);
	}

	@Test
	public void synonymsExpandWordIntoAlternatives() throws Exception {
		Map<String, String[]> map = new HashMap<>();
		map.put("книга", new String[] { "кника", "прогноз" });
		IWordSynonyms synonyms = new WordSynonymsMap(map);
		List<Query> alternatives = new ArrayList<>();
		alternatives.add(qf.tokenToQuery(reader, C, "книга"));
		for (String s : synonyms.findSynonyms("книга")) alternatives.add(qf.tokenToQuery(reader, C, s));
		// The stem of "книга" finds {2, 3, 7}, "кника" adds 8 and "прогноз" adds 4.
		check(qf.combineShouldQueries(alternatives), 2, 3, 4, 7, 8);
		// A word with no entry gives an empty array, not null.
		assertEquals(0, synonyms.findSynonyms("стол").length);
		assertEquals(0, new WordSynonymsEmpty().findSynonyms("книга").length);
	}
}
