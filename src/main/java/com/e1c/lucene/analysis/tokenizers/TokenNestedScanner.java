/*
 * Immutable settings that pair a scanner factory with split and length limits and a nested-only
 * flag. SuffixTokenizer accepts these as its nested scanners.
 */
package com.e1c.lucene.analysis.tokenizers;

import com.e1c.meta.Dto;

@Dto
public class TokenNestedScanner {
	
	public final ITokenScannerFactory scannerFactory;
	public final int maxLengthToSplit;
	public final int allowedMaxLength;
	public final boolean onlyNestedTokens;
	
	public TokenNestedScanner(ITokenScannerFactory scannerFactory, int maxLengthToSplit) {
		this(scannerFactory, maxLengthToSplit, 10240, false);
	}

	public TokenNestedScanner(ITokenScannerFactory scannerFactory, int maxLengthToSplit, boolean onlyNestedTokens) {
		this(scannerFactory, maxLengthToSplit, 10240, onlyNestedTokens);
	}

	public TokenNestedScanner(ITokenScannerFactory scannerFactory, int maxLengthToSplit, int allowedMaxLength) {
		this(scannerFactory, maxLengthToSplit, allowedMaxLength, false);
	}

	/**
	 * The other constructors reach this one, filling in allowedMaxLength as 10240 and
	 * onlyNestedTokens as false when they are omitted.
	 */
	public TokenNestedScanner(ITokenScannerFactory scannerFactory, int maxLengthToSplit, int allowedMaxLength, boolean onlyNestedTokens) {
		this.scannerFactory = scannerFactory;
		this.maxLengthToSplit = maxLengthToSplit;
		this.allowedMaxLength = allowedMaxLength;
		this.onlyNestedTokens = onlyNestedTokens;
	}
}
