/*
 * Emits each input token as a non-keyword token first. If the shared term text has changed by the
 * next call, it then emits the original token again at the same position, with the keyword flag
 * set. The captured state and the saved copy of the changed term carry the token from one call to
 * the next. reset drops a pending token.
 */
package com.e1c.lucene.analysis;

import java.io.IOException;

import org.apache.lucene.analysis.TokenFilter;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.analysis.tokenattributes.KeywordAttribute;
import org.apache.lucene.analysis.tokenattributes.PositionIncrementAttribute;
import org.apache.lucene.util.AttributeSource;

/**
 * Include the original token that was filtered by stemmer
 */

public class IncludeOriginalTermsFilter extends TokenFilter {

  protected final CharTermAttribute termAttr = addAttribute(CharTermAttribute.class);
  protected final KeywordAttribute keywordAttr = addAttribute(KeywordAttribute.class);
  protected final PositionIncrementAttribute posIncAttr
      = addAttribute(PositionIncrementAttribute.class);

  protected AttributeSource.State state = null;
  protected char[] stemmedTerm = new char[32];
  protected int stemmedTermLength = 0;

  public IncludeOriginalTermsFilter(TokenStream input) {
    super(input);
  }

  @Override
  public final boolean incrementToken() throws IOException {

    // A token is pending. The term attribute now holds whatever text the consumer left after the
    // previous return.
    if (state != null) {
      saveStemmedTerm();
      restoreState(state);

      if (isTermChanged()) {
        // Increment 0 places the original at the changed token's position. Marking it as a keyword
        // lets later stages tell it apart.
        posIncAttr.setPositionIncrement(0);
        keywordAttr.setKeyword(true);
        state = null;

        return true;
      }

      // An unchanged term is not repeated; the restored state is overwritten by the next input
      // token.
      state = null;
    }

    if (input.incrementToken()) {
      // The state is captured before any consumer sees the token, so it keeps the original text.
      state = captureState();
      keywordAttr.setKeyword(false);
      return true;
    }

    return false;
  }

  protected final boolean isTermChanged() {

    final int prevLength = termAttr.length();

    // The lengths differ, so the terms cannot be equal.
    if (prevLength != stemmedTermLength)
      return true;

    final char[] prevTerm = termAttr.buffer();

    for (int i = prevLength - 1; i >= 0; --i) {
      if (stemmedTerm[i] != prevTerm[i])
        return true;
    }

    return false;
  }

  protected final void saveStemmedTerm() {

    stemmedTermLength = termAttr.length();

    char fromBuffer[] = termAttr.buffer();

    // The buffer grows with 4 spare chars; a 40-char term replaces the 32-char buffer with one of
    // 44.
    if (stemmedTerm.length < stemmedTermLength)
      stemmedTerm = new char[stemmedTermLength + 4];

    System.arraycopy(fromBuffer, 0, stemmedTerm, 0, stemmedTermLength);
  }

  @Override
  public void reset() throws IOException {
    super.reset();
    state = null;
  }

}
