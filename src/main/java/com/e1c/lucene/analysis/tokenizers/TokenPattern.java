/*
 * Immutable pairing of a compiled regex with a capture group index; TokenNestedPattern extends it.
 */
package com.e1c.lucene.analysis.tokenizers;

import com.e1c.meta.Dto;

import java.util.regex.Pattern;

@Dto
public class TokenPattern {
	
	public final Pattern pattern;
	public final int group;
	
	public TokenPattern(Pattern pattern, int group) {
		this.pattern = pattern;
		this.group = group;
	}
}
