package com.e1c.lucene.analysis.tokenizers;

import com.e1c.lucene.analysis.tokenattributes.AheadTokenAttribute;
import com.e1c.lucene.analysis.tokenattributes.AheadTokenAttributeSupport;
import com.e1c.lucene.analysis.tokenattributes.BehindTokenAttribute;
import com.e1c.meta.Dto;
import com.e1c.meta.NotNull;
import com.e1c.meta.Nullable;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;

import org.apache.lucene.analysis.Tokenizer;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.analysis.tokenattributes.OffsetAttribute;
import org.apache.lucene.analysis.tokenattributes.PositionIncrementAttribute;
import org.apache.lucene.util.AttributeFactory;

/**
 * Emits the given regex group of each pattern match as a token. Nested patterns may split a token
 * that exactly matches their parent group. Previous and next token bounds are published through
 * the behind and ahead attributes.
 */
public class PatternPartsTokenizer extends Tokenizer implements AheadTokenAttributeSupport {

  protected final CharTermAttribute termAtt = addAttribute(CharTermAttribute.class);
  protected final OffsetAttribute offsetAtt = addAttribute(OffsetAttribute.class);
  protected final PositionIncrementAttribute posIncAtt = addAttribute(PositionIncrementAttribute.class);
  protected final AheadTokenAttribute aheadTokenAtt = addAttribute(AheadTokenAttribute.class);
  protected final BehindTokenAttribute behindTokenAtt = addAttribute(BehindTokenAttribute.class);
  
  protected final char[] buffer = new char[8192];
  protected CharSequence wholeText;
  
  protected Token prevToken;
  protected Token curToken;
  protected Token nextToken;
  
  protected TokenNestedPattern[] nestedPatterns;

  protected final int group;
  protected final java.util.regex.Matcher matcher;

  protected List<Token> nestedTokens = new ArrayList<>();
  int iNestedToken = -1;
  final int maxTokenParts;

  /** creates a new PatternPartsTokenizer with default maximum of token parts and default attribute factory
   * @see #PatternPartsTokenizer(int, AttributeFactory, TokenPattern, TokenNestedPattern...)
   */
  public PatternPartsTokenizer(
    TokenPattern pattern,
    TokenNestedPattern... nested) {
    // Up to 10 nested parts are kept alongside their parent token.
    this(10, Tokenizer.DEFAULT_TOKEN_ATTRIBUTE_FACTORY, pattern, nested);
  }

  /** creates a new PatternTokenizer returning tokens from group (must be a &gt;= group)
   * of the pattern, that is found by <code>regexp</code>. 
   * @param maxTokenParts allowed maximum for nested token patterns parts
   * 	if more than maxTokenParts parts found, perent token not using anymore
   * @param factory AttributeFactory to use, or null for default
   * @param pattern matching pattern, from witch get tokens 
   * @param nested nested parts for token pattern group with param
   * 	{@link TokenNestedPattern#parentGroup}, if as one token match more than on pattern
   * 	- first matched in this sequence is used. 
   */
  public PatternPartsTokenizer( 
      int maxTokenParts,
      @Nullable AttributeFactory factory,
      TokenPattern pattern,
      TokenNestedPattern... nested) {
    super((factory == null) ? Tokenizer.DEFAULT_TOKEN_ATTRIBUTE_FACTORY : factory);
    this.maxTokenParts = Math.max(1, maxTokenParts);

    this.nestedPatterns = Objects.requireNonNull(nested);
    group = pattern.group;
    // Bound to an empty string here; reset() rebinds it to the real text.
    matcher = pattern.pattern.matcher("");

    // Only non-negative groups are checked against the pattern's group count.
    if (group >= 0 && group > matcher.groupCount()) {
      throw new IllegalArgumentException("invalid group specified: pattern only has: "
          + matcher.groupCount() + " capturing groups");
    }
  }
  
  @Override
  public final boolean incrementToken() {
    if(matchAheadTokens()) {
      setNextToken(curToken);
      return true;
    } else {
      // discard tokens at the end
      clearAttributes();
      return false;
    }
  }
  
