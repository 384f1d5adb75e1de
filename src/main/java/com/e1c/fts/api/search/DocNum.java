package com.e1c.fts.api.search;

import com.e1c.meta.Dto;

/**
 * A found document: its Lucene doc id inside one of the readers of a multi-index search.
 */
@Dto
public class DocNum {

	/** Index of the reader (index) the document belongs to. */
	public final int iReader;
	/** Lucene doc id inside that reader. */
	public final int docNum;

	public DocNum(int iReader, int docNum) {
		this.iReader = iReader;
		this.docNum = docNum;
	}
}
