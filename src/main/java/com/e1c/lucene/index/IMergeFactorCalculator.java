/*
 * Computes a target segment count for an IndexWriter; MergeFactorCalculator bases it on segment
 * sizes.
 */
package com.e1c.lucene.index;

import org.apache.lucene.index.IndexWriter;

public interface IMergeFactorCalculator {

	int calcMaxNumSegments(IndexWriter indexWriter);

}
