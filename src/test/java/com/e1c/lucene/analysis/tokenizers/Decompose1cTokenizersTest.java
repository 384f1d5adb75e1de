/*
 * Checks the token sources used by the analyzers. Decompose1cTokenizers indexing tokenizers add
 * suffix parts of identifiers and numbers, while query tokenizers keep tokens whole.
 * CustomTokenizer with the nested indexing scanners yields every part and records the offsets of
 * the neighbouring tokens. Pattern-based tokenizers are plugged into AnalyzerParams, and the word
 * part scanner is limited to its range. Every tokenizer is read through the tokens helper, which
 * flattens the stream into "term/increment" strings.
 */
package com.e1c.lucene.analysis.tokenizers;

import static org.junit.Assert.assertEquals;

import com.e1c.lucene.analysis.AnalyzerParams;
import com.e1c.lucene.analysis.CustomAnalyzer;
import com.e1c.lucene.analysis.tokenattributes.AheadTokenAttribute;
import com.e1c.lucene.analysis.tokenattributes.BehindTokenAttribute;

import java.io.StringReader;
import java.util.regex.Pattern;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.Tokenizer;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.analysis.tokenattributes.PositionIncrementAttribute;
import org.junit.Test;

public class Decompose1cTokenizersTest {

	/** The tokens as "term/positionIncrement", with "<behind start,end><ahead start,end>" when asked. */
	static String tokens(TokenStream ts, boolean around) throws Exception {
		StringBuilder sb = new StringBuilder();
		CharTermAttribute term = ts.addAttribute(CharTermAttribute.class);
		PositionIncrementAttribute inc = ts.addAttribute(PositionIncrementAttribute.class);
		// Both offset attributes are added up front, so they can be read whenever around is true.
		AheadTokenAttribute ahead = ts.addAttribute(AheadTokenAttribute.class);
		BehindTokenAttribute behind = ts.addAttribute(BehindTokenAttribute.class);
		ts.reset();
		while (ts.incrementToken()) {
			sb.append(sb.length() > 0 ? " " : "").append(term).append('/').append(inc.getPositionIncrement());
			if (around) {
				// Behind is the previous emitted token and ahead the next one, parts included,
				// given as start,end. -1,-1 means there is none.
				sb.append('<').append(behind.startBehindToken()).append(',').append(behind.endBehindToken())
					.append("><").append(ahead.startAheadToken()).append(',').append(ahead.endAheadToken()).append('>');
			}
		}
		ts.end();
		ts.close();
		return sb.toString();
	}

	static String tokens(Tokenizer tokenizer, String text) throws Exception {
		// setReader has to precede the reset done inside tokens. Each case creates a fresh
		// tokenizer for this.
		tokenizer.setReader(new StringReader(text));
		return tokens(tokenizer, false);
	}

	static String terms(Analyzer analyzer, String text) throws Exception {
		return tokens(analyzer.tokenStream("f", text), false);
	}

	@Test
	public void indexingTokenizerAddsSuffixPartsOfIdentifiersAndQueryTokenizerDoesNot() throws Exception {
		// text, indexing tokens, query tokens
		String[][] cases = {
			{ "ОбщийМодуль.ПолучитьДанныеКлиента",
				"ОбщийМодуль.ПолучитьДанныеКлиента/1 ПолучитьДанныеКлиента/0", null },
			{ "ПолучитьДанныеКлиента", "ПолучитьДанныеКлиента/1 ДанныеКлиента/0 Клиента/0", null },
			{ "HTTPСоединение", "HTTPСоединение/1 Соединение/0", null },
			{ "Справочник.Номенклатура_Основная",
				"Справочник.Номенклатура_Основная/1 Номенклатура_Основная/0 Основная/0", null },
			{ "12.345,67", "12.345,67/1 345,67/0 67/0", null },
			{ "00012345", "00012345/1 12345/0", null },
			{ "0x1F ABC123def", "0x1F/1 1F/0 ABC123def/1 123def/0 def/0", "0x1F/1 ABC123def/1" },
			{ "#Тег №45", "#Тег/1 Тег/0 №45/1 45/0", "#Тег/1 №45/1" },
			// a GUID gives its parts only, a long hex string stays whole
			{ "{0f8fad5b-d9cb-469f-a165-70867728950e}", "0f8fad5b/1 d9cb/1 469f/1 a165/1 70867728950e/1",
				"0f8fad5b/1 d9cb/1 469f/1 a165/1 70867728950e/1" },
			{ "0123456789abcdef0123456789ABCDEF01", "0123456789abcdef0123456789ABCDEF01/1",
				"0123456789abcdef0123456789ABCDEF01/1" },
			// %xx escapes: two hex digits after '%' are a token of their own, three are not
			{ "file%20name%2Fpath %41bc", "file/1 20/1 name/1 2F/1 path/1 41bc/1 bc/0", "file/1 20/1 name/1 2F/1 path/1 41bc/1" },
			// more than 8 parts leave the whole token only
			{ "AbCdEfGhIjKlMnOpQrSt", "AbCdEfGhIjKlMnOpQrSt/1", null }
		};
		for (String[] c : cases) {
			assertEquals(c[0], c[1], tokens(Decompose1cTokenizers.createIndexingTokenizer(), c[0]));
			// A null query column means the query tokenizer returns the whole text as one token at
			// increment 1.
			String query = c[2] != null ? c[2] : c[0] + "/1";
			assertEquals(c[0], query, tokens(Decompose1cTokenizers.createQueryTokenizer(), c[0]));
		}
		// Nine two-letter parts still give nine tokens, the whole plus eight suffixes. The
		// ten-part string in the table gives the whole only.
		assertEquals(9, tokens(Decompose1cTokenizers.createIndexingTokenizer(), "AbCdEfGhIjKlMnOpQr").split(" ").length);
		// a number longer than 500 chars is dropped for indexing, kept whole for queries
		String longNumber = "1".repeat(300) + "." + "2".repeat(250);
		// The number has 300 + 1 + 250 = 551 chars. Indexing drops it with no gap, so "y" stays at
		// increment 1, while the query tokenizer keeps it.
		assertEquals("x/1 y/1", tokens(Decompose1cTokenizers.createIndexingTokenizer(), "x " + longNumber + " y"));
		assertEquals("x/1 " + longNumber + "/1 y/1", tokens(Decompose1cTokenizers.createQueryTokenizer(), "x " + longNumber + " y"));
	}

