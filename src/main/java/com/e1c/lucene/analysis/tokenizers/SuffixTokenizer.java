/*
 * Tokenizer that turns accepted nested parts into suffixes of the enclosing token. Each accepted
 * part is stretched to the token's end and stacked at the token's position, unless nested-only
 * output is requested. Constructors forward the scanner factory and nested scanners to
 * CustomTokenizer.
 */
package com.e1c.lucene.analysis.tokenizers;

import java.util.List;

import org.apache.lucene.util.AttributeFactory;

public class SuffixTokenizer extends CustomTokenizer {
    
	public SuffixTokenizer(ITokenScannerFactory scannerFactory, TokenNestedScanner... tokenNestedScanners) {
		this(CustomTokenizer.DEFAULT_TOKEN_ATTRIBUTE_FACTORY, scannerFactory, tokenNestedScanners);
	}
	
    public SuffixTokenizer(int maxTokenParts, ITokenScannerFactory scannerFactory, TokenNestedScanner... tokenNestedScanners) {
    	super(maxTokenParts, CustomTokenizer.DEFAULT_TOKEN_ATTRIBUTE_FACTORY, scannerFactory, tokenNestedScanners);
    }

    /**
     * Passes 8 as the part limit, which the first constructor also inherits.
     */
    public SuffixTokenizer(AttributeFactory factory, ITokenScannerFactory scannerFactory, TokenNestedScanner... tokenNestedScanners) {
    	super(8, factory, scannerFactory, tokenNestedScanners);
    }

    @Override
    protected void addNextNestedPart(List<FoundToken> token_parts, boolean onlyNestedTokens, FoundToken part, int token_start, int token_end) {
        if (!isIndependentToken(part)) {
            return;
        }
        if (onlyNestedTokens) {
            part.posInc = 1;
            token_parts.add(part);
            return;
        }
        if (part.start <= token_start) {
            return;
        }
        // Skips one-character suffixes: for token 0..6 and a part at 5, 6-5=1.
        if ((token_end - part.start) <= 1) {
            return;
        }
        // A posInc of 0 stacks the suffix on the whole token, so a part at 3 in 0..6 becomes 3..6.
        part.posInc = 0;
        part.end = token_end;
        token_parts.add(part);
    }
}
