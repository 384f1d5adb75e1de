package com.e1c.fts.api.text;

import com.e1c.base.text.TextSegment;

/**
 * A fragment of found text whose source already carries the highlight tags,
 * so its text is ready to show as it is.
 */
public class HighlightedFragment extends TextSegment {

	public HighlightedFragment(int start, int length, CharSequence source) {
		super(start, length, source);
	}
}
