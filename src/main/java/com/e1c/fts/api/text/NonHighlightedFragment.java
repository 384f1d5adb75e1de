package com.e1c.fts.api.text;

import com.e1c.base.text.TextSegment;

/**
 * A fragment of plain text, without highlight tags; it still has to be encoded to show.
 */
public class NonHighlightedFragment extends TextSegment {

	/** @param source  the text; may be null for an empty fragment */
	public NonHighlightedFragment(int start, int length, CharSequence source) {
		super(start, length, source);
	}

	@Override
	public String toString() {
		return source == null ? "" : super.toString();
	}
}
