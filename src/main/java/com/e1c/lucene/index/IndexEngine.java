/*
 * Wraps one Lucene index directory so that callers share a single IndexWriter and one
 * SearcherManager, both opened on demand. Every write method takes the read side of rwLock and
 * borrows the writer ref. It applies the change, stamps lastUpdatedTime and stores the times as
 * live commit data. It then commits and refreshes the searcher manager so new searchers see the
 * commit. Only close and trySetReadMode take the write side, so they can shut the writer and
 * manager down while no operation is running. Searchers handed out are registered in
 * openedSearchers so that close can release them.
 */
package com.e1c.lucene.index;

import com.e1c.base.ISharedRef;
import com.e1c.base.KeyValue;
import com.e1c.base.concurrent.Async;
import com.e1c.base.concurrent.IReadWriteTryLock;
import com.e1c.base.funcs.Act;
import com.e1c.base.funcs.BooleanSupplier;
import com.e1c.base.funcs.Func1;
import com.e1c.core.Funcs;
import com.e1c.core.Lazy;
import com.e1c.core.LazySharedRef;
import com.e1c.core.MayClose;
import com.e1c.core.collection.LineList;
import com.e1c.core.concurrent.ProgressiveWait;
import com.e1c.core.concurrent.ReadWriteLocker;
import com.e1c.core.concurrent.ThreadSleep;
import com.e1c.core.concurrent.ThreadTools;
import com.e1c.core.exception.ErrorTools;
import com.e1c.meta.Experimental;
import com.e1c.meta.Nullable;
import com.e1c.meta.Stateless;
import com.e1c.meta.Threadsafe;
import com.e1c.meta.UnixMillis;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Logger;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.ConcurrentMergeScheduler;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexReaderContext;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterAccess;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.IndexableField;
import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.index.MergeScheduler;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.LRUQueryCache;
import org.apache.lucene.search.MatchAllDocsQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.QueryCache;
import org.apache.lucene.search.SearcherManager;
import org.apache.lucene.store.AlreadyClosedException;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;

/** Предоставляет возможность использовать только один IndexWriter и IndexSearcher. */
@Threadsafe
public class IndexEngine implements Closeable {

  protected final IndexEngineConfig cfg;
  protected final ILuceneIndexFactory factory;
  /**
   * Counts references to the writer. In exclusive mode it wraps lazyWriter with an empty release
   * action, so the writer is closed only through lazyWriter.close in trySetReadMode,
   * createIndexFiles or close.
   */
  protected final LazySharedRef<IndexWriter> sharedWriter;
  /**
   * Set only when cfg.exclusiveOwner is true; null selects the shared-writer branches throughout
   * the class.
   */
  protected final Lazy<IndexWriter> lazyWriter;
  protected final Lazy<SearcherManager> searcherMngr;
  protected final Directory directory;
  @Nullable protected final Logger logger;

  /**
   * Volatile so ensureOpen sees a close made on another thread without taking rwLock.
   */
  protected volatile boolean closed = false;
  protected final String indexFolderPath;
  /**
   * Identity-based set of searchers given out by getIndexSearcher. All access is synchronized on
   * the set itself, and SharedIndexSearcher.close also locks it.
   */
  protected final Set<SharedIndexSearcher> openedSearchers = Collections.newSetFromMap(new IdentityHashMap<>());

  /** Время последнего обновления (в момент коммита). */
  @UnixMillis protected volatile long lastUpdatedTime = 0;
  /** Время последнего добавления документов (в момент коммита). */
  @UnixMillis protected volatile long lastAddedDocumentsTime;

  /**
   * Replaced with DefaultHandleWarningEvents in the constructor when null is passed.
   */
  protected WarningEvents events = null;
  /**
   * Ordinary operations take the read side and may run together. close and trySetReadMode take the
   * write side to exclude them all.
   */
  protected IReadWriteTryLock rwLock = new ReadWriteLocker();
  /**
   * Guards tryWarmUp so that at most one warm-up runs at a time.
   */
  protected final AtomicBoolean isWarmUpNow = new AtomicBoolean(false);
  /**
   * Decides the target segment count for forceMerge.
   */
  protected IMergeFactorCalculator mergeFactor;

