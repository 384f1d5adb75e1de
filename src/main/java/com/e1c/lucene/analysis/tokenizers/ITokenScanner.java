package com.e1c.lucene.analysis.tokenizers;

@FunctionalInterface
public interface ITokenScanner {

  /**
	 * @return null if no token
	 */
	FoundToken nextToken();

}
