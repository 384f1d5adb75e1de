/*
 * Builds the Lucene objects an index needs (directories, readers, writers, writer configs and
 * searcher managers) from one analyzer supplier, an optional executor and a default logger. Writer
 * configs share one merge scheduler and one info stream, each obtained through a Lazy wrapper
 * around its create method. A config for a different logger gets its own InfoStreamAsLogger but
 * keeps the shared scheduler. Every IOException from Lucene is rethrown through
 * ErrorTools.smartWrap as an unchecked error.
 */
package com.e1c.lucene.index;

import com.e1c.core.Lazy;
import com.e1c.core.exception.ErrorTools;
import com.e1c.fts.api.text.AnalyzePurpose;
import com.e1c.lucene.analysis.IAnalyzerMap;
import com.e1c.meta.IsFactory;
import com.e1c.meta.Nullable;
import com.e1c.meta.Threadsafe;

import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.function.Supplier;
import java.util.logging.Logger;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.index.ConcurrentMergeScheduler;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.MergePolicy;
import org.apache.lucene.index.MergeScheduler;
import org.apache.lucene.index.TieredMergePolicy;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.SearcherFactory;
import org.apache.lucene.search.SearcherManager;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.RAMDirectory;
import org.apache.lucene.store.SimpleFSDirectory;
import org.apache.lucene.util.InfoStream;

@Threadsafe
public class LuceneIndexFactory implements ILuceneIndexFactory {

	///////////////////
	////// DATA

	protected final ExecutorService executor;
	protected final SearcherFactory searcherFactory;
	protected final Supplier<IAnalyzerMap> analyzers;

	/**
	 * When this is null, the info stream is InfoStream.getDefault() and warm-up reports go to
	 * LogTools.getLogger().
	 */
	@Nullable
	protected Logger defaultLogger;
	/**
	 * Both are set as Lazy wrappers in the constructor and are read only through
	 * getCommonMergeScheduler and getCommonInfoStream.
	 */
	protected Supplier<MergeScheduler> commonMergeScheduler;
	protected Supplier<InfoStream> infoStream;

	///////////////////
	////// CONSTRUCTORS

	public LuceneIndexFactory(Supplier<IAnalyzerMap> analyzers) {
		this(analyzers, null, null);
	}

	public LuceneIndexFactory(Supplier<IAnalyzerMap> analyzers, @Nullable Logger defaultLogger) {
		this(analyzers, null, defaultLogger);
	}

	/**
	 * executor may be null; IndexSearcher then searches segments on the calling thread.
	 */
	public LuceneIndexFactory(Supplier<IAnalyzerMap> analyzers, @Nullable ExecutorService executor, @Nullable Logger commonLogger) {
		this.executor = executor;
		this.searcherFactory = new OurSearcherFactory(executor);
		this.analyzers = Objects.requireNonNull(analyzers);
		this.defaultLogger = commonLogger;
		this.commonMergeScheduler = Lazy.of(this::createCommonMergeScheduler);
		this.infoStream = Lazy.of(this::createInfoStream);
	}

	///////////////////
	////// CUSTOM

	@Override
	public SearcherManager createSearcherManager(IndexWriter writer) {
		try {
			// Searchers from this manager come from the writer, so a refresh also shows changes
			// that are not yet committed.
			return new SearcherManager(writer, searcherFactory);
		}
		catch (IOException e) {
			throw ErrorTools.smartWrap(e);
		}
	}

	@Override
	public SearcherManager createSearcherManager(Directory dir) {
		try {
			return new SearcherManager(dir, searcherFactory);
		}
		catch (IOException e) {
			throw ErrorTools.smartWrap(e);
		}
	}

	@Override
	public IndexSearcher createIndexSearcher(IndexReader reader) {
		try {
			return searcherFactory.newSearcher(reader, null);
		}
		catch (IOException e) {
			throw ErrorTools.smartWrap(e);
		}
	}

	@Override
	public Directory createDirectory(String dirPath) {
		try {
			// A null path gives an in-memory directory; otherwise a relative path is resolved
			// against the working directory.
			if(dirPath==null)
				return new RAMDirectory();

			return new SimpleFSDirectory(Paths.get(new File(dirPath).getAbsolutePath()));
		}
		catch (IOException e) {
			throw ErrorTools.smartWrap(e);
		}
	}

	@Override
	public MergeScheduler createCommonMergeScheduler() {
		// The shared info stream becomes the fallback for threads whose writer has no stream of
		// its own.
		ConcurrentMergeScheduler mergeScheduler = new CommonMergeScheduler(getCommonInfoStream());
		configureConcurrentMergeScheduler(mergeScheduler);
		return mergeScheduler;
	}

	@Override
	public IAnalyzerMap getAnalyzers() {
		return analyzers.get();
	}

