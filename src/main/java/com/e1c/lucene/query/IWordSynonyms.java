package com.e1c.lucene.query;

/**
 * A dictionary of word synonyms.
 */
public interface IWordSynonyms {

	/**
	 * Returns the synonyms of a lower-case word; an empty array (never null) when it has none.
	 */
	String[] findSynonyms(String lowerCaseWord);
}
