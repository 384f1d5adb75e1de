/*
 * Builds a five-document in-memory index and checks that QueryFactory, QueryTools, SortableBytes,
 * BigDecimalPoint and BytesRefTools give the expected hits and encodings. buildIndex runs once
 * before any test and fills the static searcher, which every test reads through check. Document v
 * holds the number v in every field, encoded in a different way per field, so each query can be
 * traced to the ids it should return. check runs a query, collects the stored id of each hit and
 * compares them with the expected ids in ascending order.
 */
package com.e1c.lucene.query;

import static com.e1c.base.RangeType.*;
import static org.junit.Assert.*;

import com.e1c.base.exception.UnknownObjectException;
import com.e1c.base.time.IDateTime;
import com.e1c.core.collection.ReadList;
import com.e1c.core.id.UuidTools;
import com.e1c.fts.api.text.AnalyzePurpose;
import com.e1c.lucene.analysis.AnalyzerMap;
import com.e1c.lucene.document.BigDecimalPoint;
import com.e1c.lucene.document.BytesRefTools;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.*;

import org.apache.lucene.document.*;
import org.apache.lucene.index.*;
import org.apache.lucene.search.*;
import org.apache.lucene.store.RAMDirectory;
import org.apache.lucene.util.BytesRef;
import org.junit.BeforeClass;
import org.junit.Test;

public class TypedQueriesTest {

	/**
	 * Static and filled once by buildIndex, so every test in the class reads the same five
	 * documents.
	 */
	static IndexSearcher searcher;
	final QueryFactory qf = new QueryFactory();
	final QueryTools tools = new QueryTools();

	/** Documents 1..5, each holding its number v in points of every type. */
	@BeforeClass
	public static void buildIndex() throws Exception {
		RAMDirectory dir = new RAMDirectory();
		// Only the analysed "text" field depends on the analyzer; StringField and point values are
		// indexed as they are.
		try (IndexWriter w = new IndexWriter(dir, new IndexWriterConfig(new AnalyzerMap().getDefaultAnalyzer(AnalyzePurpose.StemIndexing)))) {
			for (int v = 1; v <= 5; v++) {
				Document d = new Document();
				// The id is stored so that check can turn each hit back into its number v.
				d.add(new StringField("id", Integer.toString(v), Field.Store.YES));
				d.add(new IntPoint("i", v));
				d.add(new LongPoint("l", v));
				d.add(new FloatPoint("f", v));
				d.add(new DoublePoint("d", v));
				d.add(new BigIntegerPoint("bi", BigInteger.valueOf(v)));
				d.add(new BigDecimalPoint("bd", BigDecimal.valueOf(v)));
				// Dates are kept as milliseconds v * 1000, so Date(3000) or an IDateTime giving
				// 3000 picks document 3.
				d.add(new LongPoint("date", v * 1000L));
				// Holds the letters 'a' to 'e', so the string range "b" to "d" lines up with
				// documents 2 to 4.
				d.add(new StringField("s", String.valueOf((char) ('a' + v - 1)), Field.Store.NO));
				// Odd documents say "red book" and even ones "book red", so a phrase in one word
				// order finds 1, 3, 5 and in the other order finds 2, 4.
				d.add(new TextField("text", v % 2 == 1 ? "red book" : "book red", Field.Store.NO));
				d.add(new BinaryPoint("bytes", new byte[] { (byte) v }));
				d.add(new BinaryPoint("uuid", UuidTools.toBytes(new UUID(7, v))));
				// Two-dimensional points (v, 10v); document 3 holds (3, 30).
				d.add(new IntPoint("ii", v, 10 * v));
				d.add(new LongPoint("ll", v, 10 * v));
				w.addDocument(d);
			}
		}
		// The reader is opened only after the writer closed, so all five documents are visible.
		searcher = new IndexSearcher(DirectoryReader.open(dir));
	}

	/**
	 * Asks for 100 hits, more than the five documents. The TreeSet sorts the ids and drops
	 * duplicates, so the expected ids must be listed in ascending order. The query's toString
	 * becomes the failure message.
	 */
	static void check(Query query, Integer... expectedIds) throws Exception {
		TreeSet<Integer> ids = new TreeSet<>();
		for (ScoreDoc sd : searcher.search(query, 100).scoreDocs) ids.add(Integer.valueOf(searcher.doc(sd.doc).get("id")));
		assertEquals(query.toString(), Arrays.asList(expectedIds), new ArrayList<>(ids));
	}

	/** Field, the bound 2 and the bound 4 of each type that newRangeQuery handles. */
	static final Object[][] BOUNDS = { { "i", 2, 4 }, { "l", 2L, 4L }, { "f", 2f, 4f }, { "d", 2.0, 4.0 },
			{ "bi", BigInteger.valueOf(2), BigInteger.valueOf(4) }, { "bd", new BigDecimal("2.0"), BigDecimal.valueOf(4) },
			{ "date", new Date(2000), new Date(4000) }, { "date", (IDateTime) () -> 2000L, (IDateTime) () -> 4000L },
			{ "s", "b", "d" } };

