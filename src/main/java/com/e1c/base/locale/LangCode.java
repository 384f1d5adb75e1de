package com.e1c.base.locale;

/**
 * A language code such as "ru" or "en"; the empty code stands for no language.
 */
public class LangCode {

	public static final LangCode Empty = new LangCode("");

	public final String code;

	public LangCode(String code) {
		this.code = code == null ? "" : code;
	}

	public static LangCode of(String code) {
		return code == null || code.isEmpty() ? Empty : new LangCode(code);
	}

	public boolean isEmpty() {
		return code.isEmpty();
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof LangCode && ((LangCode)other).code.equals(code);
	}

	@Override
	public int hashCode() {
		return code.hashCode();
	}

	@Override
	public String toString() {
		return isEmpty() ? "<empty>" : code;
	}
}
