package com.e1c.base.text;

/**
 * A part of a text: {@code length} chars of {@code source} from {@code start}.
 */
public class TextSegment implements CharSequence {

	public final int start;
	public final int length;
	public final CharSequence source;

	public TextSegment(int start, int length, CharSequence source) {
		this.start = start;
		this.length = length;
		this.source = source;
	}

	/** The whole text. */
	public TextSegment(CharSequence source) {
		this(0, source.length(), source);
	}

	public static TextSegment of(int start, int length, CharSequence source) {
		return new TextSegment(start, length, source);
	}

	/** The index in {@code source} just past the segment. */
	public int intEnd() {
		return start + length;
	}

	/** The char just before the segment, or {@code dflt} at the start of the text. */
	public char behindChar(char dflt) {
		return start > 0 ? source.charAt(start - 1) : dflt;
	}

	/** The char just after the segment, or {@code dflt} at the end of the text. */
	public char aheadChar(char dflt) {
		int end = intEnd();
		return end < source.length() ? source.charAt(end) : dflt;
	}

	@Override
	public int length() {
		return length;
	}

	@Override
	public char charAt(int index) {
		return source.charAt(start + index);
	}

	/** A segment of the same source; offsets count from {@code start} and may reach before it. */
	@Override
	public CharSequence subSequence(int from, int to) {
		return new TextSegment(start + from, to - from, source);
	}

	@Override
	public String toString() {
		return source.subSequence(start, intEnd()).toString();
	}
}
