package com.e1c.fts.api.text;

import com.e1c.base.text.TextSegment;
import com.e1c.meta.Dto;

/**
 * A term as an analyzer gives it, together with the span of the source text it came from.
 */
@Dto
public class AdjustedTerm {

	/** The token's span in the source text. */
	public TextSegment original;
	/** The analysed (normalised, stemmed, ...) term text. */
	public String adjusted;
	/** Position increment from the previous term. */
	public int step;
}
