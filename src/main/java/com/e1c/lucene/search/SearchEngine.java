/*
 * Runs a Lucene query against one or several index searchers and turns the top hits into a lazy,
 * closeable enumeration of result items, each carrying stored fields, a title and short and long
 * text fragments. search picks a single-threaded or multi-threaded ISearcher strategy, then
 * dispatches on the number of searchers: one goes to searchInSingleIndex, several are combined
 * through SearchMultiReader in searchInMultiIndex, and none yields empty results. findFragments
 * follows the same path, but with ISearcher implementations that build hits from given document
 * numbers instead of running the query. The search's duration, timeout and term-limit outcome feed
 * back into fragment finding, setting how much text is analyzed and whether span queries are
 * unwrapped. The searchers, or the multi-reader built over them, are released on the failure paths
 * shown and by close on the returned enumeration, so the caller must close results.results.
 */
package com.e1c.lucene.search;

import com.e1c.base.ISharedRef;
import com.e1c.base.collection.CloseableEnumeration;
import com.e1c.base.collection.IEnumerationProps;
import com.e1c.base.collection.IHaveEnumerationProps;
import com.e1c.base.collection.IKnownSize;
import com.e1c.base.collection.IReadList;
import com.e1c.base.time.Duration;
import com.e1c.core.MayClose;
import com.e1c.core.collection.NullEnumerationProps;
import com.e1c.core.exception.ErrorTools;
import com.e1c.core.text.Str;
import com.e1c.fts.api.search.DocNum;
import com.e1c.fts.api.text.NonHighlightedFragment;
import com.e1c.lucene.index.FieldReader;
import com.e1c.lucene.index.ILuceneIndexFactory;
import com.e1c.lucene.query.QueryTools;
import com.e1c.lucene.search.rewriters.IPerQueryTermCounters;
import com.e1c.lucene.search.rewriters.IPerQueryTermsCounter;
import com.e1c.lucene.search.rewriters.PerQueryTermLimits;
import com.e1c.lucene.search.rewriters.ScoringLimitTermsSpanQueryRewrite;
import com.e1c.lucene.text.FragmentConfig;
import com.e1c.lucene.text.ITextFragmentFinder;
import com.e1c.lucene.text.TextFragmentTools;
import com.e1c.meta.Nullable;
import com.e1c.meta.ReturnNull;
import com.e1c.meta.Threadsafe;

import java.io.IOException;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.regex.Pattern;

import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexableField;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Collector;
import org.apache.lucene.search.FieldDoc;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.LRUQueryCache;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.QueryCache;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.Sort;
import org.apache.lucene.search.SortField;
import org.apache.lucene.search.TimeLimitingCollector;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.search.TopDocsCollector;
import org.apache.lucene.search.spans.SpanMultiTermQueryWrapper;
import org.apache.lucene.util.Counter;

//----------------------------------------------------------------------------------------------------------------------

@Threadsafe
public class SearchEngine {

	protected final SearchEngineConfig			cfg;
	protected final SearchToolsFactory			searchFactory;
	protected final ILuceneIndexFactory			indexFactory;
	/**
	 * Built once in the constructor from cfg.shortFrag; besides short fragments it also extracts
	 * generated titles and concatenates short fragments.
	 */
	protected final TextFragmentTools			shortFragmentTools;
	protected final TextFragmentTools			longFragmentTools;
	protected final FieldReader					fieldReader = new FieldReader();
	/**
	 * Stateless strategy objects, created once and shared by all searches; search chooses one per
	 * query.
	 */
	protected final SingleThreadSearcher		singleThreadSearcher;
	protected final MultiThreadSearcher			multiThreadSearcher;
	/**
	 * Counts span patterns, installs span rewrite methods on a query and unwraps span queries for
	 * fragment highlighting.
	 */
	protected QueryTools						queryTools  = new QueryTools();
	
	/**
	 * Zero-length array returned by every finder that produces no fragments; one instance is
	 * shared because an empty array holds nothing that can be changed.
	 */
	protected static final CharSequence[]		EmptyFragments  = new CharSequence[0];
	
