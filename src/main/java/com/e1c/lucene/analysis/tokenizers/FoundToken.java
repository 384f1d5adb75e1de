/*
 * Mutable holder for a token's start and end offsets, type and position increment; the short
 * constructor sets type 0 and increment 1.
 */
package com.e1c.lucene.analysis.tokenizers;

import com.e1c.meta.Dto;

@Dto
public class FoundToken {

	public int start;
	public int end;
	public int type;
	public int posInc;
	
	public FoundToken(int start, int end) {
		this.start = start;
		this.end = end;
		this.type = 0;
		this.posInc = 1;
	}

	public FoundToken(int start, int end, int type, int posInc) {
		this.start = start;
		this.end = end;
		this.type = type;
		this.posInc = posInc;
	}
	
}
