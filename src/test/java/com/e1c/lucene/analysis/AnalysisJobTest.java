/*
 * Checks the analysis layer end to end. AnalyzerMap registers one analyzer per language and
 * purpose from factory infos and picks defaults for the bare purposes. AnalyzerFactory1c_Standard
 * and AnalyzerFactory1c_Decompose are checked for their term streams, stop words kept when glued
 * to neighbours, and kept originals. TermReader maps terms back to segments of the source text,
 * and TokenAnalyzer classifies single tokens. The terms and adjusted helpers flatten streams into
 * compact strings, so each expectation is one string comparison.
 */
package com.e1c.lucene.analysis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.e1c.base.collection.CloseableEnumeration;
import com.e1c.base.exception.ObjectNotFoundException;
import com.e1c.base.locale.LangCode;
import com.e1c.fts.api.text.AdjustedTerm;
import com.e1c.fts.api.text.AnalyzePurpose;
import com.e1c.fts.api.text.AnalyzerFactoryInfo;
import com.e1c.fts.api.text.TokenFlags;
import com.e1c.fts.text.TokenAnalyzer;
import com.e1c.lucene.analysis.tokenizers.ITokenizerFactory;
import com.e1c.lucene.analysis.tokenizers.PatternPartsTokenizer;
import com.e1c.lucene.analysis.tokenizers.TokenPattern;
import com.e1c.lucene.text.TermReader;

import java.util.List;
import java.util.regex.Pattern;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.en.PorterStemFilter;
import org.apache.lucene.analysis.pattern.PatternTokenizer;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.analysis.tokenattributes.PositionIncrementAttribute;
import org.junit.Test;

public class AnalysisJobTest {

	static final LangCode RU = LangCode.of("ru");
	static final LangCode EN = LangCode.of("en");
	static final LangCode DE = LangCode.of("de");
	static final LangCode EMPTY = LangCode.Empty;
	static final AnalyzePurpose STEM_IDX = AnalyzePurpose.StemIndexing;
	static final AnalyzePurpose STRICT_IDX = AnalyzePurpose.StrictIndexing;
	static final AnalyzePurpose STEM_Q = AnalyzePurpose.StemQuery;
	static final AnalyzePurpose STRICT_Q = AnalyzePurpose.StrictQuery;

	/** The terms as "term/positionIncrement". */
	static String terms(Analyzer analyzer, String text) throws Exception {
		StringBuilder sb = new StringBuilder();
		try (TokenStream ts = analyzer.tokenStream("f", text)) {
			CharTermAttribute term = ts.addAttribute(CharTermAttribute.class);
			PositionIncrementAttribute inc = ts.addAttribute(PositionIncrementAttribute.class);
			// reset before the first incrementToken and end after the last follow the Lucene
			// TokenStream contract; skipping reset makes the stream throw.
			ts.reset();
			while (ts.incrementToken()) {
				// An increment of 0 stacks a token on the previous position, as a stem and its
				// original do. 2 or more shows dropped tokens before it: in "книг/2" the stop word
				// "и" was removed.
				sb.append(sb.length() > 0 ? " " : "").append(term).append('/').append(inc.getPositionIncrement());
			}
			ts.end();
		}
		return sb.toString();
	}

	/** The terms as "original@start>adjusted/step". */
	static String adjusted(Iterable<AdjustedTerm> terms) {
		StringBuilder sb = new StringBuilder();
		for (AdjustedTerm t : terms) {
			// original.start is the offset in the whole text. In "Книги@36>книг/2", the word that
			// starts at offset 36 yields "книг" two positions after the previous term.
			sb.append(sb.length() > 0 ? " " : "").append(t.original).append('@').append(t.original.start)
				.append('>').append(t.adjusted).append('/').append(t.step);
		}
		return sb.toString();
	}

	static AnalyzerFactoryInfo[] infos(Class<?> factory, LangCode... langs) {
		// Registers the factory for the given languages under each of the four concrete purposes.
		// AnalyzerMap takes such an array together with the default indexing and query languages.
		return new AnalyzerFactoryInfo[] {
			AnalyzerFactoryInfo.forStemIndexing(langs, factory),
			AnalyzerFactoryInfo.forStrictIndexing(langs, factory),
			AnalyzerFactoryInfo.forStemQuery(langs, factory),
			AnalyzerFactoryInfo.forStrictQuery(langs, factory)
		};
	}

