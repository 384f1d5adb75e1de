/*
 * Counters for one warm-up pass, all starting at zero or empty; OnIndexWarmedToLog decides from
 * them whether to log.
 */
package com.e1c.lucene.index;

import com.e1c.meta.Dto;

@Dto
public class IndexWarmedInfo {

	public String leafInfo = "";
	public int numIndexedFields = 0;
	public int numDocs = 0;
	public int normsCount = 0;
	public long warmedTermsCount = 0;
	public int warmedDocsCount = 0;
	public long timeInMillis = 0;

}
