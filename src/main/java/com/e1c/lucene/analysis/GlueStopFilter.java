/*
 * Drops stop words from a token stream unless the token touches or overlaps a neighbouring token
 * by offset, so stop words glued to adjacent text survive. The next token's start comes from
 * AheadTokenAttribute, and the previous token's end is kept in endPrevToken, which reset returns
 * to -1.
 */
package com.e1c.lucene.analysis;

import com.e1c.lucene.analysis.tokenattributes.AheadTokenAttribute;

import java.io.IOException;

import org.apache.lucene.analysis.CharArraySet;
import org.apache.lucene.analysis.FilteringTokenFilter;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.analysis.tokenattributes.OffsetAttribute;

public class GlueStopFilter extends FilteringTokenFilter {
  protected final CharTermAttribute termAtt = addAttribute(CharTermAttribute.class);
  protected final OffsetAttribute offsetAtt = addAttribute(OffsetAttribute.class);
  protected final AheadTokenAttribute aheadTokenAtt = addAttribute(AheadTokenAttribute.class);

  protected final CharArraySet stopWords;
  protected int endPrevToken = -1;

  public GlueStopFilter(TokenStream in, CharArraySet stopWords) {
    super(in);
    this.stopWords = stopWords;
  }

  @Override
  protected boolean accept() throws IOException {

    // a token glued to the next or the previous token is kept;
    // otherwise it is dropped if it is a stop word

    final int nextStart = aheadTokenAtt.startAheadToken();
    final int prevEnd = endPrevToken;
    endPrevToken = offsetAtt.endOffset();

    if (endPrevToken == nextStart)
      return true;

    // A negative next start is never treated as an overlap.
    if (endPrevToken > nextStart && nextStart >= 0)
      return true;

    // For example, if the previous token ended at 5 and this one starts at 5, this token is kept.
    if (offsetAtt.startOffset() <= prevEnd)
      return true;

    return !stopWords.contains(termAtt.buffer(), 0, termAtt.length());
  }

  @Override
  public void reset() throws IOException {
    endPrevToken = -1;
    super.reset();
  }

}
