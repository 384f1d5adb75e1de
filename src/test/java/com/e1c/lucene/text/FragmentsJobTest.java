package com.e1c.lucene.text;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.e1c.fts.api.text.HighlightedFragment;
import com.e1c.fts.api.text.NonHighlightedFragment;
import com.e1c.lucene.index.FieldReader;
import com.e1c.lucene.search.DocRef;
import com.e1c.lucene.search.IDocRef;
import com.e1c.lucene.search.SearchEngineConfig;
import com.e1c.lucene.search.SearchToolsFactory;

import java.io.IOException;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.CharArraySet;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.FieldType;
import org.apache.lucene.document.StoredField;
import org.apache.lucene.document.TextField;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.store.RAMDirectory;
import org.junit.Test;

public class FragmentsJobTest {

	private static final Analyzer ANALYZER = new StandardAnalyzer(CharArraySet.EMPTY_SET);
	/** Marks the start of a reference name for {@link TextFragmentFinderEx}. */
	private static final String REF = "\u200B";
	private static final String APPLES = "Apples grow in the north & the south. Pears grow <here> too, near the river.\r\n"
			+ "The garden is large and green. Many apples fall in autumn.";

	private final SearchToolsFactory factory = new SearchToolsFactory(new SearchEngineConfig());

	private static IndexSearcher index(Document... docs) throws IOException {
		RAMDirectory dir = new RAMDirectory();
		try (IndexWriter writer = new IndexWriter(dir, new IndexWriterConfig(ANALYZER))) {
			for (Document doc : docs) {
				writer.addDocument(doc);
			}
		}
		return new IndexSearcher(DirectoryReader.open(dir));
	}

	private static Document doc(String content) {
		Document doc = new Document();
		doc.add(new TextField("content", content, Field.Store.YES));
		return doc;
	}

	private static Query term(String word) {
		return new TermQuery(new Term("content", word));
	}

	private static FragmentConfig tagged(int fragmentSize) {
		FragmentConfig cfg = new FragmentConfig();
		cfg.fragmentSize = fragmentSize;
		cfg.preTag = "<em>";
		cfg.postTag = "</em>";
		return cfg;
	}

	private static void assertFragments(HighlightedFragment[] fragments, String... expected) {
		String[] actual = new String[fragments.length];
		for (int i = 0; i < actual.length; i++) {
			actual[i] = fragments[i].toString();
		}
		assertArrayEquals(expected, actual);
	}

	@Test
	public void findsTitleAndHighlightedFragmentsOfIndexedDocument() throws IOException {
		IndexSearcher searcher = index(doc(APPLES), doc("Nothing about fruit is written here. It is a note on <tools> & such."));
		SearchEngineConfig cfg = new SearchEngineConfig();
		cfg.shortFrag.fragmentSize = 40;
		SearchToolsFactory tools = new SearchToolsFactory(cfg);
		TextFragmentTools fragTools = tools.createTextFragmentTools(cfg.shortFrag);
		Query query = term("apples");
		ITextFragmentFinder finder = tools.createBestTextFragment(query, ANALYZER, cfg.shortFrag);

		IDocRef apples = DocRef.getDocRef(searcher, 0);
		assertEquals("Apples grow in", fragTools.extractTitle(apples, cfg.contentField).toString());
		assertEquals("<b>Apples</b> grow in the north &amp; the south. Pears grow &lt;here&gt; too, near the river"
				+ "...  <b>apples</b> fall in autumn.", fragTools.concatFragments(finder.findFragments(apples, query)));

		// no hit: as the search engine does, a plain fragment after the title
		IDocRef other = DocRef.getDocRef(searcher, 1);
		assertEquals(0, finder.findFragments(other, query).length);
		String title = fragTools.extractTitle(other, cfg.contentField).toString();
		assertEquals("Nothing about fruit", title);
		assertEquals(" is written here. It is a note", fragTools.fragmentToString(fragTools.extractFragment(other, cfg.contentField, title.length())));
	}