  /**
   * Keeps one token of lookahead so setNextToken can publish the following token's bounds. On the
   * first call curToken is null, so the fetched token is promoted and another is fetched.
   */
  public boolean matchAheadTokens() {
    prevToken = curToken;
    curToken = nextToken;
    nextToken = null;
    nextToken = nextMatch();
   
    if(curToken != null)
      return true;
    
    curToken = nextToken;
    if(curToken == null)
      return false;
    
    nextToken = nextMatch();

    return true;
  }
  
  /** token longer than one char is independent;
   * single char is independent only if it is a letter or digit (not '_')
   * start and end is index in whole buffer
   */
  protected boolean isIndependentToken(int start, int end) {
    int size = end - start;
    if(size > 1) return true;
    char c = wholeText.charAt(start);
    if(c == '_') return false;
    if(Character.isLetterOrDigit(c)) return true;
    return false;
  }
  
	/**
	 * find subtokens
	 * subparts added to nestedTokens. 
	 * Nothing added if the first part equals the whole token;
   * parts cleared if parts count greater than maximum tokens
   * (when not only nested tokens)
	 * 
	 * @param nestedTokens target for found parts as tokens
	 * @param np pattern for search parts
	 * @param start of subparts (included)
	 * @param end of subparts (excldued)
	 */
  protected void fillNestedTokens(List<Token> nestedTokens, TokenNestedPattern np, int start, int end) {
    Matcher matcher = np.pattern.matcher(wholeText);
		int partStart;
    int partEnd;
    boolean onlyNestedTokens = np.onlyNestedTokens;
    
		// find(start) resets this matcher and searches from the token start. A match may begin at
		// or after end, which the loop checks.
		if(!matcher.find(start)) 
      return;
    
    partStart = matcher.start(np.group);
    partEnd = matcher.end(np.group);

    // A first part starting at the token start and reaching its end would repeat the token, so no
    // parts are produced.
    if(partStart == start && partEnd >= end) {
      // parts equals token
      return;
    }
    
		// Continues only while the last part ended inside the token. A part crossing end is
		// clipped to end and is the last one.
		do {
      partStart = matcher.start(np.group);
      partEnd = matcher.end(np.group);
      
      if(partStart >= end) {
        break;
      }
      
      if(partEnd > end) {
        partEnd = end;
      }
      
      addNextNestedPart(nestedTokens, onlyNestedTokens, 
          partStart, partEnd, start, end);
    } while(partEnd < end && matcher.find());
    
    if(onlyNestedTokens) {
      // add from addNestedPart()
      return;
    }
    
    // if shildren count greater than maxTokenParts, clear and parent only token
    if (nestedTokens.size() > maxTokenParts) {
      nestedTokens.clear(); 
      return;
    }
  }
  
  /** 
   * add next nested part to specified list if part not rejected:
   * if isIndependentToken(partStart, partEnd) return false.
   */
  protected void addNextNestedPart(List<Token> nestedTokens, 
      boolean onlyNestedTokens, int partStart, int partEnd, int start, int end) {
    if(isIndependentToken(partStart, partEnd)) {      
      // 0 stacks the part on the parent's position. 1 gives each part its own position when parts
      // replace the parent.
      int step = onlyNestedTokens ? 1 : 0;
      nestedTokens.add(new Token(partStart, partEnd, step));   
    }
  }
  
