/*
 * Joins the readers of several shared searchers into one Lucene MultiReader, so a document id in
 * the combined space can be mapped back to its index and local number. The constructor takes the
 * readers in list order, so reader index i always matches searchers.get(i). getDocNum splits a
 * combined id, and getDocRef wraps the result as an IDocRef. close releases the searcher
 * references first and then the multi-reader.
 */
package com.e1c.lucene.search;

import com.e1c.base.ISharedRef;
import com.e1c.base.collection.IReadList;
import com.e1c.core.MayClose;
import com.e1c.core.collection.En;
import com.e1c.core.exception.ErrorTools;

import java.io.Closeable;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Objects;

import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.MultiReader;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.ScoreDoc;

/** Промежуточный элемент, инкапсулирующий чтение из массива индексов */
public class SearchMultiReader implements Closeable {

protected final OpenMultiReader reader;
protected final IReadList<ISharedRef<IndexSearcher>> searchers;
protected final IndexReader[] readers;
protected boolean closed = false;

public SearchMultiReader(IReadList<ISharedRef<IndexSearcher>> searchers) {
  this.searchers = Objects.requireNonNull(searchers);
  readers = new IndexReader[searchers.knownSize()];
  for(int i=0;i<readers.length;i++) {
    readers[i] = searchers.get(i).get().getIndexReader();
    }
  try {
    reader = new OpenMultiReader(readers);
    }
  catch(IOException e) {
    throw ErrorTools.smartWrap(e);
    }
  }

public MultiReader getIndexReader() {
  return reader;
  }

public int[] indexTotals(ScoreDoc[] docs) {
  int[] totals = new int[readers.length];
  for(ScoreDoc sd:docs) {
    // Each ScoreDoc.doc must be an id in this multi-reader's space; totals[i] counts the hits that
    // fall in index i.
    int i = reader.getReaderIndex(sd.doc);
    totals[i]++;
    }
  return totals;
  }

public IDocRef getDocRef(MultiReaderDocNum docNum) {
  return new IDocRef() {
    @Override public int docNum() {
      return docNum.docNum;
      }

    @Override public IndexReader getReader() {
      return readers[docNum.iReader];
      }
    };
  }

/** Ссылка на документ по его позиции в общем наборе hits */
public IDocRef getDocRef(int docHit) {
  MultiReaderDocNum docNum = getDocNum(docHit);
  return getDocRef(docNum);
  }

public MultiReaderDocNum getDocNum(int docHit) {
  int i = reader.getReaderIndex(docHit);
  // With two readers holding 10 and 5 documents, docHit 12 gives reader 1 with base 10, so the
  // local number is 2.
  return new MultiReaderDocNum(i, docHit - reader.getReaderBase(i), docHit);
  }

public Enumeration<MultiReaderDocNum> getDocNums(IReadList<Integer> docHits) {
  return En.map(docHits.getEnumeration(), hit -> getDocNum(hit));
  }

@Override public synchronized void close() {
  // A repeated call returns at once, and synchronized keeps two threads from closing the same
  // resources twice.
  if(closed) return;
  try {
    MayClose.closeAll(searchers);
    }
  finally {
    MayClose.closeOne(reader);
    closed = true;
    }
  }

public static class OpenMultiReader extends MultiReader {
  public OpenMultiReader(IndexReader[] readers) throws IOException {
    // Passing false leaves the sub-readers open when this reader closes, so their lifetime stays
    // with the searcher references.
    super(readers, false);
    }

  public final int getReaderIndex(int docID) {
    return super.readerIndex(docID);
    }

  public final int getReaderBase(int readerIndex) {
    return super.readerBase(readerIndex);
    }
  }

}
