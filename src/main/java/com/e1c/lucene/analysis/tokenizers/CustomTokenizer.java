package com.e1c.lucene.analysis.tokenizers;

import com.e1c.core.text.StrReader;
import com.e1c.lucene.analysis.tokenattributes.AheadTokenAttribute;
import com.e1c.lucene.analysis.tokenattributes.AheadTokenAttributeSupport;
import com.e1c.lucene.analysis.tokenattributes.BehindTokenAttribute;
import com.e1c.meta.Nullable;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.apache.lucene.analysis.Tokenizer;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.analysis.tokenattributes.OffsetAttribute;
import org.apache.lucene.analysis.tokenattributes.PositionIncrementAttribute;
import org.apache.lucene.util.AttributeFactory;

/**
 * Emits tokens found by the scanner over the whole input text. A token may be split into nested
 * parts by the scanner in nestedPatterns at the token's type index. The previous and next token
 * bounds are published through the behind and ahead attributes.
 */
public class CustomTokenizer extends Tokenizer implements AheadTokenAttributeSupport {

  protected final CharTermAttribute termAtt = addAttribute(CharTermAttribute.class);
  protected final OffsetAttribute offsetAtt = addAttribute(OffsetAttribute.class);
  protected final PositionIncrementAttribute posIncAtt = addAttribute(PositionIncrementAttribute.class);
  protected final AheadTokenAttribute aheadTokenAtt = addAttribute(AheadTokenAttribute.class);
  protected final BehindTokenAttribute behindTokenAtt = addAttribute(BehindTokenAttribute.class);
  
  protected final char[] buffer = new char[8192];
  protected CharSequence wholeText;
  
  protected FoundToken prevToken;
  protected FoundToken curToken;
  protected FoundToken nextToken;
  
  protected TokenNestedScanner[] nestedPatterns;

  protected List<FoundToken> nestedTokens = new ArrayList<>();
  protected int iNestedToken = -1;
  protected final int maxTokenParts;
  
  protected final ITokenScannerFactory scannerFactory;
  protected ITokenScanner tokenScanner = null;

  /** create tokenizer with default maximum of token parts and default attribute factory */
  public CustomTokenizer(
  		ITokenScannerFactory factory,
  		TokenNestedScanner... nested) {
    // Up to 10 nested parts are kept alongside their parent token.
    this(10, Tokenizer.DEFAULT_TOKEN_ATTRIBUTE_FACTORY, factory,
    		nested);
  }