  protected Token nextMatch() {
    // Buffered parts are drained before the main matcher advances. Once drained, the list is
    // emptied.
    if(iNestedToken >= 0) {
      if(iNestedToken < nestedTokens.size()) {
        return nestedTokens.get(iNestedToken++);
      }
      
      nestedTokens.clear();
      iNestedToken = -1;
    }

	  while(matcher.find()) {
      final int start = matcher.start(group);
      final int end = matcher.end(group);
      // Empty group matches are skipped.
      if(start == end) 
        continue;

      if(!isIndependentToken(start, end)) 
        continue;
      
      if(nestedPatterns.length == 0) {
        return new Token(start, end, 1);
      }
      
      Token token = new Token(start, end, 1);
      
      // A pattern applies only if its parentGroup took part in the match and spans exactly the
      // token. A pattern that applies but whose token is too long to split does not break, so
      // later patterns are still tried.
      for(TokenNestedPattern np : nestedPatterns) {
        int s = matcher.start(np.parentGroup);
        if(s >= 0) { // group found 
          int e = matcher.end(np.parentGroup);
          if(s == start && e == end) {
            int tokenLen = end - start;
            // Tokens longer than allowedMaxLength are dropped, and the search moves to the next
            // match.
            if(tokenLen > np.allowedMaxLength) {
              token = null; // skip this token
              break;
            }
            if(tokenLen <= np.maxLengthToSplit) {
              // With onlyNestedTokens and no accepted parts, the token yields nothing.
              if(np.onlyNestedTokens) {
                token = null;
              }
              fillNestedTokens(nestedTokens, np, start, end);
              // When the parent is kept it is returned now, and its parts follow on later calls.
              if(nestedTokens.size() > 0) {
                iNestedToken = 0;    
                if(np.onlyNestedTokens) {
                  token = nestedTokens.get(iNestedToken++);
                }
              }
              break;
            }
          }
        }
      }
      
      if(token != null) {
        return token;
      }
	  }
    
    return null;
  }
  
  /** 
   * Set the attributes to the next token.
   */
  protected void setNextToken(Token t) {
    clearAttributes();
    
    termAtt.setEmpty().append(wholeText, t.start, t.end);
    
    // Offsets go through correctOffset so they map back to the original input. The behind and
    // ahead bounds below stay raw indices into wholeText.
    final int startOffset = correctOffset(t.start);
    final int endOffset = correctOffset(t.end);
    
    offsetAtt.setOffset(startOffset, endOffset);
    posIncAtt.setPositionIncrement(t.posInc);
    
    if(prevToken != null) {
      behindTokenAtt.setBehindToken(prevToken.start, prevToken.end);
    }
    
    if(nextToken != null) {
      aheadTokenAtt.setAheadToken(nextToken.start, nextToken.end);
    }    
  }

  @Override
  public void end() throws IOException {
    super.end();
    // set final offset
    final int ofs = correctOffset(wholeText.length());
    offsetAtt.setOffset(ofs, ofs);
  }

  @Override
  public void close() throws IOException {
    try {
      super.close();
    } finally {
      // release buffern
      if (wholeText instanceof StringBuilder) {
        StringBuilder sb = (StringBuilder) wholeText;
        sb.setLength(0);
        sb.trimToSize();
      }
    }
  }

  @Override
  public void reset() throws IOException {
    super.reset();
    fillBuffer(input);
    this.matcher.reset(wholeText);
    
    iNestedToken = -1;
    nestedTokens.clear();
    prevToken = null;
    curToken = null;
    nextToken = null;
  }
  
  /** 
   * fill extendible buffer from input.
   */
  private void fillBuffer(Reader input) throws IOException {
    StringBuilder sb = null;
    
    // A reader that is itself a CharSequence is used directly as the text.
    if(input instanceof CharSequence) {
      // return source CharSequence as all buffer
      wholeText = (CharSequence) input;
      return;
    } 
    
    // The builder from a previous reset is reused. A caller's CharSequence is never written into,
    // because a new builder is made instead.
    if (wholeText instanceof StringBuilder) {
      sb = (StringBuilder) wholeText;
    } else {
      sb = new StringBuilder();
      wholeText = sb;
    }
    
    sb.setLength(0); // ignore old buffer
    
    int len;
    while ((len = input.read(buffer)) > 0) {
      sb.append(buffer, 0, len);
    }          
  }  
    
  /** holder for merege regex.Matcher with his parts and current state */  
  public static class NestedMatcher {
    @NotNull
    Matcher matcher;
    int start;
    int end;
    int group;
  }

  @Dto
  protected static class Token {
    int start;
    int end;
    int posInc;
    
    Token(int start, int end, int posInc) {
      this.start = start;
      this.end = end;
      this.posInc = posInc;
    }
  
  }  
  
}
