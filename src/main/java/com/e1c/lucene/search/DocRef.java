/*
 * Builds IDocRef views that pair a fixed document number with an index reader. The
 * shared-reference overload calls get() on each getReader() call, while the other overload keeps
 * the searcher it was given.
 */
package com.e1c.lucene.search;

import com.e1c.base.ISharedRef;

import org.apache.lucene.index.IndexReader;
import org.apache.lucene.search.IndexSearcher;

public class DocRef {

public static IDocRef getDocRef(ISharedRef<IndexSearcher> searcher, int docNum) {
  return new IDocRef() {
    @Override public int docNum() {
      return docNum;
      }

    @Override public IndexReader getReader() {
      return searcher.get().getIndexReader();
      }
    };
  }

public static IDocRef getDocRef(IndexSearcher searcher, int docNum) {
  return new IDocRef() {
    @Override public int docNum() {
      return docNum;
      }

    @Override public IndexReader getReader() {
      return searcher.getIndexReader();
      }
    };
  }

}
