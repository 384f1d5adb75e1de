/*
 * Immutable settings for one nested regex split: the inherited pattern and group, plus a parent
 * group, split and length limits, and a nested-only flag. The shorter constructors delegate to the
 * full one, defaulting allowedMaxLength to 10240 and onlyNestedTokens to false.
 */
package com.e1c.lucene.analysis.tokenizers;

import com.e1c.meta.Dto;

import java.util.regex.Pattern;

@Dto
public class TokenNestedPattern extends TokenPattern {
	
	public final int parentGroup;
	public final int maxLengthToSplit;
	public final int allowedMaxLength;
	public final boolean onlyNestedTokens;
	
	public TokenNestedPattern(int parentGroup, Pattern pattern, int group, int maxLengthToSplit) {
		this(parentGroup, pattern, group, maxLengthToSplit, 10240, false);
	}

	public TokenNestedPattern(int parentGroup, Pattern pattern, int group, int maxLengthToSplit, boolean onlyNestedTokens) {
		this(parentGroup, pattern, group, maxLengthToSplit, 10240, onlyNestedTokens);
	}

	public TokenNestedPattern(int parentGroup, Pattern pattern, int group, int maxLengthToSplit, int allowedMaxLength) {
		this(parentGroup, pattern, group, maxLengthToSplit, allowedMaxLength, false);
	}

	public TokenNestedPattern(int parentGroup, Pattern pattern, int group, int maxLengthToSplit, int allowedMaxLength, boolean onlyNestedTokens) {
		super(pattern, group);
		this.parentGroup = parentGroup;
		this.maxLengthToSplit = maxLengthToSplit;
		this.allowedMaxLength = allowedMaxLength;
		this.onlyNestedTokens = onlyNestedTokens;
	}
	
	/**
	 * Returns the parent groups in the same order as source, so result[i] belongs to source[i]; an
	 * empty source gives an empty array.
	 */
	public static int[] selectParentGroups(TokenNestedPattern[] source) {
		int[] result = new int[source.length];
		for (int i = 0; i < source.length; i++) {
			result[i] = source[i].parentGroup;
		}
		return result;
	}	
}