  public IndexEngine (String indexFolderPath, IndexEngineConfig cfg, ILuceneIndexFactory factory) {
    this(indexFolderPath, cfg, factory, null, null);
  }
  /**
   * Nothing is opened here except the directory and, through createIndexFiles, a first empty
   * commit when the folder holds no index yet.
   */
  public IndexEngine (String indexFolderPath, IndexEngineConfig cfg, ILuceneIndexFactory factory, @Nullable WarningEvents events, @Nullable Logger logger) {
    if (events == null) events = new DefaultHandleWarningEvents();
    this.logger = logger;
    this.cfg = cfg.clone();
    this.events = events;
    this.indexFolderPath = Objects.requireNonNull(indexFolderPath);
    this.factory = Objects.requireNonNull(factory);
    directory = factory.createDirectory(indexFolderPath);
    mergeFactor = factory.createMergeFactorCalculator();
    // With exclusiveOwner, one lazily created writer is shared. The searcher manager reads the
    // directory when read mode is allowed, because the writer may then be closed. Otherwise it is
    // built over the writer itself.
    if (this.cfg.exclusiveOwner) {
      this.lazyWriter = new Lazy<>(this::createIndexWriter);
      this.sharedWriter = new LazySharedRef<>(lazyWriter::get, writer -> {});
      if (cfg.allowReadMode) {
        this.searcherMngr = new Lazy<>(this::createSearcherManager);
      } else {
        this.searcherMngr = new Lazy<>(() -> factory.createSearcherManager(lazyWriter.get()));
      }
    } else {
      this.lazyWriter = null;
      // Without exclusiveOwner the shared ref creates a writer through createIndexWriter when it
      // is first requested.
      this.sharedWriter = new LazySharedRef<>(this::createIndexWriter);
      this.searcherMngr = new Lazy<>(this::createSearcherManager);
    }
    // Runs last because it needs the directory and the writer factories assigned above.
    createIndexFiles();
  }

  /**
   * Ensures the directory holds a commit, so a SearcherManager over the directory can open before
   * any document is added.
   */
  protected void createIndexFiles () {
    try {
      if (DirectoryReader.indexExists(directory)) {
        return;
      }
      if (lazyWriter == null) {
        // The ref is released at the end of the try block, so the shared writer is only held for
        // this commit.
        try (ISharedRef<IndexWriter> writer = sharedWriter.get()){
          writer.get().commit();
        }
      } else {
        // Under the lazy holder's lock. A writer created here only for the commit is closed again
        // at once, so the engine starts in read mode. An existing writer is left open.
        synchronized (lazyWriter.sync()) {
          if (lazyWriter.isCreated()) {
            lazyWriter.get().commit();
          } else {
            lazyWriter.get().commit();
            lazyWriter.close();
          }
        }
      }
    } catch (IOException e) {
      throw ErrorTools.smartWrap(e);
    }
  }

  /**
   * Runs inside the Lazy or LazySharedRef supplier, under the read lock. It reports pending
   * deletions before opening, then restores the times saved by commit from the writer's last
   * commit data.
   */
  protected IndexWriter createIndexWriter () {
    ensureOpen();
    rwLock.readLock().lock();
    try {
      IndexWriterConfig indexConfig = factory.createIndexWriterConfig(logger);
      if (checkPendingDeletions()) {
        events.onHasPendingDeletions(this, Where.BeforeOpen);
      }
      IndexWriter indexWriter = factory.createIndexWriter(directory, indexConfig);
      initFromLiveCommitData(indexWriter.getLiveCommitData());
      return indexWriter;
    } finally {
      rwLock.readLock().unlock();
    }
  }

  /**
   * Opens a manager over the directory, which reads only committed data.
   */
  protected SearcherManager createSearcherManager () {
    ensureOpen();
    rwLock.readLock().lock();
    try {
      return factory.createSearcherManager(directory);
    } finally {
      rwLock.readLock().unlock();
    }
  }

  public String getIndexFolderPath () {
    return indexFolderPath;
  }

