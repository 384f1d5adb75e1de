package com.e1c.fts.api.text;

import com.e1c.base.collection.CloseableEnumeration;
import com.e1c.base.collection.ILineList;

/**
 * Reads the terms of a text as an analyzer makes them.
 * The {@code field} names the field for the analyzer; without it the field is "".
 */
public interface ITermReader {

	/** The terms of the whole text. */
	ILineList<AdjustedTerm> getTerms(String text);

	/** The terms of the whole text. */
	ILineList<AdjustedTerm> getTerms(String text, String field);

	/** The terms of {@code length} chars of the text from {@code start}. */
	ILineList<AdjustedTerm> getTerms(String text, int start, int length);

	/** The terms of {@code length} chars of the text from {@code start}. */
	ILineList<AdjustedTerm> getTerms(String text, int start, int length, String field);

	/** The terms of {@code length} chars of the text from {@code start}, read one by one. */
	CloseableEnumeration<AdjustedTerm> getLazyTerms(String text, int start, int length);

	/** The terms of {@code length} chars of the text from {@code start}, read one by one. */
	CloseableEnumeration<AdjustedTerm> getLazyTerms(String text, int start, int length, String field);
}
