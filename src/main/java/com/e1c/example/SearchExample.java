/*
 * Builds an analyzer map for one language, indexes each .txt file of a folder into a fresh
 * temporary index, runs a stemmed phrase query over it and prints the hits with their fragments.
 * The same IndexEngine is both filled and searched, so documents are added before its searcher is
 * taken. The temporary folder is removed at the end even when indexing or search throws.
 */
package com.e1c.example;

import com.e1c.base.ISharedRef;
import com.e1c.base.locale.LangCode;
import com.e1c.core.collection.ReadList;
import com.e1c.core.collection.ReadSet;
import com.e1c.fts.api.text.AnalyzePurpose;
import com.e1c.fts.api.text.AnalyzerFactoryInfo;
import com.e1c.lucene.analysis.AnalyzerFactory1c_Standard;
import com.e1c.lucene.analysis.AnalyzerMap;
import com.e1c.lucene.index.IndexEngine;
import com.e1c.lucene.index.IndexEngineConfig;
import com.e1c.lucene.index.LuceneIndexFactory;
import com.e1c.lucene.query.QueryFactory;
import com.e1c.lucene.search.ResultItem;
import com.e1c.lucene.search.SearchEngine;
import com.e1c.lucene.search.SearchEngineConfig;
import com.e1c.lucene.search.SearchEngineQuery;
import com.e1c.lucene.search.SearchResults;
import com.e1c.lucene.search.SearchToolsFactory;
import com.e1c.lucene.text.TermReader;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Comparator;
import java.util.stream.Stream;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.TextField;
import org.apache.lucene.search.IndexSearcher;

/**
 * The library's short example: indexes the .txt files of a folder and searches them.
 * <pre>SearchExample &lt;folder&gt; &lt;query&gt; [language code]</pre>
 */
public class SearchExample {

	public static void main(String[] args) throws IOException {
		// Fewer than two arguments print the usage and exit with status 2; the language code is
		// optional.
		if (args.length < 2) {
			System.err.println("usage: SearchExample <folder of .txt files> <query> [language code, e.g. ru, en]");
			System.exit(2);
		}
		Path folder = Paths.get(args[0]);
		String phrase = args[1];
		LangCode lang = LangCode.of(args.length > 2 ? args[2] : "");

		LangCode[] langs = { lang };
		// Four registrations cover strict and stem purposes for both indexing and query, all with
		// the standard factory; the chosen language is passed twice more after the array.
		AnalyzerMap analyzers = new AnalyzerMap(new AnalyzerFactoryInfo[] {
				AnalyzerFactoryInfo.forStemIndexing(langs, AnalyzerFactory1c_Standard.class),
				AnalyzerFactoryInfo.forStrictIndexing(langs, AnalyzerFactory1c_Standard.class),
				AnalyzerFactoryInfo.forStemQuery(langs, AnalyzerFactory1c_Standard.class),
				AnalyzerFactoryInfo.forStrictQuery(langs, AnalyzerFactory1c_Standard.class) }, lang, lang);
		LuceneIndexFactory indexFactory = new LuceneIndexFactory(() -> analyzers);
		SearchEngineConfig cfg = new SearchEngineConfig();
		// The finally block below deletes this folder and everything under it.
		Path indexFolder = Files.createTempDirectory("e1c-fts-example");

		try (IndexEngine index = new IndexEngine(indexFolder.toString(), new IndexEngineConfig(), indexFactory)) {
			try (DirectoryStream<Path> files = Files.newDirectoryStream(folder, "*.txt")) {
				for (Path file : files) {
					Document doc = new Document();
					// Each file is read whole as UTF-8 and stored as well as indexed in the
					// config's content field.
					doc.add(new TextField(cfg.contentField, new String(Files.readAllBytes(file), StandardCharsets.UTF_8), Field.Store.YES));
					index.addDocument(doc);
				}
			}

			// The phrase is split into terms with the stemming query analyzer, while highlighting
			// uses the stemming indexing analyzer that also processed the content.
			Analyzer queryAnalyzer = analyzers.getDefaultAnalyzer(AnalyzePurpose.StemQuery);
			SearchEngineQuery query = new SearchEngineQuery();
			query.query = new QueryFactory().phraseToQuery(new TermReader(queryAnalyzer), cfg.contentField, phrase);
			query.highlightAnalyzer = analyzers.getDefaultAnalyzer(AnalyzePurpose.StemIndexing);
			// The query searches a single searcher, the one of this index.
			query.searchers = new ReadList<ISharedRef<IndexSearcher>>(Arrays.asList(index.getIndexSearcher()));
			query.fieldsToLoad = ReadSet.of();
			// At most ten results are asked for.
			query.nTake = 10;

			SearchEngine engine = new SearchEngine(cfg, new SearchToolsFactory(cfg), indexFactory);
			try (SearchResults results = engine.search(query)) {
				int rank = 0;
				while (results.results.hasMoreElements()) {
					ResultItem item = results.results.nextElement();
					// Ranks start at 1; the score is printed with three decimals.
					System.out.printf("%d. [%.3f] %s%n", ++rank, item.docScore, item.title);
					for (CharSequence fragment : item.shortFragments) {
						System.out.println("   " + fragment);
					}
				}
				System.out.println(results.numDocs == 0 ? "No documents found." : "Found: " + results.numDocs);
			}
		} finally {
			try (Stream<Path> files = Files.walk(indexFolder)) {
				// Reverse order puts each file before its parent folder, so every folder is
				// already empty when it is deleted.
				files.sorted(Comparator.reverseOrder()).forEach(file -> file.toFile().delete());
			}
		}
	}
}
