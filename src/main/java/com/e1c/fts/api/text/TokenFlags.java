package com.e1c.fts.api.text;

import com.e1c.meta.Immutable;

/**
 * What a query token is, as a set of bit flags (see {@code ITokenAnalyzer}).
 * A kind of term ({@link #Word}, {@link #Abbr}, {@link #Number}) has the {@link #Term} bit;
 * {@link #Prefix} and {@link #Wildcard} have the {@link #Pattern} bit and not the {@link #Term} one;
 * {@link #Complex} and {@link #Digits} are added to the others.
 */
@Immutable
public class TokenFlags {

	/** Not a token: empty, too long or with spaces. */
	public static final TokenFlags None = new TokenFlags(0);
	/** A plain term, matched as it is. */
	public static final TokenFlags Term = new TokenFlags(1);
	/** A token with wildcard characters. */
	public static final TokenFlags Pattern = new TokenFlags(2);
	/** {@code word*}: a prefix. */
	public static final TokenFlags Prefix = new TokenFlags(Pattern.flags | 4);
	/** {@code *} or {@code ?} inside the token. */
	public static final TokenFlags Wildcard = new TokenFlags(Pattern.flags | 8);
	/** Letters only (with inner dashes or apostrophes). */
	public static final TokenFlags Word = new TokenFlags(Term.flags | 16);
	/** An abbreviation: letters only, several of them upper case. */
	public static final TokenFlags Abbr = new TokenFlags(Word.flags | 32);
	/** A number: digits with inner dots or a leading dot. */
	public static final TokenFlags Number = new TokenFlags(Term.flags | 64);
	/** Has digits. */
	public static final TokenFlags Digits = new TokenFlags(128);
	/** Has an inner dash. */
	public static final TokenFlags Complex = new TokenFlags(256);

	private final int flags;

	private TokenFlags(int flags) {
		this.flags = flags;
	}

	/** The union of these flags and {@code other}. */
	public TokenFlags or(TokenFlags other) {
		return new TokenFlags(flags | other.flags);
	}

	/** True when all bits of {@code other} are set here. */
	public boolean hasExact(TokenFlags other) {
		return (flags & other.flags) == other.flags;
	}
}
