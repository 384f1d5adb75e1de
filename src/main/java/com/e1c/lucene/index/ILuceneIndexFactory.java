/*
 * Declares one interface through which callers obtain the Lucene objects an index needs:
 * directories, readers, writers and their configs, searchers, merge scheduling and analyzers.
 */
package com.e1c.lucene.index;

import com.e1c.lucene.analysis.IAnalyzerMap;
import com.e1c.meta.IsFactory;

import java.util.logging.Logger;

import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.MergeScheduler;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.SearcherManager;
import org.apache.lucene.store.Directory;

public interface ILuceneIndexFactory {

	@IsFactory
	SearcherManager createSearcherManager(Directory directory);

	/**
	 * The overload taking an IndexWriter builds the SearcherManager from that writer, not from a
	 * Directory.
	 */
	@IsFactory
	SearcherManager createSearcherManager(IndexWriter writer);
	
	@IsFactory
	IndexSearcher createIndexSearcher(IndexReader reader);

	IAnalyzerMap getAnalyzers();

	@IsFactory
	Directory createDirectory(String dirPath);

	@IsFactory
	IndexReader createIndexReader(Directory directory);

	@IsFactory
	IndexWriter createIndexWriter(Directory directory, IndexWriterConfig indexWriterConfig);

	/**
	 * Overload with no IndexWriterConfig argument; the config it uses is chosen by the
	 * implementation.
	 */
	@IsFactory
	IndexWriter createIndexWriter(Directory directory);

	@IsFactory
	IndexWriterConfig createIndexWriterConfig();

	@IsFactory
	IndexWriterConfig createIndexWriterConfig(Logger commonLogger);

	@IsFactory
	MergeScheduler createCommonMergeScheduler();

	MergeScheduler getCommonMergeScheduler();

	@IsFactory
	IMergeFactorCalculator createMergeFactorCalculator();

}
