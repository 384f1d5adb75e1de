package com.e1c.core.text;

/**
 * Char tests named after the regular expression classes they match.
 */
public final class Regexes {

	private Regexes() {
	}

	/** {@code \p{Ll}}: a lowercase letter. */
	public static boolean isChar_pLl(char c) {
		return Character.getType(c) == Character.LOWERCASE_LETTER;
	}

	/** {@code \p{Lu}}: an uppercase letter. */
	public static boolean isChar_pLu(char c) {
		return Character.getType(c) == Character.UPPERCASE_LETTER;
	}

	/**
	 * {@code \w} with Unicode classes: an alphabetic char, a decimal digit, a mark,
	 * a connector punctuation such as {@code '_'}, or a join control.
	 */
	public static boolean isChar_w(char c) {
		if (Character.isAlphabetic(c)) {
			return true;
		}
		switch (Character.getType(c)) {
			case Character.DECIMAL_DIGIT_NUMBER:
			case Character.NON_SPACING_MARK:
			case Character.ENCLOSING_MARK:
			case Character.COMBINING_SPACING_MARK:
			case Character.CONNECTOR_PUNCTUATION:
				return true;
			default:
				return c == '\u200C' || c == '\u200D';
		}
	}
}
