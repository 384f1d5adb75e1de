/*
 * Wraps a token stream in a stage driven by an optional word set, which may be null.
 */
package com.e1c.lucene.analysis;

import com.e1c.meta.Nullable;

import org.apache.lucene.analysis.CharArraySet;
import org.apache.lucene.analysis.TokenStream;

public interface IWordSetTokenFilterEnvelope {
  TokenStream envelope(TokenStream input, @Nullable CharArraySet words);
}
