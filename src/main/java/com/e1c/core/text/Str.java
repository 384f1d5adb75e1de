package com.e1c.core.text;

import com.e1c.core.collection.IntList;

import java.util.function.Function;

/**
 * Helpers for strings and char sequences.
 */
public final class Str {

	/** A condition on one char. */
	@FunctionalInterface
	public interface CharPredicate {

		boolean test(char c);
	}

	private Str() {
	}

	/** Joins the string forms of the parts ({@code "null"} for null). */
	public static String concat(Object... parts) {
		StringBuilder sb = new StringBuilder();
		for (Object part : parts) {
			sb.append(part);
		}
		return sb.toString();
	}

	/** Joins the string forms of the items, with the delimiter between them. */
	public static StringBuilder join(CharSequence delim, Object[] items) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < items.length; i++) {
			if (i > 0) {
				sb.append(delim);
			}
			sb.append(items[i]);
		}
		return sb;
	}

	/** Joins the string forms of the items, with the delimiter between them. */
	public static StringBuilder join(CharSequence delim, Iterable<?> items) {
		StringBuilder sb = new StringBuilder();
		boolean first = true;
		for (Object item : items) {
			if (!first) {
				sb.append(delim);
			}
			sb.append(item);
			first = false;
		}
		return sb;
	}

	/** Whether the text is null or has no chars. */
	public static boolean isEmpty(CharSequence text) {
		return text == null || text.length() == 0;
	}

	/** Whether the text is not null and has chars. */
	public static boolean isNotEmpty(CharSequence text) {
		return !isEmpty(text);
	}

	public static String nullToEmpty(String text) {
		return text == null ? "" : text;
	}

	/** The string form of the object, or null for null. */
	public static String toString(Object obj) {
		return obj == null ? null : obj.toString();
	}

	/** The strings that {@code toStr} makes of the items, in the same order. */
	public static <T> String[] toStrings(T[] items, Function<? super T, String> toStr) {
		String[] result = new String[items.length];
		for (int i = 0; i < items.length; i++) {
			result[i] = toStr.apply(items[i]);
		}
		return result;
	}

	/** The text padded on the left with {@code pad} up to {@code width} chars. */
	public static String padLeft(String text, char pad, int width) {
		if (text.length() >= width) {
			return text;
		}
		StringBuilder sb = new StringBuilder(width);
		for (int i = text.length(); i < width; i++) {
			sb.append(pad);
		}
		return sb.append(text).toString();
	}

	/** The text without one trailing {@code suffix}, if it ends with it. */
	public static String trimSuffix(String text, String suffix) {
		return text.endsWith(suffix) ? text.substring(0, text.length() - suffix.length()) : text;
	}

	/** The char at the index, or {@code '\0'} when the index is outside the text. */
	public static char charAt(CharSequence text, int index) {
		return index >= 0 && index < text.length() ? text.charAt(index) : '\0';
	}

	/** The last char of the text, or {@code '\0'} when it is empty. */
	public static char lastChar(CharSequence text) {
		return charAt(text, text.length() - 1);
	}

	/** The indexes of all occurrences of the char in the text. */
	public static IntList findAllChars(CharSequence text, char c) {
		IntList result = new IntList();
		for (int i = 0; i < text.length(); i++) {
			if (text.charAt(i) == c) {
				result.add(i);
			}
		}
		return result;
	}

	/** The index of the last char at or before {@code fromIndex} that matches, or -1. */
	public static int lastIndexOf(CharSequence text, int fromIndex, CharPredicate predicate) {
		for (int i = fromIndex; i >= 0; i--) {
			if (predicate.test(text.charAt(i))) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * The number of chars from {@code start} that match, counting at most {@code maxCount}
	 * and stopping at the end of the text.
	 */
	public static int countWhile(CharSequence text, int start, int maxCount, CharPredicate predicate) {
		int end = start + Math.min(maxCount, text.length() - start);
		int i = start;
		while (i < end && predicate.test(text.charAt(i))) {
			i++;
		}
		return i - start;
	}

	/** {@link #countWhile} for digits. */
	public static int countWhileDigit(CharSequence text, int start, int maxCount) {
		return countWhile(text, start, maxCount, Character::isDigit);
	}

	/** {@link #countWhile} for hex digits ({@code 0-9a-fA-F}). */
	public static int countWhileHex(CharSequence text, int start, int maxCount) {
		return countWhile(text, start, maxCount, Str::isHex);
	}

	/** {@link #countWhile} for letters. */
	public static int countWhileLetter(CharSequence text, int start, int maxCount) {
		return countWhile(text, start, maxCount, Character::isLetter);
	}

	/** Whether the char is a hex digit ({@code 0-9a-fA-F}). */
	public static boolean isHex(char c) {
		return (c >= '0' && c <= '9') || (c >= 'a' && c <= 'f') || (c >= 'A' && c <= 'F');
	}
}
