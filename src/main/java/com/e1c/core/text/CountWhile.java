package com.e1c.core.text;

/**
 * Counts the leading chars of a range {@code [start, end)} of a text that satisfy a condition.
 */
public final class CountWhile {

	private CountWhile() {
	}

	/** The number of hex digits ({@code 0-9a-fA-F}) from {@code start}, before {@code end}. */
	public static int isHex(CharSequence text, int start, int end) {
		int i = start;
		while (i < end && Str.isHex(text.charAt(i))) {
			i++;
		}
		return i - start;
	}

	/** The number of chars equal to {@code c} from {@code start}, before {@code end}. */
	public static int isEqualsToChar(CharSequence text, int start, int end, char c) {
		int i = start;
		while (i < end && text.charAt(i) == c) {
			i++;
		}
		return i - start;
	}
}
