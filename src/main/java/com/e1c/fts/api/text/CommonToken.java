package com.e1c.fts.api.text;

import com.e1c.meta.Immutable;

/**
 * A query token with the characters around it in the query text.
 */
@Immutable
public class CommonToken {

	/** The character before the token, a space when unknown. */
	public final char behind;
	public final String token;
	/** The character after the token, a space when unknown. */
	public final char ahead;
	public final TokenFlags flags;

	public CommonToken(char behind, String token, char ahead, TokenFlags flags) {
		this.behind = behind;
		this.token = token;
		this.ahead = ahead;
		this.flags = flags;
	}

	/** A token standing apart, with spaces around it. */
	public CommonToken(String token, TokenFlags flags) {
		this(' ', token, ' ', flags);
	}

	public boolean isEmpty() {
		return token.isEmpty();
	}

	/** The token text, as a phrase query takes its terms. */
	@Override
	public String toString() {
		return token;
	}
}