	/** Asks for the pair, or for the default analyzer when {@code lang} is null. */
	static void assertNotFound(AnalyzerMap map, LangCode lang, AnalyzePurpose purpose) {
		try {
			// Both lookup paths must throw ObjectNotFoundException; any returned analyzer fails
			// the test and is named in the message.
			Analyzer a = lang == null ? map.getDefaultAnalyzer(purpose) : map.getAnalyzer(lang, purpose);
			fail("ObjectNotFoundException expected, got " + a);
		} catch (ObjectNotFoundException e) {
			// expected
		}
	}

	@Test
	public void indexAndQueryTextThroughDefaultAnalyzersOfTheMap() throws Exception {
		// as the program joins it: LuceneIndexFactory indexes with the default Indexing analyzer,
		// SearchExample reads a query through a TermReader over the default StemQuery analyzer
		AnalyzerMap map = new AnalyzerMap(infos(AnalyzerFactory1c_Decompose.class, RU), RU, RU);
		String text = "ОбщийМодуль.ПолучитьДанныеКлиента и Книги";
		// Indexing output puts stem and original at one position, and adds the nested suffix part
		// of the identifier at increment 0. "Книги" steps by 2 because "и" is dropped.
		assertEquals("общиймодуль.получитьданныеклиент/1 общиймодуль.получитьданныеклиента/0"
				+ " получитьданныеклиент/0 получитьданныеклиента/0 книг/2 книги/0",
			terms(map.getDefaultAnalyzer(AnalyzePurpose.Indexing), text));
		// The query reader keeps the whole identifier only, with no suffix part. Offsets still
		// point into the original text, so "Книги" is at 36.
		assertEquals("ОбщийМодуль.ПолучитьДанныеКлиента@0>общиймодуль.получитьданныеклиент/1"
				+ " ОбщийМодуль.ПолучитьДанныеКлиента@0>общиймодуль.получитьданныеклиента/0 Книги@36>книг/2 Книги@36>книги/0",
			adjusted(new TermReader(map.getDefaultAnalyzer(STEM_Q)).getTerms(text)));
	}

	@Test
	public void mapRegistersPairsAndRejectsUnknownOrDuplicateOnes() {
		// The second argument is the default indexing language and the third the default query
		// language, as the getDefaultLanguage checks below show.
		AnalyzerMap map = new AnalyzerMap(infos(AnalyzerFactory1c_Standard.class, RU, EN, LangCode.of("xx")), RU, EN);
		Analyzer ruStem = map.getAnalyzer(RU, STEM_IDX);
		// Lookup goes by language value: an equal LangCode built separately returns the very same
		// analyzer instance.
		assertSame(ruStem, map.getAnalyzer(new LangCode("ru"), STEM_IDX));
		assertNotSame(ruStem, map.getAnalyzer(EN, STEM_IDX));
		assertNotSame(ruStem, map.getAnalyzer(RU, STRICT_IDX));
		assertNotFound(map, DE, STEM_IDX);
		// Bare Indexing is not one of the registered concrete purposes, so a direct lookup fails.
		// Only getDefaultAnalyzer resolves it.
		assertNotFound(map, RU, AnalyzePurpose.Indexing);
		// registered, but the factory has no stemmer for the language
		assertNotFound(map, LangCode.of("xx"), STEM_Q);

		assertEquals(RU, map.getDefaultLanguage(AnalyzePurpose.Indexing));
		assertEquals(EN, map.getDefaultLanguage(STRICT_Q));
		// Strict belongs to neither the indexing nor the query kind, so no default language
		// applies and Empty is returned.
		assertEquals(EMPTY, map.getDefaultLanguage(AnalyzePurpose.Strict));

		AnalyzerFactoryInfo[] duplicate = {
			AnalyzerFactoryInfo.forStrictQuery(new LangCode[] { EN }, AnalyzerFactory1c_Standard.class),
			AnalyzerFactoryInfo.forStrictQuery(new LangCode[] { DE, LangCode.of("en") }, AnalyzerFactory1c_Decompose.class)
		};
		try {
			new AnalyzerMap(duplicate, EMPTY, EMPTY);
			fail("IllegalArgumentException expected");
		} catch (IllegalArgumentException e) {
			// expected
		}
	}

