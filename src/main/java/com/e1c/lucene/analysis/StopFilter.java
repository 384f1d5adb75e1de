/*
 * Drops tokens found in a stop-word set, except that when its direct input is a
 * LookAheadTokenFilter, a token touching its neighbour is always kept. The check compares the
 * token's offsets with the next token's start offset, read from the look-ahead buffer, and with
 * the previous token's end offset, remembered between calls and cleared on reset.
 */
package com.e1c.lucene.analysis;

import java.io.IOException;

import org.apache.lucene.analysis.CharArraySet;
import org.apache.lucene.analysis.FilteringTokenFilter;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.analysis.tokenattributes.OffsetAttribute;

public class StopFilter extends FilteringTokenFilter
{
   // ----------------------------------------------------------------------------
   protected final CharTermAttribute termAtt = addAttribute(CharTermAttribute.class);
   protected final OffsetAttribute offsetAtt = addAttribute(OffsetAttribute.class);

   // ----------------------------------------------------------------------------
   protected final CharArraySet stopWords;
   protected final LookAheadTokenFilter lookAhead;

   /**
    * End offset of the previous token seen by accept, whether or not it was kept; -1 means no
    * previous token, so a first token starting at 0 never matches.
    */
   protected int endPrevToken = -1;

   // ----------------------------------------------------------------------------
   public StopFilter(TokenStream in, CharArraySet stopWords)
   {
      super(in);
      this.stopWords = stopWords;
      // Look-ahead is used only when the direct input is a LookAheadTokenFilter; any other input
      // leaves the stop-list check alone.
      this.lookAhead = in instanceof LookAheadTokenFilter ? (LookAheadTokenFilter)in : null;
   }

   // ----------------------------------------------------------------------------
   @Override
   protected boolean accept() throws IOException
   {
      if (lookAhead != null)
      {
         // Stays at Integer.MAX_VALUE when there is no next token, so the end-offset comparison
         // cannot match.
         int nextStart = Integer.MAX_VALUE;
         OffsetAttribute nextTokenAttr = lookAhead.lookAhead(OffsetAttribute.class);
         if (nextTokenAttr != null)
            nextStart = nextTokenAttr.startOffset();

         int prevEnd = endPrevToken;
         // Updated before either adjacency return, so dropped and kept tokens both become the
         // previous token for the next call.
         endPrevToken = offsetAtt.endOffset();

         // A token directly adjacent to the next or previous token is never dropped as a stop word
         if (offsetAtt.endOffset() == nextStart)
            return true;

         // Example: "to" at 0-2 followed by "do" at 2-4 keeps "to" via the next start and "do" via
         // the previous end.
         if (offsetAtt.startOffset() == prevEnd)
            return true;
      }
      return !stopWords.contains(termAtt.buffer(), 0, termAtt.length());
   }

   // ----------------------------------------------------------------------------
   @Override
   public void reset() throws IOException
   {
      // Cleared so the first token of a new stream is not compared against the last token of the
      // old one.
      endPrevToken = -1;
      super.reset();
   }
}