  /** Время UTC в миллисекундах от времени последнего обновления (в момент коммита). */
  @UnixMillis
  public long lastUpdatedTimePoint () {
    return lastUpdatedTime;
  }
  /** Время UTC в миллисекундах от времени последнего добавления документов (в момент коммита). */
  @UnixMillis
  public long lastAddedDocumentsTimePoint () {
    return lastAddedDocumentsTime;
  }
  /** Возможен при окончании обновлении индекса. */
  public boolean trySetReadMode () {
    if (!cfg.allowReadMode) return false;
    // tryLock rather than lock, so a caller never blocks behind running writes.
    if (!rwLock.writeLock().tryLock()) return false;
    try {
      if (lazyWriter == null) {
        // In shared mode nothing is closed; it only reports whether no writer ref is held.
        return openedWritersCount() == 0;
      }
      synchronized (lazyWriter.sync()) {
        if (false == lazyWriter.isCreated()) {
          // Возможно, этот экземпляр никогда не открывался в write mode.
          return true;
        }
        // Any open searcher or writer ref means the index is still in use, so the writer is kept.
        if (openedRefsCount() != 0) return false;
        // The manager is closed first because, without allowReadMode, it is built over the writer.
        searcherMngr.close();
        if (checkPendingDeletions()) {
          // A false answer from the handler, or deletions still pending after it ran, aborts
          // before the writer is closed.
          if (false == events.onHasPendingDeletions(this, Where.BeforeClose)) {
            return false;
          }
          if (checkPendingDeletions()) {
            return false;
          }
        }
        lazyWriter.close();
        // The AfterClose result is ignored; the writer is already closed.
        if (checkPendingDeletions()) {
          events.onHasPendingDeletions(this, Where.AfterClose);
        }
        return false == lazyWriter.isCreated();
      }
    } finally {
      rwLock.writeLock().unlock();
    }
  }
  public boolean isReadMode () {
    // Exclusive mode: read mode means the lazy writer does not exist. Shared mode: no writer ref
    // is held.
    if (lazyWriter != null) {
      return !lazyWriter.isCreated();
    }
    return sharedWriter.refsCount() == 0;
  }
//////////////////////////////////////////////////////////////
//  Writer
//////////////////////////////////////////////////////////////
  public void addDocument (Iterable<? extends IndexableField> doc) {
    rwLock.readLock().lock();
    try {
      try (ISharedRef<IndexWriter> writer = getIndexWriter()) {
        IndexWriter wr = writer.get();
        wr.addDocument(doc);
        // Both times get the same value, and commit then writes it into the commit data.
        lastUpdatedTime = System.currentTimeMillis();
        lastAddedDocumentsTime = lastUpdatedTime;
        // A cancellation thrown here skips the commit and refresh, and the added document remains
        // uncommitted in the writer.
        ThreadTools.checkCancelRequested();
        commit(wr);
        // Refresh after commit so that newly acquired searchers include the new document.
        maybeRefreshBlocking();
      }
    } catch (IOException e) {
      throw ErrorTools.smartWrap(e);
    } finally {
      rwLock.readLock().unlock();
    }
  }
  public void addDocuments (Iterable<? extends Iterable<? extends IndexableField>> docs) {
    rwLock.readLock().lock();
    try {
      try (ISharedRef<IndexWriter> writer = getIndexWriter()) {
        IndexWriter wr = writer.get();
        wr.addDocuments(docs);
        lastUpdatedTime = System.currentTimeMillis();
        lastAddedDocumentsTime = lastUpdatedTime;
        ThreadTools.checkCancelRequested();
        commit(wr);
        maybeRefreshBlocking();
      }
    } catch (IOException e) {
      throw ErrorTools.smartWrap(e);
    } finally {
      rwLock.readLock().unlock();
    }
  }
  /** (warm-up) Сделать прогрев открытых сегментов индекса. Средство экспериментальное. */
  @Experimental
  public boolean tryWarmUp (int percent) {
    if (percent <= 0 || percent > 100) return false;
    // Quick check before tryLock. The compareAndSet below is what actually admits one caller.
    if (isWarmUpNow.get()) return false;
    if (!rwLock.readLock().tryLock()) return false;
    if (!isWarmUpNow.compareAndSet(false, true)) {
      // The finally block below is not entered yet, so the lock taken by tryLock is released here.
      rwLock.readLock().unlock();
      return false;
    }
    try {
      return acquireSearcher(searcher -> {
        IndexReader reader = searcher.getIndexReader();
        List<LeafReaderContext> leaves = new ArrayList<>(64);
        collectReaders(leaves, reader.leaves());
        if (leaves.size() == 0) return false;
        // May be null when no writer ref is open or the warmer is of another type;
        // PercentIndexWarmer is created with it either way.
        OnIndexWarmed event = tryGetOnIndexWarmed();
        PercentIndexWarmer percentWarmer = new PercentIndexWarmer("content", event);
        for (LeafReaderContext ctx : leaves) {
          percentWarmer.warmUp(ctx.reader(), percent);
        }
        return true;
      });
    } finally {
      isWarmUpNow.set(false);
      rwLock.readLock().unlock();
    }
  }
  public void forceMerge (Async async) {
    forceMergeInternal(async);
  }
  /** ! NOT API ! */
  protected void forceMergeInternal (Async async) {
    forceMergeInternal(async, mergeFactor);
  }
  /**
   * True when a ConcurrentMergeScheduler already runs its maximum number of merge threads; callers
   * then skip the merge request without error.
   */
  protected boolean maxMergeThreadCountReached (IndexWriter writer) {
    MergeScheduler scheduler = writer.getConfig().getMergeScheduler();
    if (scheduler instanceof ConcurrentMergeScheduler) {
      ConcurrentMergeScheduler mergeScheduler = (ConcurrentMergeScheduler) scheduler;
      if (mergeScheduler.mergeThreadCount() >= mergeScheduler.getMaxThreadCount()) {
        return true;
      }
    }
    return false;
  }
  /** ! NOT API ! */
  protected void forceMergeInternal (Async async, IMergeFactorCalculator mergeFactor) {
    rwLock.readLock().lock();
    try {
      try (ISharedRef<IndexWriter> sharedWriter = getIndexWriter()) {
        IndexWriter writer = sharedWriter.get();
        if (maxMergeThreadCountReached(writer)) return;
        // Only Async.Off waits for the merge; only then are the result committed and searchers
        // refreshed here.
        boolean doWait = (async == Async.Off);
        // The segment count comes from the calculator, which is given the writer.
        writer.forceMerge(mergeFactor.calcMaxNumSegments(writer), doWait);
        if (doWait) {
          commit(writer);
          maybeRefreshBlocking();
        }
      }
    } catch (IOException e) {
      throw ErrorTools.smartWrap(e);
    } catch (Exception e) {
      throw ErrorTools.smartWrap(e);
    } finally {
      rwLock.readLock().unlock();
    }
  }
  public void forceMergeDeletes (Async async) {
    rwLock.readLock().lock();
    try {
      try (ISharedRef<IndexWriter> sharedWriter = getIndexWriter()) {
        IndexWriter writer = sharedWriter.get();
        if (maxMergeThreadCountReached(writer)) return;
        boolean doWait = (async == Async.Off);
        // Same flow as forceMergeInternal, but merges away deleted documents instead of aiming at
        // a segment count.
        writer.forceMergeDeletes(doWait);
        if (doWait) {
          commit(writer);
          maybeRefreshBlocking();
        }
      }
    } catch (IOException e) {
      throw ErrorTools.smartWrap(e);
    } catch (Exception e) {
      throw ErrorTools.smartWrap(e);
    } finally {
      rwLock.readLock().unlock();
    }
  }
  /** Возвращает количество документов без учёта удалённых. */
  public long numDocs () {
    rwLock.readLock().lock();
    try {
      ensureOpen();
      if (sharedWriter.refsCount() > 0) {
        try (ISharedRef<IndexWriter> writer = sharedWriter.get()){
          return writer.get().numDocs();
        }
      }
      return acquireSearcher(searcher -> (long) searcher.getIndexReader().numDocs());
    } finally {
      rwLock.readLock().unlock();
    }
  }
  /** Возвращает общее количество документов, включая удалённые. */
  public int maxDoc () {
    rwLock.readLock().lock();
    try {
      // Unlike numDocs, this always goes through getIndexWriter, which creates a writer when none
      // exists.
      try (ISharedRef<IndexWriter> writer = getIndexWriter()){
        return writer.get().maxDoc();
      }
    } finally {
      rwLock.readLock().unlock();
    }
  }
  /**
   * Deletes every match of the query, then adds the document; both are committed together. Only
   * lastUpdatedTime is changed, so lastAddedDocumentsTime keeps its value.
   */
  public void updateDocument (Query searchQuery, Iterable<? extends IndexableField> doc) {
    rwLock.readLock().lock();
    try {
      try (ISharedRef<IndexWriter> writer = getIndexWriter()) {
        IndexWriter wr = writer.get();
        wr.deleteDocuments(searchQuery);
        wr.addDocument(doc);
        lastUpdatedTime = System.currentTimeMillis();
        ThreadTools.checkCancelRequested();
        commit(wr);
        maybeRefreshBlocking();
      }
    } catch (IOException e) {
      throw ErrorTools.smartWrap(e);
    } finally {
      rwLock.readLock().unlock();
    }
  }
  public void updateDocuments (Query searchQuery, Iterable<? extends Iterable<? extends IndexableField>> docs) {
    rwLock.readLock().lock();
    try {
      try (ISharedRef<IndexWriter> writer = getIndexWriter()){
        IndexWriter wr = writer.get();
        wr.deleteDocuments(searchQuery);
        wr.addDocuments(docs);
        lastUpdatedTime = System.currentTimeMillis();
        ThreadTools.checkCancelRequested();
        commit(wr);
        maybeRefreshBlocking();
      }
    } catch (IOException e) {
      throw ErrorTools.smartWrap(e);
    } finally {
      rwLock.readLock().unlock();
    }
  }
  public void updateDocuments (Query[] searchQueries, Iterable<? extends Iterable<? extends IndexableField>> docs) {
    rwLock.readLock().lock();
    try {
      try (ISharedRef<IndexWriter> writer = getIndexWriter()){
        IndexWriter wr = writer.get();
        // A document matching any of the queries is deleted before the new documents are added.
        wr.deleteDocuments(searchQueries);
        wr.addDocuments(docs);
        lastUpdatedTime = System.currentTimeMillis();
        ThreadTools.checkCancelRequested();
        commit(wr);
        maybeRefreshBlocking();
      }
    } catch (IOException e) {
      throw ErrorTools.smartWrap(e);
    } finally {
      rwLock.readLock().unlock();
    }
  }
  public void updateDocument (Term term, Iterable<? extends IndexableField> doc) {
    rwLock.readLock().lock();
    try {
      try (ISharedRef<IndexWriter> writer = getIndexWriter()){
        IndexWriter wr = writer.get();
        // Lucene's own update: documents holding the term are deleted and the document is added.
        wr.updateDocument(term, doc);
        lastUpdatedTime = System.currentTimeMillis();
        ThreadTools.checkCancelRequested();
        commit(wr);
        maybeRefreshBlocking();
      }
    } catch (IOException e) {
      throw ErrorTools.smartWrap(e);
    } finally {
      rwLock.readLock().unlock();
    }
  }
  /**
   * Matches every document; the return value of deleteDocuments is dropped.
   */
  public void deleteAllDocuments() {
    deleteDocuments(new MatchAllDocsQuery());
  }
  /** Возвращает количество удаленных. */
  public int deleteDocuments (Query ... searchQueries) {
    rwLock.readLock().lock();
    try {
      try (ISharedRef<IndexWriter> writer = getIndexWriter()){
        IndexWriter wr = writer.get();
        // Counts are taken before the delete and after the commit, and their difference is
        // returned. Example: 10 documents with 3 matching gives 10 - 7 = 3.
        int oldCount = wr.numDocs();
        wr.deleteDocuments(searchQueries);
        lastUpdatedTime = System.currentTimeMillis();
        ThreadTools.checkCancelRequested();
        commit(wr);
        int newCount = wr.numDocs();
        maybeRefreshBlocking();
        return oldCount - newCount;
      }
    } catch (IOException e) {
      throw ErrorTools.smartWrap(e);
    } finally {
      rwLock.readLock().unlock();
    }
  }
//////////////////////////////////////////////////////////////
//  Searcher
//////////////////////////////////////////////////////////////
  public Document getDocument (int docID) {
    // The document is read through a searcher that is released before returning.
    return acquireSearcher(searcher -> searcher.getIndexReader().document(docID));
  }
  /**
   * The returned ref holds a searcher until closed and is registered so that close can release it;
   * callers must close it.
   */
  public ISharedRef<IndexSearcher> getIndexSearcher () {
    ensureOpen();
    return new SharedIndexSearcher(this);
  }
  public int getSegmentCount () {
    rwLock.readLock().lock();
    try {
      try (ISharedRef<IndexWriter> writer = getIndexWriter()){
        // Opens a writer when none exists, like maxDoc.
        return IndexWriterAccess.getSegmentCount(writer.get());
      }
    } finally {
      rwLock.readLock().unlock();
    }
  }
//////////////////////////////////////////////////////////////
//  !!! INTERNAL !!!
//////////////////////////////////////////////////////////////

