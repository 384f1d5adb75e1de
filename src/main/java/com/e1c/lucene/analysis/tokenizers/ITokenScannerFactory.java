package com.e1c.lucene.analysis.tokenizers;

import com.e1c.meta.IsFactory;

/** factory of token scanners over a range of text */

@IsFactory
public interface ITokenScannerFactory {

	/**
	 * @param text source text
	 * @param start start scanning pos
	 * @param end limit for scanning pos
	 */
	ITokenScanner createTokenScanner(CharSequence text, int start, int end);

}
