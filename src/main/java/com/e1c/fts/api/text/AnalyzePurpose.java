package com.e1c.fts.api.text;

import com.e1c.meta.Immutable;

/**
 * What an analyzer is for, as a set of bit flags: indexing or query, strict or stemming.
 * Not an enum, so that a value can be rebuilt from its {@link #flags()}.
 */
@Immutable
public class AnalyzePurpose {

	public static final AnalyzePurpose Strict = new AnalyzePurpose(1);
	public static final AnalyzePurpose Stemming = new AnalyzePurpose(2);
	public static final AnalyzePurpose Indexing = new AnalyzePurpose(4);
	public static final AnalyzePurpose Query = new AnalyzePurpose(8);

	public static final AnalyzePurpose StrictIndexing = new AnalyzePurpose(Strict.flags | Indexing.flags);
	public static final AnalyzePurpose StrictQuery = new AnalyzePurpose(Strict.flags | Query.flags);
	public static final AnalyzePurpose StemIndexing = new AnalyzePurpose(Stemming.flags | Indexing.flags);
	public static final AnalyzePurpose StemQuery = new AnalyzePurpose(Stemming.flags | Query.flags);

	/** Names of the bits, lowest bit first. */
	private static final String[] names = { "Strict", "Stemming", "Indexing", "Query" };

	private final int flags;

	public AnalyzePurpose(int flags) {
		this.flags = flags;
	}

	/** The raw bit set. */
	public int flags() {
		return flags;
	}

	/** True when all bits of {@code other} are set here. */
	public boolean hasExact(AnalyzePurpose other) {
		return (flags & other.flags) == other.flags;
	}

	/** The names of the set bits joined with '|', or the number when none is known. */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < names.length; i++) {
			if ((flags & (1 << i)) != 0) {
				if (sb.length() > 0) sb.append('|');
				sb.append(names[i]);
			}
		}
		return sb.length() > 0 ? sb.toString() : Integer.toString(flags);
	}
}
