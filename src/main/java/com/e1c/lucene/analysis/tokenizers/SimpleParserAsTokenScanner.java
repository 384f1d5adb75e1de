/*
 * Turns a parser into a token scanner that walks text from start to end and yields one token for
 * each positive parse length.
 */
package com.e1c.lucene.analysis.tokenizers;

import com.e1c.core.exception.ErrorTools;
import com.e1c.core.text.parsers.ISimpleParser;

public class SimpleParserAsTokenScanner implements ITokenScanner {

	protected ISimpleParser parser;
	protected CharSequence text;
	protected int start;
	protected int end;
	protected int cur;
	
	public SimpleParserAsTokenScanner(ISimpleParser parser, 
			CharSequence text, int start, int end) {
		this.parser = parser;
		this.text = text;
		this.start = start;
		this.end = end;
		this.cur = start;
	}

	@Override
	public FoundToken nextToken() {
    // negative result - count of chars to skip, zero - no more tokens
    int n = 0;
  	try {
  	  n = parser.parse(text, cur, end);
      // A result of -3 moves cur from 5 to 8, and parsing retries there.
      while(n < 0) {
      	cur += -n;
      	n = parser.parse(text, cur, end);
      }
    } catch (Exception e) {
      throw ErrorTools.smartWrap(e);
    }
    
    if(n == 0)
    	return null;
    
    // The token gets type -1; cur moves to its end, so the next call resumes after it.
    FoundToken token = new FoundToken(cur, cur + n, -1, 1);
    cur += n;  
    return token;
	}

}
