package org.apache.lucene.search.highlight;

/**
 * A {@link TextFragment} that also knows where it lies in the original (not marked-up) text.
 */
public class TextFragmentEx extends TextFragment {

	private final int originalStart;
	private final int originalEnd;

	/** Copies {@code frag} and adds its bounds in the original text. */
	public TextFragmentEx(TextFragment frag, int originalStart, int originalEnd) {
		super(frag.markedUpText, frag.textStartPos, frag.fragNum);
		this.textEndPos = frag.textEndPos;
		this.score = frag.score;
		this.originalStart = originalStart;
		this.originalEnd = originalEnd;
	}

	/**
	 * The marked-up text of the whole analysed part of the original text, shared by all fragments found with this one;
	 * this fragment is its part from {@link #getStartPosInMarkedUpText()} to {@link #getEndPosInMarkedUpText()}.
	 */
	public CharSequence getMarkedUpTextPart() {
		return markedUpText;
	}

	/** Start of the fragment in {@link #getMarkedUpTextPart()}. */
	public int getStartPosInMarkedUpText() {
		return textStartPos;
	}

	/** End (exclusive) of the fragment in {@link #getMarkedUpTextPart()}. */
	public int getEndPosInMarkedUpText() {
		return textEndPos;
	}

	/** Start of the fragment in the original text. */
	public int getOriginalStart() {
		return originalStart;
	}

	/** End (exclusive) of the fragment in the original text. */
	public int getOriginalEnd() {
		return originalEnd;
	}
}