	//-----------------------------------------------------------------------------------------------
	public SearchEngine(SearchEngineConfig cfg, SearchToolsFactory searchFactory, ILuceneIndexFactory indexFactory) {
		// All three dependencies must be non-null; the fragment tools are created right away, so
		// searchFactory must be usable during construction.
		this.cfg			= Objects.requireNonNull( cfg );
		this.searchFactory	= Objects.requireNonNull( searchFactory );
		this.indexFactory	= Objects.requireNonNull( indexFactory );
		shortFragmentTools	= searchFactory.createTextFragmentTools(cfg.shortFrag);
		longFragmentTools	= searchFactory.createTextFragmentTools(cfg.longFrag);
		singleThreadSearcher= new SingleThreadSearcher();
		multiThreadSearcher	= new MultiThreadSearcher();
	}
	//-----------------------------------------------------------------------------------------------
	public SearchEngineConfig getConfig() {
		return cfg;
	}
	//-----------------------------------------------------------------------------------------------
	public SearchResults search(SearchEngineQuery query) {
		
		// The strategy decides how hits are collected; the number of searchers decides how
		// documents are addressed.
		ISearcher			searcher= singleThreadSearcher;
		if ( query.multiThreadSearch )
			searcher	= multiThreadSearcher;
		
		if (query.searchers.knownSize() == 1) {
			return searchInSingleIndex(query, searcher);
		} else
			if (query.searchers.knownSize() > 1) {
				return searchInMultiIndex(query, searcher);
			}
			else {
				return emptySearchResults(query);
			}
	}
	//-----------------------------------------------------------------------------------------------
	protected SearchResults searchInSingleIndex(SearchEngineQuery query, ISearcher searcher) {
		
		// A null query or nTake of zero or less gives empty results, which also closes the
		// searchers, so the caller is left holding no open references.
		if (query.query == null
			 ||  query.nTake <= 0)
			 return emptySearchResults(query);
		
		// From here on this reference is owned by the returned enumeration; each failure below
		// closes it before the wrapped exception is rethrown.
		ISharedRef<IndexSearcher>	pSearcher	= query.searchers.single();
		
		SearchResults	results;
		try {
			results	= searcher.search(pSearcher.get(), query);
		} catch (Exception e) {
			throw ErrorTools.smartWrap( MayClose.closeOne(e, pSearcher) );
		}
		
		// инициализация финдеров фрагментов 
		IFragFinder shortFinder, longFinder;
		// Both finders are built once per search, from the finished results, so their tuning
		// reflects this search's duration and limits.
		try {
			shortFinder	= newShortFragFinder(results, query);
			longFinder	= newLongFragFinder (results, query);
		} catch (Exception e) {
			throw ErrorTools.smartWrap( MayClose.closeOne(e, pSearcher) );
		}

		// Lazy enumeration over the hits: each nextElement loads stored fields, the title and the
		// fragments for one hit only, and the enumeration holds pSearcher until close.
		class Results
			extends   NullEnumerationProps<ResultItem>
			implements CloseableEnumeration<ResultItem>, IKnownSize, IHaveEnumerationProps<ResultItem> {

			/** номер следующей хитины, которая будет извлечена из `results.topDocs.scoreDocs` */
			int		index	= 0;
			
			@Override
			public boolean hasMoreElements() {
				// numDocs counts positively scored hits (see countRelevantDocs), so it can be
				// smaller than scoreDocs.length and the trailing hits are never yielded.
				return index < results.numDocs;
			}

			@Override
			public ResultItem nextElement() {
				if ( ! hasMoreElements() )
					throw new NoSuchElementException();
				
				// index advances before the item is built, so if building throws, the next call
				// moves on to the following hit.
				ScoreDoc  scoreDoc	= results.topDocs.scoreDocs[index++];
				IDocRef  docRef		= DocRef.getDocRef(pSearcher, scoreDoc.doc);
				// Reader index and base are 0 because with a single index scoreDoc.doc already is
				// the document number.
				ResultItem	item	= initResultItem(query, 0, 0, scoreDoc, docRef);
				item.shortFragments	= shortFinder.findFragments(item, docRef);
				item.longFragments	= longFinder.findFragments(item, docRef);
				
				return item;
			}

			@Override
			public void close() {
				// Setting index to Integer.MAX_VALUE makes hasMoreElements false from now on, so
				// later nextElement calls throw NoSuchElementException instead of touching the
				// closed searcher.
				index	= Integer.MAX_VALUE;
				pSearcher.close();
			}
			
			@Override
			public int knownSize() {
				return results.numDocs;
			}
			
			@Override
			public long knownSizeLong() {
				return results.numDocs;
			}
			
			@Override
			public IEnumerationProps<ResultItem> getProps() {
				return this;
			}
			
			@Override
			public IKnownSize asKnownSize() {
				return this;
			}
		}
		
		// The enumeration is attached only here; results from emptySearchResults leave this field
		// null.
		results.results	= new Results();
		
		return results;
	}
	//-----------------------------------------------------------------------------------------------
	/** Закрывает все searchers запроса и возвращает результат без найденных документов,
	 * поле `results` остаётся null */
	public SearchResults emptySearchResults(SearchEngineQuery query) {
		// Closes the searchers first, because no enumeration will exist to close them later.
		MayClose.closeAll(query.searchers);
		SearchResults	results	= new SearchResults();
		results.nSkip			= query.nSkip;
		results.nTake			= query.nTake;
		results.query			= query.query;
		// Zero total hits and a NaN max score; numDocs and lastHit keep their default values.
		results.topDocs			= new TopDocs(0, new ScoreDoc[0], Float.NaN);
		return results;
	}
	//-----------------------------------------------------------------------------------------------
	protected SearchResults searchInMultiIndex(SearchEngineQuery query, ISearcher searcher) {

		if (query.query == null
		 ||  query.nTake <= 0)
			return emptySearchResults(query);

		SearchMultiReader  multiReader;
		try {
			// If combining fails, every searcher is closed with the failure attached and the
			// exception is rethrown wrapped.
			multiReader		= new SearchMultiReader(query.searchers);
		}
		catch (Exception ex) {
			MayClose.closeAll(ex, query.searchers.getEnumeration());
			throw ErrorTools.smartWrap(ex);
		}

		SearchResults	results;
		try {
			// The searcher over the combined reader sees one document-id space across all indexes;
			// makeItem maps each id back to its index.
			IndexSearcher  multiSearcher	= indexFactory.createIndexSearcher(multiReader.getIndexReader());
			results							= searcher.search(multiSearcher, query);
		}
		catch (Exception ex) {
			throw ErrorTools.smartWrap( MayClose.closeOne(ex, multiReader) );
		}

		// инициализация финдеров фрагментов 
		IFragFinder shortFinder, longFinder;
		try {
			shortFinder	= newShortFragFinder(results, query);
			longFinder	= newLongFragFinder (results, query);
		} catch (Exception ex) {
			throw ErrorTools.smartWrap( MayClose.closeOne(ex, multiReader) );
		}

		// создадим итератор результатов
		class Results
			extends   NullEnumerationProps<ResultItem>
			implements CloseableEnumeration<ResultItem>, IKnownSize, IHaveEnumerationProps<ResultItem> {

			/** номер следующей хитины, которая будет извлечена из `results.topDocs.scoreDocs` */
			int		index	= 0;
			/**
			 * Snapshot of the hit count taken when the enumeration is created.
			 */
			final int		numDocs      = results.numDocs;
			
			/**
			 * Accumulates the milliseconds spent in makeItem across all items.
			 */
			long	findFragmentsTime = 0;	// дебаг

			@Override
			public boolean hasMoreElements() {
				return index < numDocs;
			}

			@Override
			public ResultItem nextElement() {

				if ( ! hasMoreElements() )
					throw new NoSuchElementException();
				
				// Any failure while building an item closes this enumeration, releasing
				// multiReader, and is rethrown.
				try {
					ResultItem item;
					try {
						item			= makeItem(index);
					} catch (BooleanQuery.TooManyClauses e) {
						BooleanQuery.setMaxClauseCount( BooleanQuery.getMaxClauseCount() * 2 );
						item			= makeItem(index);
					}
					// index advances only after the item is built, so a retried item keeps the
					// same position.
					index++;
					return item;
				} catch (Exception e) {
					MayClose.closeOne(e, this);	// закрываем всё, что открыто внутри
					throw e;
				}
			}
			
			protected final ResultItem makeItem(int i) {
				
				ScoreDoc		scoreDoc = results.topDocs.scoreDocs[i];
				// Maps the combined id to the owning reader's index and its local document number.
				MultiReaderDocNum  docNum = multiReader.getDocNum(scoreDoc.doc);
				IDocRef			docRef = multiReader.getDocRef(docNum);	// referenced doc 
				// The base of that reader in the combined space: for example docHit 1500 and
				// docNum 500 give 1000, and initResultItem recomputes docNum as 1500 - 1000 = 500.
				int				docOffset	= docNum.docHit - docNum.docNum;
				
				long	time	= System.currentTimeMillis();
				
				ResultItem		  item = initResultItem(query, docNum.iReader, docOffset, scoreDoc, docRef);

				item.shortFragments = shortFinder.findFragments(item, docRef);
				item.longFragments	= longFinder.findFragments(item, docRef);
				
				time	= System.currentTimeMillis() - time;
				findFragmentsTime	+= time;
				return item;
			}

			@Override
			public void close() {
				index	= Integer.MAX_VALUE;
				// Releases the combined reader, which owns access to every index searched.
				MayClose.closeOne( multiReader );
			}
			
			@Override
			public int knownSize() {
				return numDocs;
			}
			
			@Override
			public long knownSizeLong() {
				return numDocs;
			}

			@Override public IEnumerationProps<ResultItem> getProps()	{ return this; }
			@Override public IKnownSize							 asKnownSize()	{ return this; }
		}
		
		results.results	= new Results();
		
		return results;
	}