	@Test
	public void customTokenizerGivesEveryPartAndTheTokensAroundEachToken() throws Exception {
		// With the nested indexing scanners, CustomTokenizer emits every part at increment 0,
		// leading parts such as "Получить" and "12" included, not only suffixes.
		Tokenizer custom = new CustomTokenizer(Decompose1cTokenizers.getTokenScannerFactory(),
			Decompose1cTokenizers.NestedScanners_Indexing);
		assertEquals("ПолучитьДанныеКлиента/1 Получить/0 Данные/0 Клиента/0 12.345/1 12/0 345/0",
			tokens(custom, "ПолучитьДанныеКлиента 12.345"));

		Tokenizer suffix = Decompose1cTokenizers.createIndexingTokenizer();
		suffix.setReader(new StringReader("ab cd ДанныеКлиента"));
		// "ab" has no token behind and "cd" (3,5) ahead. "ДанныеКлиента" (6,19) has its own suffix
		// "Клиента" (12,19) ahead, and the suffix has nothing ahead.
		assertEquals("ab/1<-1,-1><3,5> cd/1<0,2><6,19> ДанныеКлиента/1<3,5><12,19> Клиента/0<6,19><-1,-1>",
			tokens(suffix, true));
	}

	@Test
	public void patternTokenizersWorkWhenPluggedIntoAnalyzerParams() throws Exception {
		// group 1: dotted names, group 2: dashed numbers, group 3: other words
		Pattern pattern = Pattern.compile("(\\p{L}+(?:\\.\\p{L}+)+)|(\\d+(?:-\\d+)+)|(\\p{L}+|\\d+)");
		TokenPattern tokenPattern = new TokenPattern(pattern, 0);
		AnalyzerParams params = new AnalyzerParams();
		// Group 1 tokens are kept and split into letter parts. Group 2 tokens, with the true flag,
		// give their digit parts only, so "12-34-56" becomes three tokens at increment 1. The
		// analyzer also lower-cases.
		params.tokenizer = f -> new PatternPartsTokenizer(tokenPattern,
			new TokenNestedPattern(1, Pattern.compile("\\p{L}+"), 0, 100),
			new TokenNestedPattern(2, Pattern.compile("\\d+"), 0, 100, true));
		String text = "Справочник.Товары 12-34-56 Слово";
		String expected = "справочник.товары/1 справочник/0 товары/0 12/1 34/1 56/1 слово/1";
		assertEquals(expected, terms(new CustomAnalyzer(params), text));

		// at most 2 parts, no token longer than 12 chars
		params.tokenizer = f -> new PatternPartsTokenizer(2, null, tokenPattern,
			new TokenNestedPattern(1, Pattern.compile("\\p{L}+"), 0, 100, 12));
		assertEquals("a.b.c/1 x.y/1 x/0 y/0", terms(new CustomAnalyzer(params), "Справочник.Товары a.b.c x.y"));

		// a PatternTokenScanner types its tokens by group: 3 -> 0 (no parts), 1 -> 1, 2 -> 2
		params.tokenizer = f -> new CustomTokenizer((input, start, end) -> new PatternTokenScanner(input, pattern, 0, 3, 1, 2),
			null, new TokenNestedScanner(Decompose1cTokenizers.wordPartScannerFactory(), 100),
			new TokenNestedScanner(Decompose1cTokenizers.guidPartScannerFactory(), 100, true));
		assertEquals(expected, terms(new CustomAnalyzer(params), text));
	}

	@Test
	public void wordPartScannerKeepsToItsRange() {
		// ITokenScannerFactory: 'end' is the limit of the scan; "Cdef" runs past the range [3, 5)
		FoundToken token = Decompose1cTokenizers.wordPartScannerFactory().createTokenScanner("Ab.Cdef", 3, 5).nextToken();
		// The token is clipped to [3,5), that is "Cd" rather than "Cdef".
		assertEquals(3, token.start);
		assertEquals(5, token.end);
	}
}