	@Test
	public void defaultAnalyzerFallsBackAsCoded() {
		// the predefined map: neutral language only
		AnalyzerMap neutral = new AnalyzerMap();
		// In the no-argument map, bare Indexing and Query resolve to the strict analyzers of the
		// neutral language.
		assertSame(neutral.getAnalyzer(EMPTY, STRICT_IDX), neutral.getDefaultAnalyzer(AnalyzePurpose.Indexing));
		assertSame(neutral.getAnalyzer(EMPTY, STRICT_Q), neutral.getDefaultAnalyzer(AnalyzePurpose.Query));

		AnalyzerFactoryInfo[] registered = infos(AnalyzerFactory1c_Standard.class, RU, EN, EMPTY);
		AnalyzerMap map = new AnalyzerMap(registered, RU, EN);
		// Bare Indexing resolves to stem indexing in the default indexing language. A concrete
		// purpose resolves to itself in the default language of its kind.
		assertSame(map.getAnalyzer(RU, STEM_IDX), map.getDefaultAnalyzer(AnalyzePurpose.Indexing));
		assertSame(map.getAnalyzer(RU, STRICT_IDX), map.getDefaultAnalyzer(STRICT_IDX));
		assertSame(map.getAnalyzer(EN, STRICT_Q), map.getDefaultAnalyzer(STRICT_Q));

		// a query language that is not registered falls back to the neutral stem query analyzer;
		// an indexing language that is not registered, or a purpose of neither kind, is not found
		AnalyzerMap unknown = new AnalyzerMap(registered, DE, DE);
		assertSame(unknown.getAnalyzer(EMPTY, STEM_Q), unknown.getDefaultAnalyzer(STEM_Q));
		assertSame(unknown.getAnalyzer(EMPTY, STEM_Q), unknown.getDefaultAnalyzer(AnalyzePurpose.Query));
		assertNotFound(unknown, null, STEM_IDX);
		assertNotFound(unknown, null, AnalyzePurpose.Indexing);
		assertNotFound(unknown, null, AnalyzePurpose.Strict);
	}

	@Test
	public void defaultQueryAnalyzerIsOfTheQueryLanguage() throws Exception {
		// IAnalyzerMap: the default analyzer is taken for getDefaultLanguage(purpose)
		AnalyzerMap map = new AnalyzerMap(infos(AnalyzerFactory1c_Standard.class, RU, EN), RU, EN);
		// Query resolves to the English stem query analyzer. "the" is dropped, so "run" steps by
		// 2, and English keeps no originals beside the stems.
		assertEquals("run/2 dog/1", terms(map.getDefaultAnalyzer(AnalyzePurpose.Query), "the running dogs"));
	}

	@Test
	public void isDefaultLanguageAnswersForTheDefaultLanguagesOnly() {
		AnalyzerMap map = new AnalyzerMap(infos(AnalyzerFactory1c_Standard.class, RU, EN, DE), RU, EN);
		// Only the two constructor languages count. DE is registered but is not a default, and FR
		// is not registered at all; EN is checked against a query purpose and RU against an
		// indexing one.
		assertTrue(map.isDefaultLanguage(RU, STEM_IDX));
		assertTrue(map.isDefaultLanguage(new LangCode("en"), STRICT_Q));
		assertFalse(map.isDefaultLanguage(DE, STEM_IDX));
		assertFalse(map.isDefaultLanguage(LangCode.of("fr"), STEM_IDX));
	}