	//-----------------------------------------------------------------------------------------------
	//	Поиск фрагментов для заданных документов
	//-----------------------------------------------------------------------------------------------
	/** Список документов может быть очень длинным,
	 * поэтому эта функция возвращает хиты SearchResults.results, а не конкретные фрагменты:
	 * фрагменты вычисляются только при итерировании результатов */
	public SearchResults findFragments(SearchEngineQuery query, int... docHits) {
		
		// The hits are treated as document ids in the searched id space (combined across indexes
		// when there are several); no query runs, and fragments are computed only while iterating.
		if ( docHits == null || docHits.length == 0 )
			return emptySearchResults(query);
		
		if (query.searchers.knownSize() == 1) {
			return searchInSingleIndex(query, new FoundDocsSimple(docHits));
		} else
			if (query.searchers.knownSize() > 1) {
				return searchInMultiIndex(query, new FoundDocsSimple(docHits));
			}
			else {
				return emptySearchResults(query);
			}
	}
	//-----------------------------------------------------------------------------------------------
	/** Список документов может быть очень длинным,
	 * поэтому эта функция возвращает хиты SearchResults.results, а не конкретные фрагменты:
	 * фрагменты вычисляются только при итерировании результатов */
	public SearchResults findFragments(SearchEngineQuery query, IReadList<DocNum> docNums) {

		// Empty input or no searchers returns at once, and the searchers are closed in both cases.
		if (docNums == null
		 ||  docNums.knownSize() == 0
		 || query.searchers.knownSize() == 0)
			return emptySearchResults(query);
		
		ISearcher	foundDocs;
		try {
			// вычисляем смещения номеров документов для каждого индекса
			foundDocs	= new FoundDocs(query.searchers, docNums);
		} catch (Exception e) {
			// If the offsets cannot be computed, all searchers are closed before rethrowing, since
			// no enumeration will own them.
			MayClose.closeAll(query.searchers);
			throw ErrorTools.smartWrap(e);
		}
		// The zero-searcher case is handled above, so else means two or more.
		if (query.searchers.knownSize() == 1) {
			return searchInSingleIndex(query, foundDocs);
		} else {
			return searchInMultiIndex(query, foundDocs);
		}
	}
	
