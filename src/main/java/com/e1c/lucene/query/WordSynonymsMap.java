/*
 * Looks up synonyms in a caller-supplied map keyed by the exact word string.
 */
package com.e1c.lucene.query;

import java.util.Map;
import java.util.Objects;

public class WordSynonymsMap implements IWordSynonyms {
	protected Map<String, String[]> synonyms;

	public WordSynonymsMap(Map<String, String[]> synonyms) {
		this.synonyms = Objects.requireNonNull(synonyms);
	}
	@Override
	public String[] findSynonyms(String lowerCaseWord) {
		String [] result = synonyms.get(lowerCaseWord);
		// A missing word gives an empty array, and a clone keeps callers from changing the stored
		// array.
		return result == null ? new String[]{} : result.clone();
	}
}
