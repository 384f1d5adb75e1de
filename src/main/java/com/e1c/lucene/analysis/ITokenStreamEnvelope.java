/*
 * Maps an input token stream to the stream of one analysis stage.
 */
package com.e1c.lucene.analysis;

import org.apache.lucene.analysis.TokenStream;

@FunctionalInterface
public interface ITokenStreamEnvelope {
  TokenStream envelope(TokenStream input);
}