	@FunctionalInterface
	public static interface ISearcher {
		SearchResults	search(IndexSearcher searcher, SearchEngineQuery query);
	}
	
	/** список документов, для которых мы ищем фрагменты */
	static protected class FoundDocs
		implements ISearcher {

		/** список документов, для которых мы ищем фрагменты */
		IReadList<DocNum>	docNums;
		/** массив смещений номеров документов для каждого индекса */
		int[]						actualOffsets;

		/**
		 * Offsets are running sums of each reader's maxDoc: readers with maxDoc 100 and 250 give
		 * offsets [0, 100], so local doc 5 in reader 1 becomes 105.
		 */
		public FoundDocs(IReadList<ISharedRef<IndexSearcher>> searchers, IReadList<DocNum> docNums) {
			this.docNums		= docNums;
			actualOffsets		= new int[ searchers.knownSize() ];
			int  maxDoc			= 0;
			for (int i = 0; i < actualOffsets.length; i++) {
				IndexReader  reader		= searchers.get(i).get().getIndexReader();
				actualOffsets[ i ]	= maxDoc;
				maxDoc				   += reader.maxDoc();
			}
		}
		
		@Override
		public SearchResults search(IndexSearcher searcher, SearchEngineQuery query) {
			// Every hit gets score 1, so countRelevantDocs counts them all and none is dropped
			// from iteration; shardIndex records the reader index.
			float   maxScore        = 1;
			ScoreDoc[]   scoreDocs  = new ScoreDoc[ docNums.knownSize() ];
			for (int i = 0; i < scoreDocs.length; i++) {
				DocNum    docNum    = docNums.get(i);
				scoreDocs[i]	    = new ScoreDoc(actualOffsets[docNum.iReader] + docNum.docNum, maxScore, docNum.iReader);
			}
			TopDocs  topDocs        = new TopDocs(scoreDocs.length, scoreDocs, maxScore);

			SearchResults  results  = newSearchResults(topDocs, query, 0);
			// startTime 0 makes newSearchResults skip timing; 1 ms is under 100, so with
			// timeExceeded not set here optimizeFragmentConfig quadruples maxDocCharsToAnalyze.
			results.durationMillis  = 1;
			return results;
		}
		
	}
	/** список документов, для которых мы ищем фрагменты */
	static protected class FoundDocsSimple
		implements ISearcher {
		/**
		 * Document ids used as given, in the searched id space.
		 */
		int[]				docHits;
		
		public FoundDocsSimple(int... docHits) {
			this.docHits	= docHits;
		}
		
		@Override
		public SearchResults	search(IndexSearcher searcher, SearchEngineQuery query) {
			ScoreDoc[]   scoreDocs  = new ScoreDoc[ docHits.length ];
			for (int i = 0; i < scoreDocs.length; i++) {
				// Score 1 keeps every hit countable; shardIndex is always 0.
				scoreDocs[i]	    = new ScoreDoc(docHits[i], 1, 0);
			}
			TopDocs  topDocs        = new TopDocs(scoreDocs.length, scoreDocs, 1);
			
			SearchResults  results  = newSearchResults(topDocs, query, 0);
			results.durationMillis  = 1;
			return results;
		}
	}
	//-----------------------------------------------------------------------------------------------
	public String	concatShortFragments (CharSequence[] fragments) {
		// Delegates to the tools built from cfg.shortFrag; concatLongFragments below uses
		// cfg.longFrag.
		return shortFragmentTools.concatFragments(fragments);
	}
	//-----------------------------------------------------------------------------------------------
	public String	concatLongFragments (CharSequence[] fragments) {
		return longFragmentTools.concatFragments(fragments);
	}
	//-----------------------------------------------------------------------------------------------
	protected class SingleThreadSearcher
		implements ISearcher {

		@Override
		public SearchResults search(IndexSearcher searcher, SearchEngineQuery query) {
			// Collects the nSkip/nTake window (optionally after query.after) under a time limit;
			// the span rewrite is installed on the query before searching so term counting applies
			// to this run.
			long  startTime = System.currentTimeMillis();

			// коллектор самих документов в виде хит одного индекса
			TopDocsCollector<ScoreDoc>   topCollector  = searchFactory.createTopDocsCollector(query.nSkip, query.nTake, query.after);
			
			TimeLimitingCollector        timeCollector = initTimeLimitingCollector(topCollector, query.searchTimeout);
			// установим вручную метод преобразования мультитерм-запросов в спан-запрос с лимитами терминов
			SpanMultiTermQueryWrapper.SpanRewriteMethod  rewrite			   = setSpanRewriteMethod(query);
			
			IPerQueryTermsCounter		counter			= null;
			if ( rewrite instanceof IPerQueryTermCounters )
				counter		= ((IPerQueryTermCounters)rewrite).spanNearQueryCounter();
			
			try {
				// A term counter that reached its limit is reported as timeExceeded too, which
				// shrinks later fragment analysis.
				searcher.search(query.query, timeCollector);
				TopDocs         docs    = topCollector.topDocs(query.nSkip, query.nTake);
				SearchResults  results  = newSearchResults(docs, query, startTime);
				results.termsCounter	= counter;
				if (counter != null
				 && counter.limitHasBeenReached())
					results.timeExceeded  = true;
				return results;
			} catch (TimeLimitingCollector.TimeExceededException e) {
				TopDocs         docs    = topCollector.topDocs(query.nSkip, query.nTake);
				SearchResults  results  = newSearchResults(docs, query, startTime);
				results.termsCounter	= counter;
				results.timeExceeded    = true;
				removeAllCacheEntries(searcher, query.query); // почистим кэш результата поиска
				return results;
			} catch (IOException e) {
				throw ErrorTools.smartWrap(e);
			}
		}
		
	}
	//-----------------------------------------------------------------------------------------------
	protected TimeLimitingCollector initTimeLimitingCollector(Collector collector, Duration searchTimeout) {
		// установим таймаут на выполнение
		Duration  timeout   = searchTimeout.isZero() ? cfg.searchTimeout : searchTimeout;
		Counter		      clock		   = TimeLimitingCollector.getGlobalCounter();
		// The timeout is given in milliseconds against Lucene's global timer counter.
		TimeLimitingCollector	timeCollector = new TimeLimitingCollector(collector, clock, timeout.toMillis());
		timeCollector.setGreedy( true );	// жадно получить все результаты до таймаута
		timeCollector.setBaseline( clock.get() );		// отсчёт таймаута от текущего значения счётчика
		return timeCollector;
	}
	//-----------------------------------------------------------------------------------------------
	protected class MultiThreadSearcher
		implements ISearcher {

		@Override
		public SearchResults search(IndexSearcher searcher, SearchEngineQuery query) {
			// Runs without a time limit; only the span term counter can mark the results as
			// timeExceeded.
			long  startTime = System.currentTimeMillis();

			// установим вручную метод преобразования мультитерм-запросов в спан-запрос с лимитами терминов
			SpanMultiTermQueryWrapper.SpanRewriteMethod  rewrite			   = setSpanRewriteMethod(query);
			
			IPerQueryTermsCounter		counter			= null;
			if ( rewrite instanceof IPerQueryTermCounters )
				counter		= ((IPerQueryTermCounters)rewrite).spanNearQueryCounter();
			
			try {
				// Sorting by score makes the returned hits FieldDoc instances whose fields[0]
				// holds the score, which convertScoreDocs and initScores require.
				Sort		     sort        = new Sort(new SortField(null, SortField.Type.SCORE));
				// Asks for nSkip + nTake top hits and drops the first nSkip afterwards; for
				// example nSkip 20 and nTake 10 fetch 30 and keep 10.
				int				nTop		= query.nSkip + query.nTake;
				TopDocs			topDocs		= searcher.search(query.query, nTop, sort);
				FieldDoc[]		scoreDocs	= convertScoreDocs(topDocs.scoreDocs, query.nSkip);
				// Copies the sort value into score, the value countRelevantDocs reads.
				initScores(scoreDocs);
				topDocs.scoreDocs		= scoreDocs;		// take only nTake items with nSkip shift positions (skip first scoreDocs with nSkip amount)
				SearchResults  results	= newSearchResults(topDocs, query, startTime);
				results.termsCounter	= counter;
				if (counter != null
				 && counter.limitHasBeenReached())
					results.timeExceeded  = true;
				return results;
			} catch (IOException e) {
				throw ErrorTools.smartWrap(e);
			}
		}
		
	}
	//-----------------------------------------------------------------------------------------------
	public static FieldDoc[]  convertScoreDocs(ScoreDoc[]  scoreDocs, int nSkip) {
		// nSkip is clamped to the array length: 25 hits with nSkip 20 give 5, and nSkip 30 gives
		// an empty array; every element must be a FieldDoc, or arraycopy throws
		// ArrayStoreException.
		if (nSkip > scoreDocs.length)
			nSkip	= scoreDocs.length;
		FieldDoc[]		newDocs	= new FieldDoc[ scoreDocs.length - nSkip ];
		System.arraycopy(scoreDocs, nSkip, newDocs, 0, newDocs.length);
		return newDocs;
	}
	//-----------------------------------------------------------------------------------------------
	public static void  initScores(FieldDoc[]  scoreDocs) {
		for (int i = 0; i < scoreDocs.length; i++) {
			FieldDoc		d	= scoreDocs[i];
			// fields[0] must hold a Float; a null or another type fails on the cast or unboxing.
			d.score		= (float) d.fields[0];
		}
	}
	//-----------------------------------------------------------------------------------------------
	@ReturnNull
	protected SpanMultiTermQueryWrapper.SpanRewriteMethod setSpanRewriteMethod(SearchEngineQuery query) {
		// Returns null when limits are not configured or the query opts out; then no counter
		// exists and isSearchingWasNotGreedy reports false.
		if (cfg.spanNearQueryLimits == null)
			return null;
		if (! query.useSpanNearQueryLimits)
			return null;

		// One counter slot per pattern length up to greedyPatternMaxLength, filled by counting
		// span patterns on the content field.
		int[]				patternCounts		= new int[ cfg.spanNearQueryLimits.greedyPatternMaxLength ];
		queryTools.countPatternsInSpanQueries(cfg.contentField, query.query, patternCounts);
		PerQueryTermLimits				limits	= new PerQueryTermLimits(cfg.spanNearQueryLimits.maxTotalTermsCount, patternCounts);
		ScoringLimitTermsSpanQueryRewrite  method = new ScoringLimitTermsSpanQueryRewrite(cfg.spanNearQueryLimits, limits);
		// Installs the rewrite on the query object itself, so it is in place for the search that
		// follows.
		queryTools.setSpanRewriteMethod(query.query, method);
		return method;
	}
	//-----------------------------------------------------------------------------------------------
	protected void  removeAllCacheEntries(IndexSearcher searcher, Query query) {
		
		QueryCache  abstractCache		= searcher.getQueryCache();
		// Only LRUQueryCache offers clearQuery; with any other cache, or none, nothing happens.
		if ( abstractCache instanceof LRUQueryCache ) {
			LRUQueryCache				cache		= (LRUQueryCache) abstractCache;
			cache.clearQuery(query);	// удаляем из кэша записи этого запроса
		}
	}
	//-----------------------------------------------------------------------------------------------
	public static int countRelevantDocs(ScoreDoc[] scoreDocs) {
		
		int  count   = 0;
		// If the last hit scores above zero, all hits are counted; otherwise only positive scores
		// are counted, so [3, 2, 0] gives 2.
		if (scoreDocs.length > 0) {
			if (scoreDocs[ scoreDocs.length-1 ].score > 0)
				count			= scoreDocs.length;
			else
				for (ScoreDoc d : scoreDocs) {
					if (d.score > 0)
						count++;
				}
		}
		
		return count;
	}
	//-----------------------------------------------------------------------------------------------
	/** Превращаем топдоки в готовые SearchResults:
	 *   - numDocs - число документов с положительным скором
	 *   - lastHit - последний из них
	 *   - durationMillis отсчитывается от startTime, если он задан */
	public static SearchResults newSearchResults(TopDocs topDocs, SearchEngineQuery query, long startTime) {

		int  count		=  countRelevantDocs(topDocs.scoreDocs);

		SearchResults  results  = new SearchResults();
		results.nSkip			= query.nSkip;
		results.nTake			= query.nTake;
		results.query			= query.query;
		results.topDocs			= topDocs;
		results.numDocs			= count;
		// lastHit is the hit at position count-1; for scores [3, 2, 0] that is the hit scored 2.
		results.lastHit			= count > 0 ? topDocs.scoreDocs[ count-1 ] : null;
		// Callers that build hits without running a query pass 0 and leave durationMillis unset
		// here.
		if (startTime > 0)
			results.durationMillis  = System.currentTimeMillis() - startTime;

		return results;
	}