	@Test
	public void stemAnalyzersStemKeepSnowballOriginalsAndDropStopWordsPerLanguage() throws Exception {
		// language, text, stem terms, strict terms
		String[][] cases = {
			// Snowball stemmer, Snowball stop list: the original stays beside its stem, an unchanged word once
			{ "ru", "Книги и журналы в библиотеке", "книг/1 книги/0 журнал/2 журналы/0 библиотек/2 библиотеке/0",
				"книги/1 журналы/2 библиотеке/2" },
			{ "deu", "Die Häuser und das Haus", "haus/2 häuser/0 haus/3", "häuser/2 haus/3" },
			// Turkish lower case and apostrophe filters before the Snowball stemmer; English stop words
			{ "tr", "KITAPLAR Ankara'da the", "kıtap/1 kıtaplar/0 ankar/1 ankara/0", "kitaplar/1 ankara'da/1" },
			// Lucene filters and stop lists: no originals kept
			{ "en", "The running dogs and John's cats", "run/2 dog/1 john/2 cat/1", "running/2 dogs/1 john's/2 cats/1" },
			{ "bg", "книгите и на", "книг/1", "книгите/1" },
			{ "th", "๑๒๓ the", "123/1", "๑๒๓/1" },
			// the neutral language: no stemming, English stop words
			{ "", "The running dogs", "running/2 dogs/1", "running/2 dogs/1" }
		};
		IAnalyzerFactory factory = new AnalyzerFactory1c_Standard();
		// Each case runs through all four purposes. Both stem purposes must give identical terms,
		// and so must both strict ones, so the terms of indexed text and of queries agree.
		for (String[] c : cases) {
			LangCode lang = LangCode.of(c[0]);
			assertEquals(c[0], c[2], terms(factory.createAnalyzer(lang, STEM_IDX), c[1]));
			assertEquals(c[0], c[2], terms(factory.createAnalyzer(lang, STEM_Q), c[1]));
			assertEquals(c[0], c[3], terms(factory.createAnalyzer(lang, STRICT_IDX), c[1]));
			assertEquals(c[0], c[3], terms(factory.createAnalyzer(lang, STRICT_Q), c[1]));
		}
		// the bare purposes stand for the query analyzers
		assertEquals("книг/1 книги/0", terms(factory.createAnalyzer(RU, AnalyzePurpose.Stemming), "книги"));
		assertEquals("книги/1", terms(factory.createAnalyzer(RU, AnalyzePurpose.Strict), "книги"));
		// a language without its own list gets the English stop words; without a stemmer, no stem analyzer
		assertEquals("books/2", terms(factory.createAnalyzer(LangCode.of("xx"), STRICT_IDX), "the books"));
		// "xx" has no stemmer, so stem indexing is unsupported for it. The factory accepts
		// Stemming and Strict but rejects bare Indexing, which only the map's default lookup
		// resolves.
		for (Object[] bad : new Object[][] { { LangCode.of("xx"), STEM_IDX }, { RU, AnalyzePurpose.Indexing } }) {
			try {
				factory.createAnalyzer((LangCode) bad[0], (AnalyzePurpose) bad[1]);
				fail("UnsupportedOperationException expected for " + bad[0] + " " + bad[1]);
			} catch (UnsupportedOperationException e) {
				// expected
			}
		}
	}

	@Test
	public void stopWordsGluedToNeighbourTokensAreKept() throws Exception {
		// 1C decomposing roots: GlueStopFilter reads the ahead token and the previous token's end
		Analyzer query = new AnalyzerFactory1c_Decompose().createAnalyzer(EN, STRICT_Q);
		// The free "and" between "cats" and "dogs" is dropped, hence "dogs/2". The "and" glued to
		// "#tag" and the "to" inside the %-escaped path are kept, while the trailing free "to be"
		// vanishes.
		assertEquals("cats/1 dogs/2 and/1 #tag/1 path/1 2f/1 to/1 20/1 name/1",
			terms(query, "cats and dogs, and#tag, path%2Fto%20name, to be"));
		// nested parts of a root overlap it, so a stop word part is kept
		Analyzer indexing = new AnalyzerFactory1c_Decompose().createAnalyzer(EN, STRICT_IDX);
		// The leading free "the" is dropped, so "the_end" steps by 2 with its nested "end" at
		// increment 0. "#the" keeps its nested "the".
		assertEquals("the_end/2 end/0 #the/1 the/0", terms(indexing, "the the_end #the"));

		AnalyzerParams params = new AnalyzerParams().stopWords(() -> StopWords.getInstance().getStopWordSet(EN));
		Pattern pattern = Pattern.compile("[a-z]+|[0-9]+");
		// a PatternPartsTokenizer root (GlueStopFilter) and a Lucene PatternTokenizer root (look-ahead StopFilter)
		for (ITokenizerFactory root : new ITokenizerFactory[] { f -> new PatternPartsTokenizer(new TokenPattern(pattern, 0)),
			f -> new PatternTokenizer(pattern, 0) }) {
			// The same params are reused, and only the tokenizer factory changes. Both roots must
			// give the same terms.
			params.tokenizer = root;
			// "and42" splits into "and" and "42" with no separator, so that "and" counts as glued
			// and stays. The free "the" is dropped (hence "end/2"), the final "to" is dropped, and
			// "42and" keeps its "and".
			assertEquals("and/1 42/1 end/2 42/1 and/1", terms(new CustomAnalyzer(params), "and42 the end 42and to"));
		}
	}

