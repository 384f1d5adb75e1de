package com.e1c.fts.api.text;

/**
 * Tells what kind of query token a string is.
 */
public interface ITokenAnalyzer {

	TokenFlags analyseToken(String token);
}
