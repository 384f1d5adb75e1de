package com.e1c.lucene.query;

/**
 * Turns the text of a search request into a query.
 */
public interface IQueryParser {

	/**
	 * Parses {@code searchQuery}; a syntax error is thrown as an unchecked exception.
	 */
	ParsedQuery parseQuery(String searchQuery);
}