	@Test
	public void exactQueryFindsValueOfEachType() throws Exception {
		// Each value equals 3 in its field's type. "3.000" has another scale but the same value,
		// and the short 3 is searched in the long field.
		Object[][] cases = { { "i", 3 }, { "l", 3L }, { "f", 3f }, { "d", 3.0 }, { "bi", BigInteger.valueOf(3) },
				{ "bd", new BigDecimal("3.000") }, { "date", new Date(3000) }, { "date", (IDateTime) () -> 3000L },
				{ "l", (short) 3 }, { "s", "c" }, { "s", new StringBuilder("c") }, { "bytes", new byte[] { 3 } },
				{ "uuid", new UUID(7, 3) } };
		for (Object[] c : cases) {
			check(qf.newExactQuery((String) c[0], c[1]), 3);
			// each typed query moves to another field through QueryTools.replaceField
			if (!(c[1] instanceof byte[] || c[1] instanceof UUID))
				check(tools.replaceField(qf.newExactQuery("x." + c[0], c[1]), f -> f.substring(2)), 3);
		}
		// A String array acts as a phrase: "red book" in this order matches only the odd
		// documents.
		check(qf.newExactQuery("text", new String[] { "red", "book" }), 1, 3, 5);
		check(qf.newExactQuery("text", Arrays.asList("book", "red")), 2, 4);
		check(qf.newExactQuery("text", new ReadList<>(Arrays.asList("book", "red"))), 2, 4);
		// An empty StringBuilder yields the EmptyQuery marker rather than a query on the empty
		// term.
		assertTrue(EmptyQuery.isEmpty(qf.newExactQuery("s", new StringBuilder())));
	}

	@Test
	public void rangeQueryHonoursRangeTypesAndOpenBounds() throws Exception {
		// With bounds 2 and 4, InclusiveExclusive keeps 2 and drops 4, giving 2, 3.
		// ExclusiveInclusive gives 3, 4.
		check(qf.newRangeQuery("i", 2, 4, InclusiveExclusive), 2, 3);
		check(qf.newRangeQuery("i", 2, 4, ExclusiveInclusive), 3, 4);
		for (Object[] b : BOUNDS) {
			String f = (String) b[0];
			check(qf.newRangeQuery(f, b[1], b[2], ExclusiveExclusive), 3);
			// The cast picks the single-value overload. A null lower bound leaves the range open
			// below, so up to 2 inclusive gives 1, 2.
			check(qf.newRangeQuery(f, (Object) null, b[1], InclusiveInclusive), 1, 2);
			// An open upper bound makes its exclusive flag irrelevant: from 4 inclusive gives 4,
			// 5.
			check(qf.newRangeQuery(f, b[2], (Object) null, InclusiveExclusive), 4, 5);
			check(tools.replaceField(qf.newRangeQuery("x." + f, b[1], b[2], InclusiveInclusive), n -> n.substring(2)), 2, 3, 4);
			// Bounds given as one-element arrays must act like plain bounds for every type except
			// the string field.
			if (!f.equals("s"))
				check(qf.newRangeQuery(f, new Object[] { b[1] }, new Object[] { b[2] }, ExclusiveExclusive), 3);
		}
		// A range open on both sides gives the EmptyQuery marker.
		assertTrue(EmptyQuery.isEmpty(qf.newRangeQuery("i", (Object) null, null, InclusiveInclusive)));
		// Boolean bounds are not a handled type.
		assertThrows(UnknownObjectException.class, () -> qf.newRangeQuery("i", true, false, InclusiveInclusive));
		check(LongRangeQuery.newRange("l", 2L, 4L, false, true), 3, 4);
		check(LongRangeQuery.newRange("l", null, 2L, true, false), 1);
		// Packing with no values throws.
		assertThrows(IllegalArgumentException.class, () -> LongRangeQuery.pack());
	}

	@Test
	public void rangeQueryBringsBoundsAndDimensionsToOneType() throws Exception {
		// Bounds of mixed types are brought to the field's type: int 2 and long 4 on the long
		// field still give 3 alone.
		check(qf.newRangeQuery("l", 2, 4L, ExclusiveExclusive), 3);
		check(qf.newRangeQuery("d", 2f, 3.5, InclusiveInclusive), 2, 3);
		check(qf.newRangeQuery("bi", 2L, BigInteger.valueOf(4), ExclusiveExclusive), 3);
		// From 1.5 inclusive to 3 exclusive on the decimal field, only 2 fits.
		check(qf.newRangeQuery("bd", 1.5, BigDecimal.valueOf(3), InclusiveExclusive), 2);
		check(qf.newRangeQuery("date", new Date(2000), 4000L, ExclusiveExclusive), 3);
		// Both dimensions must fit: [2,4] x [20,30] admits (2,20) and (3,30) but not (4,40).
		check(qf.newRangeQuery("ii", new Object[] { 2, 20 }, new Object[] { 4, 30 }, InclusiveInclusive), 2, 3);
		// Exclusive on both dimensions: (2,4) x (20,40) admits only (3,30).
		check(qf.newRangeQuery("ii", new Object[] { 2, 20 }, new Object[] { 4, 40 }, ExclusiveExclusive), 3);
		check(qf.newRangeQuery("ll", new Object[] { 2, 20L }, new Object[] { 4, 40 }, InclusiveInclusive), 2, 3, 4);
		check(qf.newRangeQuery("ii", new Object[] { 2 }, new Object[] { 4, 30 }, InclusiveInclusive), 2, 3); // missing = open
	}

