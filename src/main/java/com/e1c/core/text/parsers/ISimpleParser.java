package com.e1c.core.text.parsers;

/**
 * Recognises a token at the start of a range of a text.
 */
@FunctionalInterface
public interface ISimpleParser {

	/**
	 * Parses the text from {@code start}, not going past {@code end}.
	 * @return the length of the token found at {@code start}; 0 when there are no more tokens;
	 *         a negative number -n when n chars are to be skipped before parsing again
	 */
	int parse(CharSequence text, int start, int end) throws Exception;
}