  /** 
   * create custom tokenizer 
   * @param maxTokenParts allowed maximum for nested token parts
   * 	if more than maxTokenParts parts found, perent token not using anymore
   * @param attrFactory AttributeFactory to use, or null for default
   * @param scannerFactory factory for create token scanner
   * @param nested nested scanners, indexed by found token type
   */
  public CustomTokenizer(
      int maxTokenParts,
      @Nullable AttributeFactory attrFactory,
			ITokenScannerFactory scannerFactory,
      TokenNestedScanner... nested) {
    super((attrFactory == null) ? Tokenizer.DEFAULT_TOKEN_ATTRIBUTE_FACTORY : attrFactory);
    // Zero or negative limits become 1, so at least one part is always allowed.
    this.maxTokenParts = Math.max(1, maxTokenParts);

    this.nestedPatterns = Objects.requireNonNull(nested);

    this.scannerFactory = Objects.requireNonNull(scannerFactory);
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
   * first call curToken is null, so the fetched token is promoted and another is fetched. Returns
   * false only when both current and lookahead are exhausted.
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
  protected boolean isIndependentToken(FoundToken token) {
    int size = token.end - token.start;
    if(size > 1) return true;
    char c = wholeText.charAt(token.start);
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
	 * @param np scanner for search parts
	 * @param start of subparts (included)
	 * @param end of subparts (excldued)
	 */
  protected void fillNestedTokens(List<FoundToken> nestedTokens, TokenNestedScanner np, int start, int end) {
  	ITokenScanner scanner = np.scannerFactory.createTokenScanner(wholeText, start, end);
  	FoundToken token = scanner.nextToken();
  	
    if(token == null) return;
    
    // A first part starting at the token start and reaching its end would repeat the token, so no
    // parts are produced.
    if(token.start == start && token.end >= end) {
      // parts equals token
      return;
    }
    while(token != null && token.start < end) {
      // Parts ending inside the range are collected and scanning goes on. The first part reaching
      // or crossing end is clipped to end and stops the loop.
      if(token.end < end) {
    		addNextNestedPart(nestedTokens, np.onlyNestedTokens, token, start, end);
      	token = scanner.nextToken();
        continue;
      }

      if(token.end > end) {
        token.end = end;
      }

  		addNextNestedPart(nestedTokens, np.onlyNestedTokens, token, start, end);

      break;
    }
    
    if(np.onlyNestedTokens) {
      // add from addNestedPart()
      return;
    }
    
    // if shildren count greater than maxTokenParts, clear and parent only token
    if (nestedTokens.size() > maxTokenParts)
      nestedTokens.clear(); 
  }
  
  /** 
   * add next nested part to specified list if part not rejected:
   * if isIndependentToken(part) return false.
   */
  protected void addNextNestedPart(List<FoundToken> nestedTokens, 
      boolean onlyNestedTokens, FoundToken part, int start, int end) {
    if(isIndependentToken(part)) {
      // posInc 0 stacks the part on the parent's position. posInc 1 gives each part its own
      // position when the parts replace the parent.
      part.posInc = onlyNestedTokens ? 1 : 0;
      nestedTokens.add(part);   
    }
  }
  
  protected FoundToken nextMatch() {
    // Buffered parts are drained before the scanner is asked again. Once drained, the list is
    // emptied for the next token.
    if(iNestedToken >= 0) {
      if(iNestedToken < nestedTokens.size()) {
        return nestedTokens.get(iNestedToken++);
      }
      
      nestedTokens.clear();
      iNestedToken = -1;
    }

    FoundToken foundToken = null;
    
	  while((foundToken = tokenScanner.nextToken()) != null) {
      if(foundToken.start == foundToken.end) 
        continue;

      if(!isIndependentToken(foundToken)) 
        continue;
      
      foundToken.posInc = 1;
      
      // A type outside nestedPatterns, or a null entry, means the token is never split.
      if(foundToken.type < 0 || foundToken.type >= nestedPatterns.length)  {
        return foundToken; // no nested pattern, return current token
      }
      
      TokenNestedScanner np = nestedPatterns[foundToken.type];
      if(np == null) {
        return foundToken;
      }

      int tokenLen = foundToken.end - foundToken.start;
      // Tokens longer than allowedMaxLength are dropped. Tokens longer than maxLengthToSplit but
      // within allowedMaxLength are returned unsplit.
      if(tokenLen > np.allowedMaxLength) {
        foundToken = null; // skip this token
      } else if(tokenLen <= np.maxLengthToSplit) {
        fillNestedTokens(nestedTokens, np, foundToken.start, foundToken.end);
        // With onlyNestedTokens and no accepted parts, the token yields nothing and scanning
        // continues.
        if(np.onlyNestedTokens) {
          foundToken = null;
        }
        // When the parent is kept it is returned now, and its parts follow on later calls.
        // Otherwise the first part is returned at once.
        if(nestedTokens.size() > 0) {
          iNestedToken = 0;    
          if(np.onlyNestedTokens) {
            foundToken = nestedTokens.get(iNestedToken++);
          }
        }
      }

      if(foundToken != null) {
        return foundToken;
      }
	  }
    
    return null;
  }
  
  /** 
   * Set the attributes to the next token.
   */
  protected void setNextToken(FoundToken t) {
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
      wholeText = null;
    }
  }

  @Override
  public void reset() throws IOException {
    super.reset();
    fillBuffer(input);

    // The scanner must be created after fillBuffer, because it scans wholeText.
    tokenScanner = scannerFactory.createTokenScanner(wholeText, 0, wholeText.length());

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
  	
  	// A StrReader whose range spans its whole source is used without copying. Any narrower range
  	// falls through to reading the characters.
  	if(input instanceof StrReader) {
  		StrReader sr = (StrReader)input;
			wholeText = sr.getSource();
  		int start = sr.intStart();
      int end = sr.intEnd();

      if(start == 0 && end == wholeText.length()) {
        return;
      } else {
        wholeText = null;
      }
  		// we know about source - 
  		// if it change start or end - fall back to default
  		// scanning algorithm by input stream
  	} 
  	
  	// A reader that is itself a CharSequence is used directly as the text.
  	if(input instanceof CharSequence) {
  		// return source CharSequence as all buffer
  		wholeText = (CharSequence)input;
  		return;
  	} 
  	
  	// The builder from a previous reset is reused. A caller's CharSequence is never written into,
  	// because a new builder is made instead.
  	if (wholeText instanceof StringBuilder) {
  		sb = (StringBuilder)wholeText;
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
    
}