  protected OnIndexWarmed tryGetOnIndexWarmed () {
    ensureOpen();
    if (sharedWriter.refsCount() == 0) return null;
    IndexWriter.IndexReaderWarmer warmer = null;
    try (ISharedRef<IndexWriter> writer = sharedWriter.get()) {
      warmer = writer.get().getConfig().getMergedSegmentWarmer();
    }
    return (warmer instanceof OnIndexWarmed)
      ? (OnIndexWarmed) warmer
      : null;
  }
  /**
   * Acquires the manager's current searcher, runs act on it and releases it in every case. It
   * creates the manager when needed and wraps checked and other exceptions through
   * ErrorTools.smartWrap.
   */
  protected <TResult> TResult acquireSearcher (Func1<IndexSearcher, TResult> act) {
    rwLock.readLock().lock();
    try {
      SearcherManager mngr = searcherMngr.get();
      IndexSearcher searcher = mngr.acquire();
      try {
        return act.apply(searcher);
      } finally {
        mngr.release(searcher);
      }
    } catch (IOException e) {
      throw ErrorTools.smartWrap(e);
    } catch (Exception e) {
      throw ErrorTools.smartWrap(e);
    } finally {
      rwLock.readLock().unlock();
    }
  }
  /**
   * Предназначен для использования в конструкции try-with-resources:
   * <pre>try (ISharedRef&lt;IndexWriter> writer = index.getIndexWriter()){...}</pre>
   */
  protected ISharedRef<IndexWriter> getIndexWriter () {
    // Throws when the engine is closed, so no writer is created after close.
    ensureOpen();
    return sharedWriter.get();
  }
  /**
   * Creates the manager if needed and waits for a refresh, so searchers acquired afterwards see
   * the latest commit.
   */
  protected void maybeRefreshBlocking () {
    try {
      SearcherManager sm = searcherMngr.get();
      sm.maybeRefreshBlocking();
    } catch (IOException e) {
      throw ErrorTools.smartWrap(e);
    }
  }
//////////////////////////////////////////////////////////////
//  Close
//////////////////////////////////////////////////////////////
  @Override
  public void close () {
    // The write lock waits for running operations and keeps new ones out until shutdown finishes.
    // A second call returns at the closed check.
    rwLock.writeLock().lock();
    try {
      if (closed) return;
      // Three policies: fail when references remain, force-release all searchers at once, or wait
      // up to waitSearchersTimeoutMillis and then force-release.
      if (cfg.ensureNoOpenedRefsCountOnClose) {
        ensureNoOpenedRefsCount();
      } else if (false == cfg.waitSearchersOnClose){
        closeAllSearchers();
      } else if (openedRefsCount() > 0) {
        BooleanSupplier condition = () -> openedRefsCount() == 0;
        ThreadSleep.silent(5);
        // Polls until no searcher or writer refs remain, using the pause steps in the array. On
        // timeout the remaining searchers are released by force.
        if (false == ProgressiveWait.silent(cfg.waitSearchersTimeoutMillis, condition, new int[]{10, 20, 30, 40})) {
          closeAllSearchers();
        }
      }
      // Set before the resources are closed, so ensureOpen rejects any call made during shutdown.
      closed = true;
      // Скрепить результаты выполнения каждой из функций.
      // Закрыть searcherMngr до lazyWriter: он может быть создан поверх writer.
      Act closeSearchers = searcherMngr::close;
      Act closeWriter = () -> {
        if (lazyWriter != null) {
          if (lazyWriter.isCreated()) {
            // Running merges finish before the writer is closed.
            waitMerge(lazyWriter.get());
          }
          lazyWriter.close();
        }
      };
      Act closeDir = directory::close;
      // Thread.interrupted clears the flag, so the closing steps run without it; the flag is
      // restored afterwards.
      boolean interrupted = Thread.interrupted();
      try {
        // The three actions are run together and in this order: searchers, writer, directory.
        Funcs.callAggregateActions(closeSearchers, closeWriter, closeDir);
      } finally {
        if (interrupted) Thread.currentThread().interrupt();
      }
    } finally {
      rwLock.writeLock().unlock();
    }
  }
  /** Вызывает исключение если хотя бы один идикатор открытости возвращает положительное число. */
  public final void ensureNoOpenedRefsCount () throws IllegalStateException {
    // Sums open searchers and writer refs. Example: one unclosed SharedIndexSearcher and no writer
    // ref gives 1, and the exception reports 1.
    int rc = openedRefsCount();
    if (rc > 0) throw new IllegalStateException("The IndexEngine must have zero external references but it still has: " + rc);
  }
  public boolean isClosed () {
    return closed;
  }
  /** Генерирует исключение, если IndexEngine закрыт или запрошена отмена. */
  public final void ensureOpen () {
    // Also throws on a cancellation request, so every operation that calls it stops early on
    // cancel.
    if (closed) throw new AlreadyClosedException("The IndexEngine already closed.");
    ThreadTools.checkCancelRequested();
  }
  public int openedWritersCount () {
    return sharedWriter.refsCount();
  }
  public int openedSearchersCount () {
    // Returns 0 without creating the manager when it does not exist yet.
    if (!searcherMngr.isCreated()) return 0;
    // Subtracts the reference the SearcherManager keeps on its current reader and the one taken by
    // this acquire. Example: two registered searchers give a ref count of 4, so 2 is returned.
    return acquireSearcher(searcher -> searcher.getIndexReader().getRefCount() - 2);
  }
  public int openedRefsCount () {
    return openedSearchersCount() + openedWritersCount();
  }
//////////////////////////////////////////////////////////////
//  Commit
//////////////////////////////////////////////////////////////
  protected void commit (IndexWriter wr) throws IOException {
    // The times are attached before commit so they are stored in this commit and later restored by
    // initFromLiveCommitData.
    updateLiveCommitData(wr);
    wr.commit();
  }
  protected void updateLiveCommitData (IndexWriter writer) {
    writer.setLiveCommitData(newLiveCommitData());
  }
  /**
   * The keys "lut" and "ladt" must match those read by initFromLiveCommitData.
   */
  protected List<Map.Entry<String, String>> newLiveCommitData () {
    List<Map.Entry<String, String>> list = new ArrayList<>(2);
    list.add(KeyValue.of("lut", Long.toString(lastUpdatedTime)));
    list.add(KeyValue.of("ladt", Long.toString(lastAddedDocumentsTime)));
    return list;
  }
  /** Восстанавливает lastUpdatedTime и lastAddedDocumentsTime из данных последнего коммита. */
  protected void initFromLiveCommitData (Iterable<Map.Entry<String, String>> liveCommitData) {
    // Bit 0x1 marks that "lut" was found, bit 0x2 that "ladt" was found. Only a nonzero result
    // matters below.
    int flags = 0;
    for (Map.Entry<String, String> kv : liveCommitData) {
      switch (kv.getKey()) {
        case "lut": {
          this.lastUpdatedTime = Long.parseLong(kv.getValue());
          flags |= 0x1;
        } break;
        case "ladt": {
          this.lastAddedDocumentsTime = Long.parseLong(kv.getValue());
          flags |= 0x2;
        } break;
      }
    }
    // With neither key present, the fields keep their current values.
    if (flags != 0) {
      if (lastAddedDocumentsTime <= 0L) {
        // Если ladt не задан, подставляется значение lut.
        lastAddedDocumentsTime = lastUpdatedTime;
      }
      // Without a positive add time, lastUpdatedTime is also reset to 0. Example: lut=0 and ladt
      // absent, with the field at 0, leaves both at 0.
      if (lastAddedDocumentsTime <= 0L) {
        lastUpdatedTime = 0L;
      }
    }
  }
//////////////////////////////////////////////////////////////
//  Utility
//////////////////////////////////////////////////////////////
  protected void closeRegisteredSearchers () {
    // Closes a snapshot taken under the lock, because each close removes itself from the set under
    // the same lock. It repeats until the set is empty, which also catches searchers registered
    // during the loop.
    while (true) {
      LineList<SharedIndexSearcher> copy;
      synchronized (openedSearchers) {
        copy = LineList.copy(openedSearchers);
      }
      if (copy.size() == 0) {
        return;
      }
      MayClose.closeAll((List) copy);
    }
  }
  /**
   * Returns the number of registered searchers closed plus the references force-released in the
   * manager.
   */
  protected int closeAllSearchers () {
    int nRegisteredSearchers = 0;
    synchronized (openedSearchers) {
      nRegisteredSearchers = openedSearchers.size();
    }
    if (nRegisteredSearchers > 0) {
      closeRegisteredSearchers();
    }
    if (searcherMngr.isCreated()) {
      return closeAllSearcher(searcherMngr.get()) + nRegisteredSearchers;
    }
    return nRegisteredSearchers;
  }
  /** Очистить кэш searcher-а при закрытии. Метод можно переопределить. */
  protected void clearQueryCache(QueryCache abstractCache) {
    // The default cache of IndexSearcher is left alone because it serves every searcher using the
    // default. Only LRUQueryCache instances are cleared.
    if (abstractCache == IndexSearcher.getDefaultQueryCache()) return;
    if (abstractCache instanceof LRUQueryCache) {
      ((LRUQueryCache) abstractCache).clear();
    }
  }
  /** Возвращается количество закрытых searcher-ов. */
  protected int closeAllSearcher (SearcherManager mngr) {
    // Releases the acquired searcher's reader until only the manager's reference and this acquire
    // remain. It refreshes and repeats, and then the finally block drops this acquire. The result
    // counts the extra releases.
    int count = 0;
    try {
      IndexSearcher searcher = mngr.acquire();
      try {
        while (searcher.getIndexReader().getRefCount() > 2) {
          mngr.release(searcher);
          ++count;
        }
        mngr.maybeRefreshBlocking();
        while (searcher.getIndexReader().getRefCount() > 2) {
          mngr.release(searcher);
          ++count;
        }
        // Максимально освободить связанные с этим индексом ресурсы.
        QueryCache abstractCache = searcher.getQueryCache();
        if (abstractCache != null) {
          clearQueryCache(abstractCache);
        }
      } finally {
        mngr.release(searcher);
      }
    } catch (IOException e) {
      throw ErrorTools.smartWrap(e);
    }
    return count;
  }
  /**
   * For a ConcurrentMergeScheduler, sync blocks until its running merges end; other schedulers are
   * not waited on.
   */
  protected void waitMerge (IndexWriter w) {
    MergeScheduler ms = w.getConfig().getMergeScheduler();
    if (ms instanceof ConcurrentMergeScheduler){
      ConcurrentMergeScheduler cms = (ConcurrentMergeScheduler) ms;
      cms.sync();
    };
  }
  /**
   * Appends each context of leaves to output and recurses into top-level contexts and top-level
   * children. It returns how many were appended; null yields 0.
   */
  protected int collectReaders (List<LeafReaderContext> output, @Nullable List<LeafReaderContext> leaves) {
    if (leaves == null) return 0;
    int count = 0;
    for (LeafReaderContext context : leaves) {
      output.add(context);
      ++count;
      if (context.isTopLevel) {
        count += collectReaders(output, context.leaves());
      }
      List<IndexReaderContext> children = context.children();
      if (children != null) {
        for (IndexReaderContext reader : children) {
          if (reader.isTopLevel)
            count += collectReaders(output, reader.leaves());
        }
      }
    }
    return count;
  }
//////////////////////////////////////////////////////////////
//  Handle warning events
//////////////////////////////////////////////////////////////
  public boolean checkPendingDeletions () {
    // Only an FSDirectory can report pending deletions; any other directory counts as having none.
    Directory dir = directory;
    if (false == dir instanceof FSDirectory) return false;
    rwLock.readLock().lock();
    try {
      ensureOpen();
      return (((FSDirectory) dir)).checkPendingDeletions();
    } catch (IOException e) {
      throw ErrorTools.smartWrap(e);
    } finally {
      rwLock.readLock().unlock();
    }
  }
  /** Ожидает не дольше timeoutMillis, пока не будут удалены отложенные к удалению файлы индекса. */
  public boolean tryToDeletePendingFiles (int timeoutMillis) {
    // Polls checkPendingDeletions with the pause steps in the array until nothing is pending or
    // timeoutMillis runs out.
    BooleanSupplier condition = () -> !checkPendingDeletions();
    return ProgressiveWait.silent(timeoutMillis, condition, new int[] {50, 50, 100, 150});
  }

