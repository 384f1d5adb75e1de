/*
 * Synonym lookup that finds nothing for every word.
 */
package com.e1c.lucene.query;

public class WordSynonymsEmpty implements IWordSynonyms {
	@Override
	public String[] findSynonyms(String lowerCaseWord) {
		return new String[0];
	}
}
