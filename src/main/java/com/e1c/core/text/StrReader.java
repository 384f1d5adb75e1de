package com.e1c.core.text;

import java.io.Reader;

/**
 * A reader of the chars in a range of a char sequence; the tokenizers can take the range
 * from the source directly instead of reading it.
 */
public class StrReader extends Reader {

	private final CharSequence source;
	private final int start;
	private final int end;
	private int pos;

	public StrReader(CharSequence source, int start, int length) {
		this.source = source;
		this.start = start;
		this.end = start + length;
		this.pos = start;
	}

	/** The whole text the range is taken from. */
	public CharSequence getSource() {
		return source;
	}

	/** The index in the source of the first char of the range. */
	public int intStart() {
		return start;
	}

	/** The index in the source after the last char of the range. */
	public int intEnd() {
		return end;
	}

	@Override
	public int read(char[] buf, int off, int len) {
		if (len == 0) {
			return 0;
		}
		if (pos >= end) {
			return -1;
		}
		int n = Math.min(len, end - pos);
		for (int i = 0; i < n; i++) {
			buf[off + i] = source.charAt(pos++);
		}
		return n;
	}

	@Override
	public void close() {
	}
}