  /**
   * Receives pending-deletion warnings. The boolean result is used only at BeforeClose, where
   * false aborts trySetReadMode.
   */
  public static interface WarningEvents {

    boolean onHasPendingDeletions (IndexEngine index, Where where);

  }

  @Stateless
  protected class DefaultHandleWarningEvents implements WarningEvents {
    @Override
    public boolean onHasPendingDeletions(IndexEngine index, Where where) {
      // Waits for pending deletions for 10, 5 or 1.5 seconds depending on the point. After close
      // it first sleeps 100 ms, and that sleep can be cancelled.
      switch (where) {
        case BeforeOpen: {
          return index.tryToDeletePendingFiles(10000);
        }
        case BeforeClose: {
          return index.tryToDeletePendingFiles(5000);
        }
        case AfterClose: {
          ThreadSleep.cancelable(100);
          return index.tryToDeletePendingFiles(1500);
        }
        default: {
          return false;
        }
      }
    }
  }

  /**
   * BeforeOpen is raised by createIndexWriter; BeforeClose and AfterClose by trySetReadMode.
   */
  public static enum Where {
    BeforeClose,
    AfterClose,
    BeforeOpen
  }

  /**
   * Holds one searcher acquired from the engine's manager and stays in openedSearchers until
   * closed.
   */
  protected static class SharedIndexSearcher implements ISharedRef<IndexSearcher> {

