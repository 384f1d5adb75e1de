package com.e1c.lucene.text;

import com.e1c.base.text.TextSegment;
import com.e1c.core.text.Str;
import com.e1c.fts.api.text.HighlightedFragment;
import com.e1c.fts.api.text.ITextSentenceFragment;
import com.e1c.fts.api.text.NonHighlightedFragment;
import com.e1c.lucene.index.FieldReader;
import com.e1c.lucene.search.IDocRef;
import com.e1c.meta.ReturnNull;

import java.util.Objects;

import org.apache.lucene.search.highlight.Encoder;

/**
 * Tools to get text fragments.
 */
public class TextFragmentTools {
	
	/** Fragment configuration. */
	protected final FragmentConfig fragCfg;
	/** Encoder to escape characters. */
	protected final Encoder encoder;
	protected final ITextSentenceFragment textSentenceFragment;

	protected final FieldReader fieldReader = new FieldReader();

	public TextFragmentTools(FragmentConfig fragCfg, Encoder encoder, ITextSentenceFragment textSentenceFragment) {
		this.fragCfg = Objects.requireNonNull(fragCfg);
		this.encoder = Objects.requireNonNull(encoder);
		this.textSentenceFragment = Objects.requireNonNull(textSentenceFragment);
	}
	
	/**
	 * Concats fragments to a single string.
	 * @param delim Delimiter to use
	 */
	public String concatFragments(String delim, CharSequence[] fragments) {
		// Null or empty input gives an empty string, not a bare delimiter.
		if (fragments == null || fragments.length == 0)
			return "";
		String[] strs = Str.toStrings(fragments, fragment -> fragmentToString(fragment));
		StringBuilder sb = Str.join(delim, strs);
		return sb.toString();
	}

	/**
	 * Concats fragments to a single string.
	 */
	public String concatFragments(CharSequence[] fragments) {
		return concatFragments(fragCfg.delimiter, fragments);
	}

	/**
	 * Extracts title from document text. Title is only plain text show without any highlight or tags.
	 * Title is taken from beginning and cut to nearest sentence in range of {@code fragCfg.fragmentSize / 2}.
	 * 
	 * @return Title fragment, if any, or null
	 */
	@ReturnNull
	public NonHighlightedFragment extractTitle(IDocRef docRef, String field) {
		String content = fieldReader.getTextPart(docRef, field, 0, fragCfg.fragmentSize);
		return extractTitle(content);
	}

	/**
	 * Extracts title from document text. Title is only plain text show without any highlight or tags.
	 * Title is taken from beginning and cut to nearest sentence in range of {@code fragCfg.fragmentSize / 2}.
	 * 
	 * @return Title fragment, if any, or null
	 */
	public NonHighlightedFragment extractTitle(String content) {
		if (content == null || content.length() == 0)
			return null;

		// The title is capped at half the fragment size, e.g. fragmentSize 200 gives at most 100
		// chars, or fewer if content is shorter.
		int titleMaxLen = Math.min(fragCfg.fragmentSize / 2, content.length());
		TextSegment seg = new TextSegment(0, titleMaxLen, content);
		seg = textSentenceFragment.trimRightToWordBound(seg);
		seg = textSentenceFragment.findFragment(seg, titleMaxLen);

		if (seg.isEmpty())
			return null;
		return new NonHighlightedFragment(seg.start, seg.length, seg.source);
	}

	/**
	 * Extracts text fragment of the field starting at {@code start}.
	 * Fragment is trimmed to word bounds and cut to a sentence in range of {@code fragCfg.fragmentSize}.
	 * 
	 * @return Text fragment; empty if none is found
	 * 
	 * @see #extractTitle(IDocRef, String)
	 */
	public NonHighlightedFragment extractFragment(IDocRef docRef, String field, int start) {
		String content = fieldReader.getTextPart(docRef, field, start, fragCfg.fragmentSize);
		// The part read from the field already begins at start, so the extracted fragment is
		// searched from offset 0 of that part.
		return extractFragment(content, 0);
	}

	/**
	 * Extracts text fragment starting at {@code start}.
	 * Fragment is trimmed to word bounds and cut to a sentence in range of {@code fragCfg.fragmentSize}.
	 * 
	 * @return Text fragment; empty if none is found
	 * 
	 * @see #extractTitle(IDocRef, String)
	 */
	public NonHighlightedFragment extractFragment(String content, int start) {
		if (content == null || content.length() == 0)
			return new NonHighlightedFragment(0, 0, content);

		// start must lie within 0..content.length(), otherwise the segment length is negative.
		TextSegment seg = new TextSegment(start, content.length() - start, content);
		// Both ends are trimmed so the fragment neither begins nor ends mid-word; the title only
		// trims the right, as it always starts at 0.
		seg = textSentenceFragment.trimLeftToWordBound(seg);
		seg = textSentenceFragment.trimRightToWordBound(seg);
		seg = textSentenceFragment.findFragment(seg, fragCfg.fragmentSize);
		// When start is 0 the retry would scan the same range again, so the fallback to the first
		// sentence runs only for a positive start.
		if (seg.isEmpty()) {
			// nothing found after start
			if (start > 0) {
				// start from the first sentence
				seg = new TextSegment(content);
				seg = textSentenceFragment.trimRightToWordBound(seg);
				seg = textSentenceFragment.findFragment(seg, fragCfg.fragmentSize);
				if (seg.isEmpty()) {
					return new NonHighlightedFragment(0, 0, content);
				}
				return new NonHighlightedFragment(seg.start, seg.length, seg.source);
			}
			return new NonHighlightedFragment(0, 0, content);
		}
		return new NonHighlightedFragment(seg.start, seg.length, seg.source);
	}

	/**
	 * Converts {@code fragment} to string.
	 */
	public String fragmentToString(CharSequence fragment) {
		if (fragment instanceof String)
			return (String) fragment;
		if (fragment instanceof NonHighlightedFragment)
			return fragmentToString((NonHighlightedFragment) fragment);
		if (fragment instanceof HighlightedFragment)
			return fragmentToString((HighlightedFragment) fragment);
		// A null fragment is matched by no instanceof check and throws NullPointerException here.
		return fragment.toString();
	}

	/**
	 * Converts {@code fragment} to string.
	 */
	public String fragmentToString(HighlightedFragment fragment) {
		return fragment.toString();
	}

	/**
	 * Converts {@code NonHighlightedFragment} to string encoded with the encoder.
	 */
	public String fragmentToString(NonHighlightedFragment fragment) {
		String frag = fragment.toString();
		// Only non-highlighted text goes through the encoder; highlighted fragments are returned
		// by their own toString.
		return encoder.encodeText(frag);
	}
}