	@Test
	public void extractsTitleAndFragmentFromString() {
		TextFragmentTools tools = factory.createTextFragmentTools(tagged(40));
		assertNull(tools.extractTitle(""));
		assertNull(tools.extractTitle((String) null));
		// from inside a word: the next word, then the next sentence
		assertEquals("Pears grow <here> too, near the river.", tools.extractFragment(APPLES, 10).toString());
		// nothing after start: the first sentence
		assertEquals("Apples grow in the north & the south.", tools.extractFragment(APPLES, APPLES.indexOf("utumn")).toString());
		NonHighlightedFragment none = tools.extractFragment((String) null, 3);
		assertEquals("", none.toString());
		assertEquals(0, none.length);
	}

	@Test
	public void readsPartsOfStoredFieldByChars() throws IOException {
		String repeat = "Съешь же ещё этих мягких булок. ";
		StringBuilder sb = new StringBuilder("Заголовок. ");
		for (int i = 0; i < 70; i++) {
			sb.append(repeat); // over 2048 bytes of UTF-8 before the sentence
		}
		int start = sb.length();
		sb.append("Да выпей чаю. ").append(repeat).append(repeat).append(repeat);
		String text = sb.toString();
		Document doc = new Document();
		doc.add(new StoredField("before", "Другое поле"));
		doc.add(new TextField("content", text, Field.Store.YES));
		doc.add(new StoredField("after", "Хвост"));
		IDocRef ref = DocRef.getDocRef(index(doc), 0);

		FieldReader reader = new FieldReader();
		assertEquals("Да выпей чаю.", reader.getTextPart(ref, "content", start, 13));
		assertEquals("булок. ", reader.getTextPart(ref, "content", text.length() - 7, 100));
		assertEquals("", reader.getTextPart(ref, "content", text.length() + 5, 10));
		assertEquals("", reader.getTextPart(ref, "missing", 0, 10));

		TextFragmentTools tools = factory.createTextFragmentTools(tagged(100));
		assertEquals("Да выпей чаю. Съешь же ещё этих мягких булок. Съешь же ещё этих мягких булок.",
				tools.extractFragment(ref, "content", start).toString());
	}

	@Test
	public void encodesOnlyNonHighlightedFragments() {
		FragmentConfig cfg = new FragmentConfig();
		TextFragmentTools tools = factory.createTextFragmentTools(cfg);
		CharSequence[] fragments = {
				new HighlightedFragment(0, 16, "<b>a</b> &amp; b"),
				new NonHighlightedFragment(0, 12, "x<y & z\r\nend"),
				"<i>as is</i>" };
		assertEquals("<b>a</b> &amp; b... x&lt;y &amp; z end... <i>as is</i>", tools.concatFragments(fragments));
		assertEquals("<b>a</b> &amp; b | x&lt;y &amp; z end | <i>as is</i>", tools.concatFragments(" | ", fragments));
		assertEquals("", tools.concatFragments(null));
		assertEquals("", tools.concatFragments(new CharSequence[0]));
		// the factory's encoder takes the configured new line
		cfg.newLine = "<br/>";
		assertEquals("x&lt;y &amp; z<br/>end", factory.createTextFragmentTools(cfg).fragmentToString(fragments[1]));
	}