	@Test
	public void bigDecimalPointKeepsOrderAndRoundsTo35Digits() throws Exception {
		// The values are listed in ascending order, so each encoding must compare greater than the
		// one before.
		String[] sorted = { "-1E+20", "-5", "-0.5", "-0.05", "-1E-40", "0", "1E-40", "0.05", "0.5", "5", "123.456", "1E+20" };
		BytesRef prev = null;
		for (String s : sorted) {
			BigDecimal v = new BigDecimal(s);
			BytesRef b = SortableBytes.fromBigDecimal(v);
			// Every decimal encodes to the same fixed length.
			assertEquals(BigDecimalPoint.BYTES, b.length);
			// Compared with compareTo, so a change of scale on the way back does not fail the
			// check.
			assertEquals(s, 0, v.compareTo(SortableBytes.toBigDecimal(b)));
			if (prev != null) assertTrue(s, prev.compareTo(b) < 0);
			prev = b;
		}
		// 3 + 1E-35 has 36 significant digits and rounds to 3; 3 + 1E-34 keeps its 35
		check(qf.newExactQuery("bd", BigDecimal.valueOf(3).add(new BigDecimal(BigInteger.ONE, 35))), 3);
		// 3 + 1E-34 keeps its extra digit and so matches nothing.
		check(qf.newExactQuery("bd", BigDecimal.valueOf(3).add(new BigDecimal(BigInteger.ONE, 34))));
		// The set query matches by value: 1.0 finds document 1, 5 finds document 5, and 7 is
		// absent.
		check(BigDecimalPoint.newSetQuery("bd", BigDecimal.valueOf(5), new BigDecimal("1.0"), BigDecimal.valueOf(7)), 1, 5);
		// 1E+70 cannot be encoded and throws.
		assertThrows(NumberFormatException.class, () -> BigDecimalPoint.fromBigDecimal(new BigDecimal("1E+70")));
	}

	@Test
	public void sortableBytesRoundTripInValueOrder() {
		// Each array is ascending, so the loop checks round trips and the byte order of neighbours
		// at once.
		int[] ints = { Integer.MIN_VALUE, -5, 0, 7 };
		long[] longs = { Long.MIN_VALUE, -5, 0, 1L << 40 };
		double[] doubles = { -1e300, -1.5, 0, 2.25 };
		BigInteger[] bigs = { BigInteger.TEN.pow(30).negate(), BigInteger.ONE.negate(), BigInteger.ZERO, BigInteger.TEN.pow(30) };
		for (int i = 0; i < 4; i++) {
			assertEquals(ints[i], SortableBytes.toInt(SortableBytes.fromInt(ints[i])));
			assertEquals(longs[i], SortableBytes.toLong(SortableBytes.fromLong(longs[i])));
			assertEquals(doubles[i], SortableBytes.toDouble(SortableBytes.fromDouble(doubles[i])), 0);
			assertEquals(bigs[i], SortableBytes.toBigInt(SortableBytes.fromBigInt(bigs[i])));
			if (i == 0) continue;
			assertTrue(SortableBytes.fromInt(ints[i - 1]).compareTo(SortableBytes.fromInt(ints[i])) < 0);
			assertTrue(SortableBytes.fromLong(longs[i - 1]).compareTo(SortableBytes.fromLong(longs[i])) < 0);
			assertTrue(SortableBytes.fromDouble(doubles[i - 1]).compareTo(SortableBytes.fromDouble(doubles[i])) < 0);
			assertTrue(SortableBytes.fromBigInt(bigs[i - 1]).compareTo(SortableBytes.fromBigInt(bigs[i])) < 0);
		}
		// A slice of offset 1 and length 2 covers only 0x0A and 0xFF; getBytes and toHexString
		// must honour the offset.
		BytesRef slice = new BytesRef(new byte[] { 1, 0x0A, (byte) 0xFF, 2 }, 1, 2);
		assertArrayEquals(new byte[] { 0x0A, (byte) 0xFF }, BytesRefTools.getBytes(slice));
		assertEquals("[0a ff]", BytesRefTools.toHexString(slice));
		// Null gives "[]" as text and an empty array as bytes.
		assertEquals("[]", BytesRefTools.toHexString(null));
		assertEquals(0, BytesRefTools.getBytes(null).length);
	}
}