	//===============================================================================================
	//	Создание ShortFragFinder или LongFragFinder
	
	@FunctionalInterface protected static interface IFragFinder {
		/**
		 * @return фрагменты документа, никогда не ноль */
		CharSequence[] findFragments(ResultItem item, IDocRef docRef);
	};
	
	/**
	 * @return никогда не ноль */
	protected IFragFinder	newShortFragFinder(@Nullable SearchResults results, SearchEngineQuery searchQuery) {
		// When short fragments are not requested, a constant finder is returned and no highlighter
		// is built.
		if (searchQuery.shortFragments)
			return newFragFinder(results, searchQuery, cfg.shortFrag, shortFragmentTools);
		else
			return (i,d) -> EmptyFragments;
	}
	
	/**
	 * @return никогда не ноль */
	protected IFragFinder	newLongFragFinder(@Nullable SearchResults results, SearchEngineQuery searchQuery) {
		if (searchQuery.longFragments)
			return newFragFinder(results, searchQuery, cfg.longFrag, longFragmentTools);
		else
			return (i,d) -> EmptyFragments;
	}
	
	/** Создаём финдер фрагментов для заданной конфигурации фрагментов.
	 * Если хайлайтер ничего не нашёл, фрагмент извлекается из содержимого документа.
	 * 
	 * @return никогда не ноль */
	protected IFragFinder	newFragFinder(@Nullable SearchResults results, SearchEngineQuery searchQuery, FragmentConfig fragCfg, TextFragmentTools fragTools) {
		// A missing fragment configuration yields a finder that always returns the shared empty
		// array.
		if ( fragCfg == null )
			return (i,d) -> EmptyFragments;

		// The query and the config are adjusted from this search's outcome, and one finder is
		// shared by every item of the enumeration.
		Query		simpleQuery	= simplifyQueryToFragmentFinder(results, searchQuery);
		fragCfg				= optimizeFragmentConfig(fragCfg, results, searchQuery);
		ITextFragmentFinder  finder	= searchFactory.createBestTextFragment(simpleQuery, searchQuery.highlightAnalyzer, fragCfg);
		
		return (item, docRef) -> {

			// When highlighting finds nothing, a fragment is taken from the content field instead,
			// skipping title.length() leading characters if the title was generated from that same
			// content.
			Object[]	os	= finder.findFragments(docRef, simpleQuery);
			if ( os.length == 0 ) {
				// берём фрагмент из содержимого, пропуская сгенерированный заголовок
				int		skipTitle		= item.generatedTitle ? item.title.length() : 0;
				CharSequence	frag	= fragTools.extractFragment(docRef, cfg.contentField, skipTitle);
				
				os	= new CharSequence[] {frag};
			}
			// With getFragmentAsPreparedString set, each fragment is turned into a string by the
			// matching fragment tools.
			if (cfg.getFragmentAsPreparedString) // фрагменты в виде подготовленных строк
				os			= Str.toStrings(os, fragment -> fragTools.fragmentToString((CharSequence) fragment));

			return  (CharSequence[]) os;
		};
	}
	
