/*
 * A single-method callback that receives an IndexWarmedInfo; OnIndexWarmedToLog implements it.
 */
package com.e1c.lucene.index;

@FunctionalInterface
public interface OnIndexWarmed {

	void onIndexWarmed(IndexWarmedInfo info);

}
