/*
 * Exercises IndexEngine on a temporary folder through a LuceneIndexFactory backed by the neutral
 * AnalyzerMap. The tests cover persistence across reopen, changes visible to the next searcher,
 * time points stored in commit data, and synchronous and background merges. They also cover merge
 * sizing, warmers, where Lucene messages are logged, read mode and the write lock, shared owners,
 * and close behaviour. Each test opens its own engines and releases every searcher ref it takes,
 * because open refs change what close does.
 */
package com.e1c.lucene.index;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.e1c.base.ISharedRef;
import com.e1c.base.concurrent.Async;
import com.e1c.lucene.analysis.AnalyzerMap;
import com.e1c.lucene.analysis.IAnalyzerMap;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.StringField;
import org.apache.lucene.document.TextField;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.LeafReader;
import org.apache.lucene.index.SegmentCommitInfo;
import org.apache.lucene.index.SegmentInfos;
import org.apache.lucene.index.Term;
import org.apache.lucene.index.TieredMergePolicy;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.MatchAllDocsQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.store.AlreadyClosedException;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.store.LockObtainFailedException;
import org.apache.lucene.store.RAMDirectory;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class IndexEngineJobTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final IAnalyzerMap analyzers = new AnalyzerMap();
	/**
	 * The factory takes a supplier of the analyzer map instead of the map itself.
	 */
	private final LuceneIndexFactory factory = new LuceneIndexFactory(() -> analyzers);

	private static Document doc(String id, String content) {
		Document doc = new Document();
		// id is a StringField, indexed as one untokenized term, so a TermQuery on it matches
		// exactly. content is tokenized text, and both fields are stored so they can be read back.
		doc.add(new StringField("id", id, Field.Store.YES));
		doc.add(new TextField("content", content, Field.Store.YES));
		return doc;
	}

	private static Query tq(String field, String text) {
		return new TermQuery(new Term(field, text));
	}

	/** The sorted ids of the documents that a new shared searcher finds. */
	private static String ids(IndexEngine engine, Query query) throws IOException {
		// The searcher ref is released by the try block. An unreleased ref makes close wait or
		// throw, as the close test shows.
		try (ISharedRef<IndexSearcher> ref = engine.getIndexSearcher()) {
			List<String> ids = new ArrayList<>();
			for (ScoreDoc sd : ref.get().search(query, 100).scoreDocs) {
				ids.add(ref.get().doc(sd.doc).get("id"));
			}
			// Sorting makes the string independent of score order.
			Collections.sort(ids);
			return String.join(",", ids);
		}
	}

	private IndexEngine open(IndexEngineConfig cfg) {
		return new IndexEngine(folder.getRoot().getPath(), cfg, factory);
	}

	private static Logger collectingLogger(List<LogRecord> records) {
		Logger logger = Logger.getAnonymousLogger();
		// The logger does not forward to parent handlers and is set to ALL, so FINE and FINER
		// records reach the list and nothing else.
		logger.setUseParentHandlers(false);
		logger.setLevel(Level.ALL);
		logger.addHandler(new Handler() {
			@Override
			public void publish(LogRecord record) {
				records.add(record);
			}
			@Override
			public void flush() {
			}
			@Override
			public void close() {
			}
		});
		return logger;
	}

	private static LogRecord find(List<LogRecord> records, String prefix) {
		// Iterating a synchronizedList requires holding its lock, because records may be added
		// from other threads.
		synchronized (records) {
			for (LogRecord r : records) {
				if (r.getMessage().startsWith(prefix)) return r;
			}
		}
		return null;
	}

	@Test
	public void indexEngineKeepsDocumentsOnDisk() throws IOException {
		try (IndexEngine engine = open(new IndexEngineConfig())) {
			// A new engine commits an empty index at once, so a segments_ file exists before any
			// document is added.
			assertTrue(Arrays.stream(folder.getRoot().list()).anyMatch(name -> name.startsWith("segments_")));
			engine.addDocument(doc("1", "red apple"));
			engine.addDocuments(Arrays.asList(doc("2", "green apple"), doc("3", "red cherry")));
			assertEquals("1,3", ids(engine, tq("content", "red")));
			assertEquals(3, engine.numDocs());
		}
		// The reopened engine sees all three documents without an explicit commit call.
		try (IndexEngine engine = open(new IndexEngineConfig())) {
			assertEquals(3, engine.numDocs());
			assertEquals("1,2", ids(engine, tq("content", "apple")));
		}
	}

	@Test
	public void everyChangeIsCommittedAndSeenByTheNextSearch() throws IOException {
		try (IndexEngine engine = open(new IndexEngineConfig())) {
			engine.addDocuments(Arrays.asList(doc("1", "red apple"), doc("2", "green apple"),
					doc("3", "red cherry"), doc("4", "blue plum")));
			// Updating by term deletes the matching documents and adds the new one, so "green" no
			// longer matches.
			engine.updateDocument(new Term("id", "2"), doc("2", "yellow pear"));
			assertEquals("", ids(engine, tq("content", "green")));
			assertEquals("2", ids(engine, tq("content", "pear")));
			engine.updateDocument(tq("id", "3"), doc("3", "black cherry"));
			assertEquals("1", ids(engine, tq("content", "red")));
			assertEquals("3", ids(engine, tq("content", "black")));
			// Ids go 1,2,3,4, then 1,2,4,5,6 after the cherry update, then 1,2,4,7 once the
			// query-array form deletes 5 and 6. That leaves 4 documents.
			engine.updateDocuments(tq("content", "cherry"), Arrays.asList(doc("5", "cherry jam"), doc("6", "cherry pie")));
			assertEquals("5,6", ids(engine, tq("content", "cherry")));
			engine.updateDocuments(new Query[] { tq("id", "5"), tq("id", "6") }, Arrays.asList(doc("7", "plum jam")));
			assertEquals("4,7", ids(engine, tq("content", "plum")));
			assertEquals(4, engine.numDocs());

			try (ISharedRef<IndexSearcher> ref = engine.getIndexSearcher()) {
				// getDocument takes the global doc id obtained from a searcher while the ref is
				// held.
				int docId = ref.get().search(tq("id", "2"), 1).scoreDocs[0].doc;
				assertEquals("yellow pear", engine.getDocument(docId).get("content"));
			}
			// The return value is the count removed: 4 and 7 match "plum" the first time and
			// nothing the second.
			assertEquals(2, engine.deleteDocuments(tq("content", "plum")));
			assertEquals(0, engine.deleteDocuments(tq("content", "plum")));
			assertEquals("1,2", ids(engine, new MatchAllDocsQuery()));
			assertEquals(2, engine.numDocs());
			engine.deleteAllDocuments();
			assertEquals(0, engine.numDocs());
			assertEquals("", ids(engine, new MatchAllDocsQuery()));
		}
	}

	@Test
	public void timePointsAreKeptInCommitDataAndRestoredOnReopen() throws Exception {
		long added;
		long updated;
		try (IndexEngine engine = open(new IndexEngineConfig())) {
			long before = System.currentTimeMillis();
			engine.addDocument(doc("1", "red apple"));
			added = engine.lastAddedDocumentsTimePoint();
			// Time points are wall-clock milliseconds, and an add sets both the added and the
			// updated points.
			assertTrue(added >= before && added <= System.currentTimeMillis());
			assertEquals(added, engine.lastUpdatedTimePoint());
			// The 5 ms pause makes the update's point strictly later than the add's at millisecond
			// resolution. An update moves only the updated point.
			Thread.sleep(5);
			engine.updateDocument(new Term("id", "1"), doc("1", "green apple"));
			updated = engine.lastUpdatedTimePoint();
			assertTrue(updated > added);
			assertEquals(added, engine.lastAddedDocumentsTimePoint());
		}
		try (Directory dir = FSDirectory.open(folder.getRoot().toPath())) {
			// Both values are read straight from the latest commit's user data, as decimal strings
			// under the short keys the engine writes.
			Map<String, String> data = SegmentInfos.readLatestCommit(dir).getUserData();
			assertEquals(Long.toString(updated), data.get("lut"));
			assertEquals(Long.toString(added), data.get("ladt"));
		}
		try (IndexEngine engine = open(new IndexEngineConfig())) {
			assertEquals(1, engine.maxDoc());
			assertEquals(updated, engine.lastUpdatedTimePoint());
			assertEquals(added, engine.lastAddedDocumentsTimePoint());
		}
	}

	@Test
	public void forceMergeAndForceMergeDeletesWaitOrRunInBackground() throws IOException {
		try (IndexEngine engine = open(new IndexEngineConfig())) {
			for (int i = 1; i <= 3; i++) {
				engine.addDocument(doc("" + i, "apple"));
			}
			// Each add commits on its own, so three adds leave three segments.
			assertEquals(3, engine.getSegmentCount());
			// Async.Off waits for the merge and its commit, so the segment count and a new
			// searcher both see one segment.
			engine.forceMerge(Async.Off);
			assertEquals(1, engine.getSegmentCount());
			try (ISharedRef<IndexSearcher> ref = engine.getIndexSearcher()) {
				assertEquals(1, ref.get().getIndexReader().leaves().size());
			}
			engine.addDocuments(Arrays.asList(doc("4", "plum"), doc("5", "plum")));
			// The delete only marks doc 4, so maxDoc stays 5 until forceMergeDeletes rewrites the
			// segment and drops it to 4.
			assertEquals(1, engine.deleteDocuments(tq("id", "4")));
			assertEquals(5, engine.maxDoc());
			engine.forceMergeDeletes(Async.Off);
			assertEquals(4, engine.maxDoc());
			try (ISharedRef<IndexSearcher> ref = engine.getIndexSearcher()) {
				assertEquals(4, ref.get().getIndexReader().maxDoc());
			}
			assertEquals("1,2,3,5", ids(engine, new MatchAllDocsQuery()));

			engine.addDocuments(Arrays.asList(doc("6", "plum"), doc("7", "plum")));
			assertEquals(1, engine.deleteDocuments(tq("id", "6")));
			assertEquals(6, engine.maxDoc());
			// Async.On returns at once and leaves the merge to finish during close.
			engine.forceMergeDeletes(Async.On);
		}
		// close() waits for the background merge and commits it.
		try (IndexEngine engine = open(new IndexEngineConfig())) {
			// maxDoc 5 (docs 1,2,3,5,7) shows that the background forceMergeDeletes removed doc 6
			// before the engine closed.
			assertEquals(5, engine.maxDoc());
			assertEquals(3, engine.getSegmentCount());
			engine.forceMerge(Async.On);
			// Not committed yet: searchers still see the three segments.
			try (ISharedRef<IndexSearcher> ref = engine.getIndexSearcher()) {
				assertEquals(3, ref.get().getIndexReader().leaves().size());
			}
		}
		try (IndexEngine engine = open(new IndexEngineConfig())) {
			assertEquals(1, engine.getSegmentCount());
			assertEquals("1,2,3,5,7", ids(engine, new MatchAllDocsQuery()));
		}
	}

	@Test
	public void mergeFactorCalculatorBalancesSegmentsByMaxMergedSize() throws IOException {
		try (Directory dir = new RAMDirectory();
				IndexWriter writer = factory.createIndexWriter(dir, factory.createIndexWriterConfig())) {
			for (int i = 0; i < 5; i++) {
				writer.addDocument(doc("" + i, "apple " + i));
				writer.commit();
			}
			long size = 0;
			for (SegmentCommitInfo info : SegmentInfos.readLatestCommit(dir)) {
				size += info.sizeInBytes();
			}
			MergeFactorCalculator calc = new MergeFactorCalculator();
			// The index is smaller than the largest merged segment: one segment.
			assertEquals(1, calc.calcMaxNumSegments(writer));
			TieredMergePolicy policy = (TieredMergePolicy) writer.getConfig().getMergePolicy();
			// The policy keeps whole KB. 2 KB: 4 such segments, fewer than the 5 there are.
			assertEquals(9, size / 1024);
			// The setter takes megabytes, so 2 / 1024.0 means 2 KB.
			policy.setMaxMergedSegmentMB(2 / 1024.0);
			assertEquals(4, calc.calcMaxNumSegments(writer));
			// 1 KB: 9, more than there are; all 5 are small (under 2 MB): 2.
			policy.setMaxMergedSegmentMB(1 / 1024.0);
			assertEquals(2, calc.calcMaxNumSegments(writer));
		}
	}

	@Test
	public void tryWarmUpReadsAPercentOfTheTerms() throws IOException {
		try (IndexEngine engine = open(new IndexEngineConfig())) {
			// With no documents yet, the warm-up reports false.
			assertFalse(engine.tryWarmUp(50));
			engine.addDocuments(Arrays.asList(doc("1", "alpha beta gamma delta"), doc("2", "beta delta")));
			// 0 and 101 are refused as percents, while 100 warms.
			assertFalse(engine.tryWarmUp(0));
			assertFalse(engine.tryWarmUp(101));
			assertTrue(engine.tryWarmUp(100));
			List<IndexWarmedInfo> infos = new ArrayList<>();
			try (ISharedRef<IndexSearcher> ref = engine.getIndexSearcher()) {
				LeafReader leaf = ref.get().getIndexReader().leaves().get(0).reader();
				// The warmer reports each pass to its callback, so infos holds the 50% result and
				// then the 100% result.
				PercentIndexWarmer warmer = new PercentIndexWarmer("content", infos::add);
				warmer.warmUp(leaf, 50);
				warmer.warmUp(leaf, 100);
			}
			// alpha, beta, delta, gamma: 50% takes beta (2 docs) and gamma (1 doc).
			assertEquals(2, infos.get(0).warmedTermsCount);
			assertEquals(3, infos.get(0).warmedDocsCount);
			// Taking all four terms sums their document frequencies to 1 + 2 + 1 + 2 = 6.
			assertEquals(4, infos.get(1).warmedTermsCount);
			assertEquals(6, infos.get(1).warmedDocsCount);
			assertEquals(2, infos.get(1).numDocs);
		}
	}

	@Test
	public void mergedSegmentWarmerReportsNonTrivialSegmentsToLog() throws IOException {
		List<LogRecord> records = Collections.synchronizedList(new ArrayList<>());
		SimpleMergedIndexWarmer warmer = new SimpleMergedIndexWarmer(new OnIndexWarmedToLog(collectingLogger(records)));
		IndexWarmedInfo info = new IndexWarmedInfo();
		info.leafInfo = "_0(7.3.1):C100";
		info.numDocs = 100;
		info.warmedTermsCount = 1000;
		info.warmedDocsCount = 7;
		info.timeInMillis = 4;
		warmer.onIndexWarmed(info);
		// The same info is reported again with 99 documents. Only the 100-document report reaches
		// the log.
		info.numDocs = 99;
		warmer.onIndexWarmed(info);
		assertEquals(1, records.size());
		assertEquals(Level.INFO, records.get(0).getLevel());
		// The time is printed as a java.time Duration, so 4 ms appears as PT0.004S.
		assertEquals("Index warmed: _0(7.3.1):C100, numDocs: 100, warmedTerms: 1000, warmedDocs: 7, time: PT0.004S",
				records.get(0).getMessage());

		List<IndexWarmedInfo> infos = new ArrayList<>();
		try (IndexEngine engine = open(new IndexEngineConfig())) {
			engine.addDocuments(Arrays.asList(doc("1", "alpha beta"), doc("2", "beta")));
			try (ISharedRef<IndexSearcher> ref = engine.getIndexSearcher()) {
				// The single leaf is warmed directly. A StringField omits norms, so of the two
				// indexed fields only content has norms.
				new SimpleMergedIndexWarmer(infos::add).warm(ref.get().getIndexReader().leaves().get(0).reader());
			}
		}
		assertEquals(2, infos.get(0).numDocs);
		assertEquals(2, infos.get(0).numIndexedFields);
		assertEquals(1, infos.get(0).normsCount);
	}

	@Test
	public void luceneMessagesGoToTheFactoryLoggerOrTheEngineLogger() throws IOException {
		List<LogRecord> common = Collections.synchronizedList(new ArrayList<>());
		List<LogRecord> own = Collections.synchronizedList(new ArrayList<>());
		// The factory logger receives the IndexWriter messages, at FINER or FINE depending on the
		// message.
		LuceneIndexFactory logged = new LuceneIndexFactory(() -> analyzers, collectingLogger(common));
		try (IndexEngine engine = new IndexEngine(folder.getRoot().getPath(), new IndexEngineConfig(), logged)) {
			engine.addDocument(doc("1", "apple"));
			engine.addDocument(doc("2", "apple"));
			engine.forceMerge(Async.Off);
		}
		assertEquals(Level.FINER, find(common, "commit: start").getLevel());
		assertEquals(Level.FINER, find(common, "now merge").getLevel());
		assertEquals(Level.FINE, find(common, "merge codec=").getLevel());
		assertEquals(Level.FINE, find(common, "findForcedMerges").getLevel());

		common.clear();
		// When an engine logger is given, it receives the messages and the factory logger gets
		// none of them.
		try (IndexEngine engine = new IndexEngine(folder.newFolder().getPath(), new IndexEngineConfig(), logged,
				null, collectingLogger(own))) {
			engine.addDocument(doc("1", "apple"));
			engine.addDocument(doc("2", "apple"));
			engine.forceMerge(Async.Off);
		}
		assertEquals(Level.FINER, find(own, "now merge").getLevel());
		assertEquals(null, find(common, "now merge"));
		assertEquals(null, find(common, "commit: start"));
	}

	@Test
	public void readModeClosesTheWriterUntilTheNextChange() throws IOException {
		try (IndexEngine engine = open(new IndexEngineConfig())) {
			// A freshly opened engine is in read mode, and a change reopens the writer and leaves
			// read mode.
			assertTrue(engine.isReadMode());
			assertTrue(engine.trySetReadMode());
			engine.addDocument(doc("1", "apple"));
			assertFalse(engine.isReadMode());
			try (Directory dir = FSDirectory.open(folder.getRoot().toPath())) {
				// While writing, the engine holds the index write lock, so a second IndexWriter on
				// the folder fails.
				try {
					new IndexWriter(dir, new IndexWriterConfig()).close();
					fail("the engine holds the write lock");
				} catch (LockObtainFailedException expected) {
				}
				// An open searcher blocks trySetReadMode, and once it is released the writer can
				// be closed.
				ISharedRef<IndexSearcher> searcher = engine.getIndexSearcher();
				assertFalse(engine.trySetReadMode());
				searcher.close();
				assertTrue(engine.trySetReadMode());
				assertTrue(engine.isReadMode());
				assertFalse(engine.checkPendingDeletions());
				assertTrue(engine.tryToDeletePendingFiles(100));
				// In read mode the lock is free, so an outside writer can add a document. The
				// engine then counts 2.
				try (IndexWriter writer = new IndexWriter(dir, new IndexWriterConfig())) {
					writer.addDocument(doc("2", "apple"));
				}
			}
			assertEquals(2, engine.numDocs());
			engine.addDocument(doc("3", "apple"));
			assertFalse(engine.isReadMode());
			assertEquals("1,2,3", ids(engine, tq("content", "apple")));
		}
		IndexEngineConfig cfg = new IndexEngineConfig();
		// With allowReadMode off, trySetReadMode refuses even after a change, and the writer stays
		// open.
		cfg.allowReadMode = false;
		try (IndexEngine engine = open(cfg)) {
			engine.addDocument(doc("4", "apple"));
			assertFalse(engine.trySetReadMode());
			assertFalse(engine.isReadMode());
			assertEquals("1,2,3,4", ids(engine, tq("content", "apple")));
		}
	}

	@Test
	public void sharedOwnersReleaseTheWriterAfterEachChange() throws IOException {
		IndexEngineConfig cfg = new IndexEngineConfig();
		// Non-exclusive owners return to read mode after each change, which lets two engines on
		// one folder write in turn.
		cfg.exclusiveOwner = false;
		try (IndexEngine first = open(cfg); IndexEngine second = open(cfg)) {
			first.addDocument(doc("1", "apple"));
			assertTrue(first.isReadMode());
			second.addDocument(doc("2", "apple"));
			first.addDocument(doc("3", "apple"));
			// Each engine sees the other's documents, and numDocs equals maxDoc because nothing
			// was deleted.
			assertEquals(3, first.numDocs());
			assertEquals(3, first.maxDoc());
			assertEquals("1,2,3", ids(first, tq("content", "apple")));
			assertTrue(first.trySetReadMode());
		}
	}

	@Test
	public void closeFollowsTheConfigAndLaterCallsThrow() throws Exception {
		IndexEngineConfig strict = new IndexEngineConfig();
		// With this flag, close throws while a searcher ref is open and leaves the engine usable.
		// The message gives the open count.
		strict.ensureNoOpenedRefsCountOnClose = true;
		IndexEngine engine = open(strict);
		engine.addDocument(doc("1", "apple"));
		ISharedRef<IndexSearcher> searcher = engine.getIndexSearcher();
		try {
			engine.close();
			fail("a searcher is open");
		} catch (IllegalStateException e) {
			assertEquals("The IndexEngine must have zero external references but it still has: 1", e.getMessage());
		}
		assertFalse(engine.isClosed());
		assertEquals(1, searcher.get().count(new MatchAllDocsQuery()));
		searcher.close();
		engine.close();
		assertTrue(engine.isClosed());
		// A second close does nothing.
		engine.close();
		final IndexEngine closed = engine;
		// After close, each of these operations throws AlreadyClosedException.
		List<Runnable> calls = Arrays.asList(() -> closed.addDocument(doc("2", "apple")), closed::numDocs,
				closed::maxDoc, closed::getIndexSearcher, () -> closed.getDocument(0), closed::deleteAllDocuments,
				() -> closed.forceMerge(Async.Off), () -> closed.tryWarmUp(50), closed::checkPendingDeletions);
		for (Runnable call : calls) {
			try {
				call.run();
				fail("the engine is closed");
			} catch (AlreadyClosedException expected) {
			}
		}

		IndexEngineConfig dontWait = new IndexEngineConfig();
		// Without waiting, close returns quickly and releases the reader even though the ref was
		// never closed, so its ref count reaches 0.
		dontWait.waitSearchersOnClose = false;
		engine = open(dontWait);
		searcher = engine.getIndexSearcher();
		IndexReader reader = searcher.get().getIndexReader();
		long start = System.currentTimeMillis();
		engine.close();
		assertTrue(System.currentTimeMillis() - start < 5000);
		assertEquals(0, reader.getRefCount());
		searcher.close();

		IndexEngineConfig wait = new IndexEngineConfig();
		wait.waitSearchersTimeoutMillis = 10000;
		engine = open(wait);
		ISharedRef<IndexSearcher> held = engine.getIndexSearcher();
		start = System.currentTimeMillis();
		// A thread releases the ref after 200 ms. Close, with a 10 s timeout, blocks until then
		// and so takes at least 200 ms.
		new Thread(() -> {
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
			}
			held.close();
		}).start();
		engine.close();
		long took = System.currentTimeMillis() - start;
		assertTrue("took " + took, took >= 200 && took < 5000);

		// With a 100 ms timeout and a ref that is never released, close waits the full timeout and
		// then releases the reader anyway.
		wait.waitSearchersTimeoutMillis = 100;
		engine = open(wait);
		searcher = engine.getIndexSearcher();
		reader = searcher.get().getIndexReader();
		start = System.currentTimeMillis();
		engine.close();
		assertTrue(System.currentTimeMillis() - start >= 100);
		assertEquals(0, reader.getRefCount());
	}

	@Test
	public void emptyIndexGivesASearcherOverNoDocuments() throws IOException {
		// EmptyIndex is closeable and gives a searcher whose reader holds no documents.
		try (EmptyIndex empty = new EmptyIndex()) {
			IndexSearcher searcher = empty.newSearcher();
			assertEquals(0, searcher.getIndexReader().maxDoc());
			assertEquals(0, searcher.search(new MatchAllDocsQuery(), 10).totalHits);
		}
	}
}