	/**
	 * @return	Значение `FragmentConfig.maxDocCharsToAnalyze` подстраивается по скорости поиска.
	 * При изменении возвращается клон, исходный FragmentConfig не меняется */
	protected FragmentConfig  optimizeFragmentConfig(FragmentConfig fragCfg, @Nullable SearchResults results, SearchEngineQuery query) {
		// Without results there is no timing to adapt to, so the config is returned unchanged.
		if (results == null)
			return fragCfg;

		// For 100000: a timeout gives max(51200, 25000) = 51200; 500 ms gives 200000; 50 ms gives
		// 400000; 900 ms leaves it unchanged.
		int			maxDocCharsToAnalyze	= fragCfg.maxDocCharsToAnalyze;
		
		if (results.timeExceeded)
			// не меньше 50Kb
			maxDocCharsToAnalyze = Math.max(51200, maxDocCharsToAnalyze / 4);
		else
			// быстрый поиск - анализируем больше текста
			if (results.durationMillis < 800) {
				maxDocCharsToAnalyze *= 2;
				if (results.durationMillis < 100)
					maxDocCharsToAnalyze *= 2;
			}
		
		// The config is cloned only when the value changes, so a shared FragmentConfig is never
		// modified.
		if (maxDocCharsToAnalyze != fragCfg.maxDocCharsToAnalyze) {
			fragCfg						= fragCfg.clone();
			fragCfg.maxDocCharsToAnalyze= maxDocCharsToAnalyze;
		}
		
		return fragCfg;
	}

