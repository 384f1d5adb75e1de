/*
 * Stems each non-keyword token from the wrapped stream and, when stemming changes the term, emits
 * the stemmed term first and then the original term at the same position. incrementToken captures
 * the token's attributes before stemCurrentToken rewrites the term, and holds that captured state
 * until the next call replays it. Keyword tokens, and tokens the stemmer leaves unchanged, pass
 * through once.
 */
package com.e1c.lucene.analysis;

import java.io.IOException;
import java.util.Objects;

import org.apache.lucene.analysis.TokenFilter;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.analysis.tokenattributes.KeywordAttribute;
import org.apache.lucene.analysis.tokenattributes.PositionIncrementAttribute;
import org.apache.lucene.util.AttributeSource;
import org.tartarus.snowball.SnowballProgram;

public class IncludeOriginalTermsSnowballFilter extends TokenFilter
{
   // -----------------------------------------------------------
   protected final SnowballProgram stemmer;
   protected final CharTermAttribute termAtt = addAttribute(CharTermAttribute.class);
   protected final KeywordAttribute keywordAttr = addAttribute(KeywordAttribute.class);
   protected final PositionIncrementAttribute posIncAttr = addAttribute(PositionIncrementAttribute.class);

   // -----------------------------------------------------------
   protected AttributeSource.State state = null;

   // -----------------------------------------------------------
   public IncludeOriginalTermsSnowballFilter(TokenStream input, SnowballProgram stemmer)
   {
      super(input);
      this.stemmer = Objects.requireNonNull(stemmer);
   }

   // -----------------------------------------------------------
   @Override
   public final boolean incrementToken() throws IOException
   {
      // A pending state means the previous call emitted a stem, so this call replays the original
      // with increment 0 to stack it on the stem's position; for example, "running" yields "run"
      // and then "running".
      if (state != null)
      {
         restoreState(state);
         posIncAttr.setPositionIncrement(0);
         state = null;
         return true;
      }
      if (!input.incrementToken())
         return false;

      if (!keywordAttr.isKeyword())
      {
         // Captured before stemming so that it still holds the unstemmed term.
         state = captureState();
         // When the stem equals the original there is nothing to replay, so no duplicate token is
         // emitted.
         if (!stemCurrentToken())
            state = null;
      }
      return true;
   }

   // -----------------------------------------------------------
   protected boolean stemCurrentToken()
   {
      char[] originalTerm = termAtt.buffer();
      int originalTermLength = termAtt.length();
      String original = termAtt.toString(); // the stemmer may rewrite the buffer in place
      stemmer.setCurrent(originalTerm, originalTermLength);
      stemmer.stem();
      
      char[] newTerm = stemmer.getCurrentBuffer();
      int newTermLength = stemmer.getCurrentBufferLength();

      boolean modified = false;
      // The stemmer may return its own array instead of the one passed in, and then the stem must
      // be copied into the attribute.
      if (newTerm != originalTerm)
      {
         modified = true;
         termAtt.copyBuffer(newTerm, 0, newTermLength);
      }
      else
      {
         termAtt.setLength(newTermLength);
         modified = newTermLength != originalTermLength || !original.contentEquals(termAtt);
      }
      return modified;
   }

   // -----------------------------------------------------------
   @Override
   public void reset() throws IOException
   {
      super.reset();
      // Drops an original left pending by a stream that was not read to the end.
      state = null;
   }
}