	@Test
	public void encodersAndDecoder() {
		LightHtmlEncoder encoder = new LightHtmlEncoder();
		String special = "a & b < c > \"d\" 'e' f/g";
		assertEquals("a &amp; b &lt; c &gt; &quot;d&quot; &#x27;e&#x27; f&#x2F;g", encoder.encodeText(special));
		// a run of white space folds to one space, a run with line breaks to one new line
		assertEquals("a b c d ", encoder.encodeText("a  \t b\tc d  "));
		assertEquals("a<br/>b<br/>c<br/>d", encoder.encodeText("a \r\n  b\rc\n\n\r\nd"));
		assertEquals("x y z", encoder.encodeText("x\u0001y\u007Fz"));
		assertEquals("", encoder.encodeText(null));
		assertEquals("a  <b>\n", new NoneEncoder().encodeText("a  <b>\n"));

		LightHtmlDecoder decoder = new LightHtmlDecoder();
		assertEquals(special, decoder.decodeText(encoder.encodeText(special)));
		assertEquals("'", decoder.decodeText("&apos;"));
		// unknown entities, a nested entity and a last '&' stay as they are
		assertEquals("&nbsp; &lt; a&", decoder.decodeText("&nbsp; &amp;lt; a&"));
		assertEquals("", decoder.decodeText(null));
	}

	@Test
	public void stockFinderHighlightsWithConfiguredTagsAndEncoder() throws IOException {
		IndexSearcher searcher = index(doc(APPLES), new Document());
		TextFragmentFinder finder = new TextFragmentFinder(tagged(20), ANALYZER, new LightHtmlEncoder());
		IDocRef ref = DocRef.getDocRef(searcher, 0);
		assertFragments(finder.findFragments(ref, term("apples")),
				"<em>Apples</em> grow in the north &amp; the south", " <em>apples</em> fall in autumn.");
		// another query: the highlighter is built anew
		assertFragments(finder.findFragments(ref, term("garden")), ".<br/>The <em>garden</em> is large");
		// no such field
		assertEquals(0, finder.findFragments(DocRef.getDocRef(searcher, 1), term("apples")).length);
	}

	@Test
	public void finderExAddsReferenceNames() throws IOException {
		IndexSearcher searcher = index(
				doc(REF + "Delivery terms: goods are shipped by truck within two days. "
						+ REF + "Payment order: the buyer pays the invoice in cash or by bank transfer."),
				doc(REF + "Payment order: the buyer pays."),
				doc(REF + "Terms of payment and delivery: the buyer pays the invoice."));
		TextFragmentFinderEx finder = new TextFragmentFinderEx(tagged(20), ANALYZER, new LightHtmlEncoder());
		// the name is before the fragment: "name: ..." is put before it
		assertFragments(finder.findFragments(DocRef.getDocRef(searcher, 0), term("invoice")),
				REF + "Payment order: ... <em>invoice</em> in cash or by");
		// the name is in the fragment: as it is
		assertFragments(finder.findFragments(DocRef.getDocRef(searcher, 1), term("buyer")),
				REF + "Payment order: the <em>buyer</em> pays.");
		// the fragment starts inside the name: the name's beginning is put before it
		FragmentConfig one = tagged(20);
		one.maxNumFragments = 1;
		finder = new TextFragmentFinderEx(one, ANALYZER, new LightHtmlEncoder());
		assertFragments(finder.findFragments(DocRef.getDocRef(searcher, 2), term("delivery")),
				REF + "Terms of payment and <em>delivery</em>: the");
	}

	@Test
	public void fastFinderHighlightsFieldWithTermVectors() throws IOException {
		FieldType vectors = new FieldType(TextField.TYPE_STORED);
		vectors.setStoreTermVectors(true);
		vectors.setStoreTermVectorPositions(true);
		vectors.setStoreTermVectorOffsets(true);
		Document withVectors = new Document();
		withVectors.add(new Field("content", "Nothing special here at all, just plain words about an invoice.", vectors));
		IndexSearcher searcher = index(withVectors, doc("Plain stored text about an invoice."));
		TextFragmentFastFinder finder = new TextFragmentFastFinder(tagged(20), ANALYZER);
		// without term vectors nothing is found
		assertEquals(0, finder.findFragments(DocRef.getDocRef(searcher, 1), term("invoice")).length);
		assertFragments(finder.findFragments(DocRef.getDocRef(searcher, 0), term("invoice")),
				"Nothing special here at all, just plain words about an <em>invoice</em>.");
	}
}
