/*
 * Records one visited result page: its offset, its size, and the last hit on it, which a later
 * search can continue after.
 */
package com.e1c.lucene.search;

import org.apache.lucene.search.ScoreDoc;

public class VisitedPage implements Cloneable {

public final ScoreDoc lastDoc;
public final int skip;
public final int take;

public VisitedPage(int skip, int take, ScoreDoc lastDoc) {
  this.lastDoc = lastDoc;
  this.skip = skip;
  this.take = take;
  }

@Override public VisitedPage clone() {
  // Copies lastDoc so callers cannot alter the stored hit; a null lastDoc throws
  // NullPointerException here.
  return new VisitedPage(skip, take, new ScoreDoc(lastDoc.doc, lastDoc.score, lastDoc.shardIndex));
  }

@Override public String toString() {
  StringBuilder sb = new StringBuilder();
  sb.append("{");
  sb.append(skip);
  sb.append(", ");
  sb.append(take);
  sb.append("}");
  return sb.toString();
  }

}
