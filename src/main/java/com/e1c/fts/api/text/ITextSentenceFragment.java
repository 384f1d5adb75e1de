package com.e1c.fts.api.text;

import com.e1c.base.text.TextSegment;

/**
 * Cuts text fragments at sentence and word bounds.
 */
public interface ITextSentenceFragment {

	/** A fragment of the segment of at most {@code maxSize} chars, cut at sentence (or else word) bounds. */
	TextSegment findFragment(TextSegment segment, int maxSize);

	/** The segment with its start moved forward to a word bound. */
	TextSegment trimLeftToWordBound(TextSegment segment);

	/** The segment with its end moved back to a word bound. */
	TextSegment trimRightToWordBound(TextSegment segment);
}
