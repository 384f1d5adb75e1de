/*
 * Keeps a history of visited result pages so a later search can start from the nearest page
 * already covered. addNextPage first drops any recorded pages that end after the new page's start,
 * then appends the new page, which keeps entries sorted by end offset. findLastPage
 * binary-searches that order for a page ending at or before a requested offset and returns a copy.
 * Every access locks on the instance, and enumeration hands out clones.
 */
package com.e1c.lucene.search;

import com.e1c.base.collection.Enumerable;
import com.e1c.base.collection.IKnownSize;
import com.e1c.base.collection.ILineList;
import com.e1c.core.collection.LineList;
import com.e1c.core.collection.NullEnumerationProps;
import com.e1c.meta.Threadsafe;

import java.util.Collections;
import java.util.Enumeration;

import org.apache.lucene.search.ScoreDoc;

/** История гуляний по страницам поиска.
 *
 * Используется для выбора оптимальной начальной страницы запуска перемалывания результатов поиска Lucene */
@Threadsafe
public class VisitedPages implements Enumerable<VisitedPage>{

protected ILineList<VisitedPage> pages = new LineList<>();

public void addNextPage(int skip, int take, ScoreDoc lastDoc) {
  synchronized(this) {
    if(pages.size()==0) {
      doAddNextPage(skip, take, lastDoc);
      }
    else {
      // The new page replaces overlapping entries. With pages {0,10} and {10,10} and a new page at
      // skip 15, {10,10} ends at 20 > 15 and is dropped, while {0,10} ends at 10 and stays.
      while(pages.size() > 0) {
        VisitedPage p = pages.last();
        if(p.skip + p.take <= skip) {
          doAddNextPage(skip, take, lastDoc);
          return;
          }
        pages.shrinkTo(pages.size() - 1);
        }
      doAddNextPage(skip, take, lastDoc);
      }
    }
  }

/**
 * Найти последнюю посещённую страницу, с которой можно начать перемалывать результаты поиска
 * и которая не больше следующей после последней посещённой
 */
public VisitedPage findLastPage(int skip) {
  synchronized(this) {
    if(pages.size() == 0) return null;
    VisitedPage p = new VisitedPage(skip, 0, null);
    // Compares a stored page's end with the probe's start, so the search relies on ends being
    // ascending.
    int i = Collections.binarySearch(pages, p, (o1, o2) ->
      Integer.compare(
        o1.skip + o1.take,
        o2.skip
        ));
    if(i < 0) {
      // A miss yields the insertion point, which is the first page whose end exceeds skip.
      i = -i-1;
      }
    // Clamped to a valid index. The loop then steps back to a page ending at or before skip; for
    // skip 15 over ends 10 and 20, it returns {0,10}.
    if(i >= pages.size()) i = pages.size()-1;
    for(; i>=0 ; i--) {
      VisitedPage f = pages.get(i);
      if(f.skip + f.take <= skip) {
        return f.clone();
        }
      }
    return null;
    }
  }

protected void doAddNextPage(int skip, int take, ScoreDoc lastDoc) {
  // When the history is empty, a positive skip is folded into take. For example, skip 20 and take
  // 10 are stored as {0,30}, so the first entry starts at offset 0.
  if(pages.size() == 0 && skip > 0) { // первый запуск
    take += skip;
    skip = 0;
    }
  VisitedPage p = new VisitedPage(skip, take, new ScoreDoc(lastDoc.doc, lastDoc.score, lastDoc.shardIndex));
  pages.add(p);
  }

public int size() {
  synchronized(this) {
    return pages.size();
    }
  }

@Override public Enumeration<VisitedPage> getEnumeration() {
  VisitedPages pThis = this;
  // Each call takes the instance lock and reads the live list, so pages added or dropped meanwhile
  // are seen.
  class _En extends NullEnumerationProps<VisitedPage> implements Enumeration<VisitedPage>, IKnownSize {
    int i = 0;
    @Override public boolean hasMoreElements() {
      synchronized(pThis) {
        return i < pThis.pages.size();
        }
      }

    @Override public VisitedPage nextElement() {
      VisitedPage p = null;
      synchronized(pThis) {
        if(i < pThis.pages.size()) {
          p = pThis.pages.get(i).clone();
          }
        }
      // The index advances even past the end, where nextElement returns null instead of throwing.
      i++;
      return p;
      }

    @Override public int knownSize() {
      synchronized(pThis) {
        return pThis.pages.size();
        }
      }

    @Override
    public long knownSizeLong() {
      synchronized (pThis) {
        return pThis.pages.size();
      }
    }

    @Override public IKnownSize asKnownSize() {return this;}
    }
  return new _En();
  }
}