	@Test
	public void includeOriginalTermsFilterKeepsTheWordBesideTheStemOfTheFilterAfterIt() throws Exception {
		AnalyzerParams params = new AnalyzerParams().stopWords(() -> StopWords.getInstance().getStopWordSet(EN));
		// IncludeOriginalTermsFilter sits before the Porter filter, so a changed word gives its
		// stem and then the original at increment 0. "cat" is unchanged and appears once; it steps
		// by 3 after the dropped "and a".
		params.stemFilter = s -> new PorterStemFilter(new IncludeOriginalTermsFilter(s));
		assertEquals("run/2 running/0 dog/1 dogs/0 cat/3",
			terms(new CustomAnalyzer(params), "the running dogs and a cat"));
	}

	@Test
	public void termReaderGivesOriginalSegmentsAdjustedTermsAndSteps() throws Exception {
		TermReader reader = new TermReader(new AnalyzerFactory1c_Standard().createAnalyzer(RU, STEM_IDX));
		// "Книги и " is 8 chars, so "журналы" starts at offset 8. It steps by 2 because "и" is
		// dropped.
		assertEquals("Книги@0>книг/1 Книги@0>книги/0 журналы@8>журнал/2 журналы@8>журналы/0",
			adjusted(reader.getTerms("Книги и журналы")));
		// a range of the text: segments keep their places in the whole text
		String text = "xx Книги и ДанныеКлиента yy";
		TermReader decompose = new TermReader(new AnalyzerFactory1c_Decompose().createAnalyzer(RU, STRICT_IDX));
		// The third argument is a length: 3 + 21 = 24, the end of "ДанныеКлиента". Offsets stay in
		// whole-text terms, so the nested suffix "Клиента" is reported at 17 with step 0.
		assertEquals("Книги@3>книги/1 ДанныеКлиента@11>данныеклиента/2 Клиента@17>клиента/0",
			adjusted(decompose.getTerms(text, 3, 21)));
		// The lazy enumeration yields terms one by one and is closed by the try block. "в" is a
		// stop word, so only the two forms of "журналы" come out.
		try (CloseableEnumeration<AdjustedTerm> lazy = reader.getLazyTerms("журналы в", 0, 9)) {
			assertEquals("журнал", lazy.nextElement().adjusted);
			assertEquals("журналы", lazy.nextElement().adjusted);
			assertFalse(lazy.hasMoreElements());
		}
		// getFirstTerm skips the leading stop word and returns the stem of "журналы", at offset 3
		// and step 2.
		assertEquals("журналы@3>журнал/2", adjusted(List.of(reader.getFirstTerm(" и журналы"))));
		// With a predicate, the first accepted term is returned: here the original stacked on its
		// stem with step 0.
		assertEquals("журналы@0>журналы/0", adjusted(List.of(reader.getFirstTerm("журналы книги", "", t -> t.step == 0))));
		// Text of stop words only, null, empty text, and a start past the end all give no terms
		// rather than an error.
		assertNull(reader.getFirstTerm("и в"));
		assertNull(reader.getFirstTerm(null));
		assertEquals(0, reader.getTerms("").size());
		assertEquals(0, reader.getTerms("abc", 5, 2).size());
	}

	static void assertFlags(String token, TokenFlags expected) {
		TokenFlags actual = new TokenAnalyzer().analyseToken(token);
		// Checking hasExact in both directions makes the flags equal, with no extra bits and no
		// missing ones.
		assertTrue(token, actual.hasExact(expected) && expected.hasExact(actual));
	}

	@Test
	public void tokenAnalyzerClassifiesTokens() {
		assertFlags("", TokenFlags.None);
		assertFlags("two words", TokenFlags.None);
		assertFlags("x".repeat(513), TokenFlags.None);
		assertFlags("слово", TokenFlags.Word);
		assertFlags("O'Neil", TokenFlags.Word);
		// A hyphen adds Complex and digits add Digits. A trailing '*' makes Prefix and a '?' makes
		// Wildcard, while a lone '*' is a plain Term.
		assertFlags("well-known", TokenFlags.Word.or(TokenFlags.Complex));
		assertFlags("NATO", TokenFlags.Abbr);
		assertFlags("книг*", TokenFlags.Prefix);
		assertFlags("semi-auto*", TokenFlags.Prefix.or(TokenFlags.Complex));
		assertFlags("*", TokenFlags.Term);
		assertFlags("к?ига", TokenFlags.Wildcard);
		assertFlags("a1?", TokenFlags.Wildcard.or(TokenFlags.Digits));
		assertFlags("1.5.7", TokenFlags.Number);
		assertFlags(".5", TokenFlags.Number);
		assertFlags("x-1", TokenFlags.Term.or(TokenFlags.Complex).or(TokenFlags.Digits));
	}
}