	/**
	 * @return  упрощённый запрос без спан-запросов, если нужны простые фрагменты и поиск не был
	 * одновременно быстрым и нежадным; иначе исходный запрос */
	protected Query simplifyQueryToFragmentFinder(@Nullable SearchResults results, SearchEngineQuery query) {
		// Span queries are unwrapped only when simple fragments are requested and the search was
		// not both fast and within its term limits; with null results the request stands.
		boolean		simpleFragments	= query.simpleFragments;
		if (simpleFragments
		 && results != null) {
			boolean	fast	= isSearchingWasFast(results);
			boolean	soft	= isSearchingWasNotGreedy(results);
			if (fast
			 && soft)
				simpleFragments	= false;
		}

		return simpleFragments ? queryTools.unwrapAllSpanQueries ( query.query ) : query.query;
	}

	protected boolean isSearchingWasFast(SearchResults results) {
		// Uses the same 800 ms threshold as optimizeFragmentConfig.
		return ! results.timeExceeded
			&&   results.durationMillis < 800;
	}
	protected boolean isSearchingWasNotGreedy(SearchResults results) {
		// Without a term counter (no span limits) this is false, so a requested simplification
		// always happens.
		if (results.termsCounter == null)
			return false;
		
		// Not greedy means the total term limit was not reached and no long terms were skipped.
		return   ! results.termsCounter.limitHasBeenReached()
			&&  results.termsCounter.skippedLongTerms() == 0;
	}
	protected ResultItem	generateTitle(ResultItem item, IDocRef docRef) {
		// The title is extracted from the content field; generatedTitle is set even when the
		// result is empty, and then the content fallback skips zero characters.
		NonHighlightedFragment  titleSegment  = shortFragmentTools.extractTitle(docRef, cfg.contentField);
		if ( titleSegment != null )
			item.title	= clearTitle( titleSegment.toString() );
		else
			item.title	= "";
		item.generatedTitle	= true;
		return item;
	}
	//-----------------------------------------------------------------------------------------------
	protected String		clearTitle(String rawTitle) {
		// Newline runs go first because \s also matches newlines: "A \n\n B  C" becomes "A; B C".
		rawTitle	= multiNewLinesRegex  .matcher(rawTitle).replaceAll("; ");
		rawTitle	= multiSpacesRegex    .matcher(rawTitle).replaceAll(" ");
		return rawTitle;
	}
	//-----------------------------------------------------------------------------------------------
	protected ResultItem initResultItem(SearchEngineQuery q, int readerIndex, int readerBase, ScoreDoc scoreDoc, IDocRef docRef) {
		ResultItem		item	= new ResultItem();
		item.readerIndex	= readerIndex;
		item.readerBase		= readerBase;
		// Subtracting the reader base turns a combined id into the reader-local number; it is 0
		// for a single index.
		item.docNum			= scoreDoc.doc - readerBase;	// Здесь def: scoreDoc.doc = reader.readerBase + docNum;
		item.docScore		= scoreDoc.score;
		
		// Loads only the stored fields named in q.fieldsToLoad.
		item.doc			= fieldReader.getFields(docRef, q.fieldsToLoad);
		item.generatedTitle	= false;
		item.shortFragments	= EmptyFragments;
		item.longFragments	= EmptyFragments;
		item.title       	= "";

		// Title order: the stored title field first; if it is empty and a title field is
		// configured, a title is generated from content only when titleFromContent is set.
		if ( q.getTitles) {
			item.title			= getTitle(item.doc);
			if (Str.isNotEmpty(item.title))
				return item;
			
			if (Str.isEmpty(cfg.titleField))
				return item;
			
			// заголовок генерируется из содержимого документа
			if ( q.titleFromContent )
				return generateTitle(item, docRef);
		}
		return item;
	}
	//-----------------------------------------------------------------------------------------------
	public String  getTitle(PreloadFields fields) {
		
		// Returns "" when no title field is configured, when the document lacks it, or when it
		// holds no string value.
		if (Str.isEmpty(cfg.titleField))
			return "";
		
		IndexableField	field		= fields.get(cfg.titleField);
		if (field != null){
			String			title	= field.stringValue();
			return Str.nullToEmpty(title);
		}
		return "";
	}
	//-----------------------------------------------------------------------------------------------
	public static boolean  hasFragments(CharSequence[] frags) {
		// Only the first fragment is checked: false for null, an empty array or an empty first
		// fragment.
		if(null==frags||0==frags.length)
			return false;
		return 0!=frags[0].length();
	}
	//===============================================================================================
	//	Статические переменные
	
	protected static Pattern  multiSpacesRegex    = Pattern.compile("\\s+");
	/**
	 * Matches a run of line breaks together with any surrounding whitespace, so a whole blank-line
	 * block becomes a single separator.
	 */
	protected static Pattern  multiNewLinesRegex  = Pattern.compile("\\s*([\\r\\n]+\\s*)+");

}
//----------------------------------------------------------------------------------------------------------------------
