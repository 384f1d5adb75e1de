package com.e1c.lucene.text;

import com.e1c.base.text.TextSegment;
import com.e1c.core.exception.ErrorTools;
import com.e1c.fts.api.text.HighlightedFragment;
import com.e1c.lucene.search.IDocRef;

import java.io.IOException;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.highlight.Encoder;
import org.apache.lucene.search.highlight.Formatter;
import org.apache.lucene.search.highlight.HighlighterEx;
import org.apache.lucene.search.highlight.HighlighterParams;
import org.apache.lucene.search.highlight.SimpleHTMLFormatter;
import org.apache.lucene.search.highlight.TextFragmentEx;

/**
 * Extended fragment finder with integrated title.
 * 
 * <p>A reference name found before a fragment is prepended to the returned fragment.
 */
public class TextFragmentFinderEx extends TextFragmentFinder {

	/** Special character that marks the start of a reference name. */
	protected final static char StartAttr = (char) 8203;

	public TextFragmentFinderEx(FragmentConfig fragCfg, Analyzer analyzer, Encoder encoder) {
		super(fragCfg, analyzer, encoder);
	}

	@Override
	protected ITextFragmentFinder createHighlighter(Query query, String fieldName) {
		HighlighterParams params = new HighlighterParams(fieldName);
		params.mergeContiguousFragments = fragCfg.mergeFragments;
		params.maxDocCharsToAnalyze = fragCfg.maxDocCharsToAnalyze;
		params.maxNumFragments = fragCfg.maxNumFragments;
		params.fragmentSize = fragCfg.fragmentSize;

		Formatter formatter = new SimpleHTMLFormatter(fragCfg.preTag, fragCfg.postTag);
		final HighlighterEx highlighter = new HighlighterEx(params, analyzer, query, encoder, formatter);

		return new ITextFragmentFinder() {
			@Override
			public HighlightedFragment[] findFragments(IDocRef docRef, Query query) {
				String text = fieldReader.getTextPart(docRef, fieldName, 0, fragCfg.maxDocCharsToAnalyze);
				if (text == null || text.isEmpty())
					return new HighlightedFragment[0];
				try {
					return convertTextFragments(text, highlighter.getBestTextFragments(docRef.getReader(), docRef.docNum(), text));
				} catch (IOException e) {
					throw ErrorTools.smartWrap(e);
				}
			}
		};
	}
	
	/**
	 * Converts {@link TextFragmentEx} to {@link HighlightedFragment}.
	 * A reference name preceding a fragment is included into it.
	 */
	public HighlightedFragment[] convertTextFragments(String originalText, TextFragmentEx[] textFragments) {
		HighlightedFragment[] seg = new HighlightedFragment[textFragments.length];
		for (int i = 0; i < seg.length; ++i) {
			seg[i] = convertFragment(textFragments[i], originalText);
		}
		return seg;
	}

	/**
	 * Converts {@link TextFragmentEx} to {@link HighlightedFragment}.
	 * A reference name preceding the fragment is included into it.
	 */
	public HighlightedFragment convertFragment(TextFragmentEx frag, String originalText) {
		HighlightedFragment hFrag = new HighlightedFragment(frag.getStartPosInMarkedUpText(), frag.getEndPosInMarkedUpText() - frag.getStartPosInMarkedUpText(), frag.getMarkedUpTextPart());
		TextSegment name = findReferenceName(originalText, frag.getOriginalStart(), frag.getOriginalEnd());
		if (name != null) {
			hFrag = addReferenceName(name, hFrag, frag.getOriginalStart(), frag.getOriginalEnd());
		}
		return hFrag;
	}

	/**
	 * Returns fragment with the reference name included in it if needed.
	 * If the name overlaps the fragment start, the part before the fragment is prepended to the fragment content.
	 * Otherwise the name followed by ": ..." is added before the fragment content.
	 */
	protected HighlightedFragment addReferenceName(TextSegment refName, HighlightedFragment frag, int fragOriginalStart, int fragOriginalEnd) {
		if (refName.start >= fragOriginalStart)
			return frag;

		if (refName.intEnd() > fragOriginalStart) {
			// include the start marker when it directly precedes the name
			int sep = refName.behindChar('\0') == StartAttr ? -1 : 0;
			TextSegment part = (TextSegment) refName.subSequence(sep, fragOriginalStart - refName.start);
			if (frag.start >= part.length()) {
				// Title (or part) fits into fragment as prefix
				return new HighlightedFragment(frag.start - part.length(), frag.length + part.length(), frag.source);
			}
			StringBuilder sb = new StringBuilder();
			sb.append(part.source, part.start, part.intEnd());
			sb.append(frag.source, frag.start, frag.intEnd());
			return new HighlightedFragment(0, sb.length(), sb);
		}
		StringBuilder sb = new StringBuilder();
		sb.append(StartAttr);
		sb.append(refName);
		sb.append(": ...");
		sb.append(frag.source, frag.start, frag.intEnd());
		return new HighlightedFragment(0, sb.length(), sb);
	}

	/**
	 * Searches for Reference Name before {@code fragmentStart}, after last match of {@link #StartAttr}.
	 * If name is found, returns {@link TextSegment} containing the reference name without trailing ':' character.
	 */
	public TextSegment findReferenceName(String originalText, int fragmentStart, int fragmentEnd) {
		if (fragmentStart >= fragmentEnd || fragmentEnd > originalText.length())
			return null;
		int iStart = originalText.lastIndexOf(StartAttr, fragmentStart);
		if (iStart < 0)	
			return null;
		iStart++;
		final int maxLen = 128;
		int iEnd = Math.min(fragmentEnd, iStart + maxLen);
		int len = 0;
		char endChar = ':';

		for (int i = iStart; i < iEnd; ++i) {
			char ch = originalText.charAt(i);
			if (ch == endChar) {
				len = i - iStart;
				break;
			}
			if (!Character.isLetterOrDigit(ch) && ch != ' ')
				break;
		}
		if (len == 0)
			return null;

		return TextSegment.of(iStart, len, originalText);
	}
}