    final IndexEngine engine;
    final AtomicBoolean closed = new AtomicBoolean(false);
    final IndexSearcher indexSearcher;

    public SharedIndexSearcher (IndexEngine engine) {
      this.engine = engine;
      engine.rwLock.readLock().lock();
      try {
        engine.ensureOpen();
        // Acquire and registration happen under the set's lock, so a snapshot in
        // closeRegisteredSearchers sees either neither or both.
        synchronized (engine.openedSearchers) {
          this.indexSearcher = engine.searcherMngr.get().acquire();
          engine.openedSearchers.add(this);
        }
      } catch (IOException e) {
        throw ErrorTools.smartWrap(e);
      } finally {
        engine.rwLock.readLock().unlock();
      }
    }

    @Override
    public void close() {
      // compareAndSet ensures the searcher is released and unregistered once, even if close is
      // called again or from several threads.
      if (closed.compareAndSet(false, true)) {
        try {
          synchronized (engine.openedSearchers) {
            engine.openedSearchers.remove(this);
            engine.searcherMngr.get().release(indexSearcher);
          }
        } catch (IOException e) {
          throw ErrorTools.smartWrap(e);
        }
      }
    }

    @Override
    public IndexSearcher get() {
      return indexSearcher;
    }

    /**
     * Acquires a new searcher from the manager's current state, which may be newer than this one.
     * The new ref must be closed separately.
     */
    public ISharedRef<IndexSearcher> share() {
      return new SharedIndexSearcher(engine);
    }

    public ISharedRef<IndexSearcher> tryShare() {
      return share();
    }

    public boolean isClosed() {
      return closed.get();
    }

  }

}