	@Override
	public MergeScheduler getCommonMergeScheduler() {
		return commonMergeScheduler.get();
	}

	@Override
	@IsFactory
	public IMergeFactorCalculator createMergeFactorCalculator() {
		return new MergeFactorCalculator();
	}

	@Override
	public IndexWriterConfig createIndexWriterConfig() {
		return createIndexWriterConfig(null);
	}

	@Override
	@IsFactory
	public IndexWriterConfig createIndexWriterConfig(Logger logger) {
		// Every config built here shares one scheduler, so merges of all such writers run under
		// that scheduler's merge and thread limits.
		MergeScheduler mergeScheduler = getCommonMergeScheduler();
		return createIndexWriterConfig(mergeScheduler, logger);
	}

	@IsFactory
	protected InfoStream createInfoStream() {
		return createInfoStream(defaultLogger);
	}

	@IsFactory
	protected InfoStream createInfoStream(Logger customLogger) {
		// A null argument falls back to the default logger; when there is neither, the result is
		// InfoStream.getDefault().
		if(customLogger==null)
			customLogger = defaultLogger;

		if(customLogger==null)
			return InfoStream.getDefault();

		return new InfoStreamAsLogger(customLogger);
	}

	protected InfoStream getCommonInfoStream() {
		InfoStream stream = infoStream.get();
		if(stream==null)
			return InfoStream.getDefault();
		return stream;
	}

	protected IndexWriterConfig createIndexWriterConfig(MergeScheduler mergeScheduler, @Nullable Logger customLogger) {
		if(customLogger==null)
			customLogger = defaultLogger;

		Analyzer analyzer = analyzers.get().getDefaultAnalyzer(AnalyzePurpose.Indexing);
		IndexWriterConfig indexConfig = new IndexWriterConfig(analyzer);

		// This is an identity comparison: the default logger, including null when there is no
		// default, reuses the common stream, while any other logger gets a new InfoStreamAsLogger.
		InfoStream infoStream = (customLogger==defaultLogger)
				? getCommonInfoStream()
				: createInfoStream(customLogger);

		indexConfig.setInfoStream(infoStream);
		// Closing the writer commits pending changes instead of discarding them.
		indexConfig.setCommitOnClose(true);

		// Lucene's own scheduler is tuned only when no scheduler was given, and only if it is a
		// ConcurrentMergeScheduler.
		if(mergeScheduler!=null)
			indexConfig.setMergeScheduler(mergeScheduler);
		else {
			mergeScheduler = indexConfig.getMergeScheduler();
			if(mergeScheduler instanceof ConcurrentMergeScheduler)
				configureConcurrentMergeScheduler((ConcurrentMergeScheduler)mergeScheduler);
		}

		MergePolicy merger = indexConfig.getMergePolicy();

		if(merger instanceof TieredMergePolicy) {
			configureTieredMergePolicy((TieredMergePolicy)merger);
		}

		// customLogger can still be null here; OnIndexWarmedToLog then uses LogTools.getLogger().
		IndexWriter.IndexReaderWarmer warmer = new SimpleMergedIndexWarmer(new OnIndexWarmedToLog(customLogger));

		indexConfig.setMergedSegmentWarmer(warmer);

		return indexConfig;
	}

	protected void configureConcurrentMergeScheduler(ConcurrentMergeScheduler scheduler) {
		// Passing true sizes merge threads and queued merges for rotational storage.
		scheduler.setDefaultMaxMergesAndThreads(true);
	}

	protected void configureTieredMergePolicy(TieredMergePolicy policy) {
		// 15360 MB is 15 GB; MergeFactorCalculator reads this limit back through
		// getMaxMergedSegmentMB.
		policy.setMaxMergedSegmentMB(15360);
	}

	///////////////////
	////// IMPL

	@Override
	public IndexReader createIndexReader(Directory directory) {
		try {
			return DirectoryReader.open(directory);
		}
		catch (IOException e) {
			throw ErrorTools.smartWrap(e);
		}
	}

	@Override
	public IndexWriter createIndexWriter(Directory directory, IndexWriterConfig cfg) {
		try {
			return new IndexWriter(directory, cfg);
		}
		catch (IOException e) {
			throw ErrorTools.smartWrap(e);
		}
	}

	@Override
	public IndexWriter createIndexWriter(Directory directory) {
		return createIndexWriter(directory, createIndexWriterConfig());
	}

	protected static class OurSearcherFactory extends SearcherFactory {

		protected ExecutorService executor;

		OurSearcherFactory(@Nullable ExecutorService executor) {
			this.executor = executor;
		}

		@Override
		public IndexSearcher newSearcher(IndexReader reader, IndexReader previousReader) {
			// previousReader is ignored, so every searcher is built fresh on the given reader with
			// the shared executor.
			return new IndexSearcher(reader, executor);
		}
	}

}
