/*
 * Turns free-text phrases and typed values into Lucene queries. A phrase is first split into raw
 * segments by an ITermReader (splitToRawTokens), with zero-length segments holding the place of
 * skipped positions. splitPhraseToTokens then gives each segment flags from the token analyzer and
 * may stem it into prefix, wildcard or exact-term tokens. phraseToQuery and tokenToQuery build a
 * PhraseQuery when every real token is an exact term and fuzzy matching is off, and a
 * SpanNearQuery otherwise. The remaining methods merge queries into boolean MUST, SHOULD, FILTER
 * or MUST_NOT forms and build exact and range queries, bringing mixed value types to one type
 * through ArgConverter priorities, with EmptyQuery marking results that carry no condition.
 */
package com.e1c.lucene.query;

import com.e1c.base.RangeType;
import com.e1c.base.collection.CloseableEnumeration;
import com.e1c.base.collection.ILineList;
import com.e1c.base.collection.IReadList;
import com.e1c.base.convert.IDirectConvert;
import com.e1c.base.exception.UnknownObjectException;
import com.e1c.base.text.TextSegment;
import com.e1c.base.time.IDateTime;
import com.e1c.core.collection.ArrayTools;
import com.e1c.core.collection.IntList;
import com.e1c.core.collection.KnownSize;
import com.e1c.core.collection.LineList;
import com.e1c.core.collection.ReadList;
import com.e1c.core.convert.ConvertNumberToBigDecimal;
import com.e1c.core.convert.ConvertNumberToBigInteger;
import com.e1c.core.convert.ConvertNumberToDouble;
import com.e1c.core.convert.ConvertNumberToFloat;
import com.e1c.core.convert.ConvertNumberToInteger;
import com.e1c.core.convert.ConvertNumberToLong;
import com.e1c.core.convert.ConvertObjectToDate;
import com.e1c.core.convert.ConvertObjectToDateTime;
import com.e1c.core.convert.ConvertSameTypes;
import com.e1c.core.id.UuidTools;
import com.e1c.core.text.Str;
import com.e1c.fts.api.text.AdjustedTerm;
import com.e1c.fts.api.text.CommonToken;
import com.e1c.fts.api.text.ITermReader;
import com.e1c.fts.api.text.ITokenAnalyzer;
import com.e1c.fts.api.text.TokenFlags;
import com.e1c.fts.text.TokenAnalyzer;
import com.e1c.meta.Nullable;
import com.e1c.meta.PassNull;
import com.e1c.meta.ReturnNull;
import com.e1c.meta.Stateless;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.lucene.document.BinaryPoint;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanClause.Occur;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.BoostQuery;
import org.apache.lucene.search.FuzzyQuery;
import org.apache.lucene.search.MatchAllDocsQuery;
import org.apache.lucene.search.MatchNoDocsQuery;
import org.apache.lucene.search.PhraseQuery;
import org.apache.lucene.search.PrefixQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.SynonymQuery;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TermRangeQuery;
import org.apache.lucene.search.WildcardQuery;
import org.apache.lucene.search.spans.SpanMultiTermQueryWrapper;
import org.apache.lucene.search.spans.SpanNearQuery;
import org.apache.lucene.search.spans.SpanQuery;
import org.apache.lucene.search.spans.SpanTermQuery;

/**
 * Query Factory for Query String (free-text).
 * <h3>The process to convert a phrase into a Query Object:</h3>
 * <pre>
 * 1. split the phrase into tokens ({@link #splitPhraseToTokens});
 * 2. convert found tokens ({@link #tokenToQuery}, {@link #convertToken});
 * 3. combine tokens into a phrase or span query ({@link #phraseToQuery});
 * </pre>
 **/
@Stateless
public class QueryFactory
{
		/**
		 * Numeric and date converters that getArgConverter hands out, so that the two bounds of a
		 * range can be coerced to one common type before a range query is built.
		 */
		protected final ConvertNumberToBigDecimal toBigDecimal = new ConvertNumberToBigDecimal();
		protected final ConvertNumberToBigInteger toBigInteger = new ConvertNumberToBigInteger();

		protected final ConvertNumberToDouble  toDouble  = new ConvertNumberToDouble();
		protected final ConvertNumberToFloat   toFloat   = new ConvertNumberToFloat();
		protected final ConvertNumberToInteger toInteger = new ConvertNumberToInteger();
		protected final ConvertNumberToLong    toLong    = new ConvertNumberToLong();
		protected final ConvertObjectToDate	   toDate    = new ConvertObjectToDate();
		protected final ConvertObjectToDateTime toDateTime = new ConvertObjectToDateTime();

		/**
		 * Converter returned for null arguments and for any non-numeric, non-date argument, always
		 * with the lowest priority, -10.
		 */
		protected final ConvertSameTypes<Object> toTheSame = new ConvertSameTypes<>(Object.class);

		/**
		 * Converts queries into span queries and unwraps them again; used when building span-near
		 * queries and when falling back to a boolean conjunction.
		 */
		protected final QueryTools queryTools = new QueryTools();
		/**
		 * Assigns TokenFlags (Term, Prefix, Wildcard, Digits and so on) to each raw token in
		 * splitPhraseToTokens; the flags decide both stemming and the kind of query built.
		 */
		protected final ITokenAnalyzer tokenAnalyzer = new TokenAnalyzer();

		/**
		 * Private copy of the settings, used by every overload that takes no Opt; only the
		 * constructor assigns it.
		 */
		protected final Opt options;

		public QueryFactory()
		{
			this(new Opt());
		}

		public QueryFactory(Opt opt)
		{
			// Copying here means a caller who keeps changing its own Opt after construction does
			// not alter this factory's behaviour.
			this.options = opt.clone();
		}

		/*[Jdoc]
		//--------------------------------------------------------------------------
		//  Splits phrase into terms (perform text analyze only).
		//--------------------------------------------------------------------------
		Parameters:
			termReader - the Term Reader.
			phrase     - phrase to split.

		Returns:
			terms list.

		See also:
			<see cref='#splitPhraseToTokens'>.
		EndJdoc]*/
		public LineList<String> splitToTerms(ITermReader termReader, String phrase)
		{
			// An empty field name is passed to the term reader.
			return splitToTerms(termReader, phrase, "");
		}

		/**
		 * Collects the adjusted terms in order and uses empty strings as placeholders for skipped
		 * positions, which newPhraseQuery later turns into position gaps. A term with step 3 adds
		 * two "" entries and then the term. A term with step 0 adds nothing, and step is
		 * decremented on the term object itself.
		 */
		public LineList<String> splitToTerms(ITermReader termReader, String phrase, String field)
		{
			LineList<String> terms = new LineList<>();

			// Try-with-resources closes the lazy enumeration even if the loop throws.
			try (CloseableEnumeration<AdjustedTerm> en = termReader.getLazyTerms(phrase, 0, phrase.length(), field))
			{
				while (en.hasMoreElements())
				{
					AdjustedTerm term = en.nextElement();

					while (term.step > 1)
					{
						terms.add("");
						--term.step;
					}

					if (term.step == 1)
						terms.add(term.adjusted);
				}
			}

			return terms;
		}

		/**
		 * Widens a segment over any '*' or '?' characters directly next to it on either side, and
		 * returns the same instance when there are none. For source "ab*c?" and segment "c" (start
		 * 3, length 1), the left scan stops at 'b' with s = 2 and the right scan reaches the end
		 * with e = 5, giving a new segment of start 2 and length 3, "*c?".
		 */
		protected TextSegment expandSegmentToPattern(TextSegment seg)
		{
			CharSequence str = seg.source;
			int s = seg.start;

			for (; s > 0; --s)
			{
					char c = str.charAt(s - 1);
					if (c != '*' && c != '?') break;
			}

			boolean expandLeft = s < seg.start;

			int e = seg.intEnd();
			int len = str.length();

			for (; e < len; ++e)
			{
					char c = str.charAt(e);
					if (c != '*' && c != '?') break;
			}

			boolean expandRight = e > seg.intEnd();

			if (!expandLeft && !expandRight)
				return seg;

			return new TextSegment(s, e - s, str);
		}

		public Opt opt()
		{
			// Returns a copy, so changing the result never affects this factory.
			return options.clone();
		}

		/**
		 * Settings for phrase splitting and query building. patternsInPhrase turns on '*'/'?'
		 * handling in splitToRawTokens. slop is added to any slop that gaps produce. A non-null
		 * fuzzy turns off stemming, forces the span path and makes exact terms fuzzy.
		 * minAlphaPrefixLen sets the shortest word that is stemmed and the abbreviation threshold.
		 */
		public static class Opt implements Cloneable
		{
				/**
				 * Off by default, so '*' and '?' reach the term reader unchanged.
				 */
				public boolean patternsInPhrase = false;
				public int     slop             = 0;
				/**
				 * Null means no fuzzy matching; newFuzzyQuery reads an integer part as an edit
				 * count and a fraction below one as a minimum similarity.
				 */
				public Number  fuzzy            = null;
				public int     fuzzyPrefixLen   = 0;

				public int     minAlphaPrefixLen= 2;
				public int     minDigitPrefixLen= 1;

				public boolean doStemming       = true;
				public boolean stemmingAsWildcard = true;

				/**
				 * Fluent setter that returns this, so calls can be chained, as in new
				 * Opt().slop(2).fuzzy(1).
				 */
				public Opt slop(int slop)
				{
					this.slop = slop;
					return this;
				}

				public Opt fuzzy(Number fuzzy)
				{
					this.fuzzy = fuzzy;
					return this;
				}

				public Opt doStemming(boolean doStemming)
				{
					this.doStemming = doStemming;
					return this;
				}

				public Opt patternsInPhrase(boolean patternsInPhrase)
				{
						this.patternsInPhrase = patternsInPhrase;
						return this;
				}

				public Opt()
				{
				}

				/**
				 * Copies all eight fields; a field added to Opt must also be copied here, or
				 * clone() and the factory constructor will silently reset it to its default. The
				 * fuzzy Number reference is shared, not copied.
				 */
				public Opt(Opt c)
				{
						this.doStemming         = c.doStemming;
						this.stemmingAsWildcard = c.stemmingAsWildcard;
						this.patternsInPhrase   = c.patternsInPhrase;
						this.slop               = c.slop;
						this.fuzzy              = c.fuzzy;
						this.fuzzyPrefixLen     = c.fuzzyPrefixLen;
						this.minAlphaPrefixLen  = c.minAlphaPrefixLen;
						this.minDigitPrefixLen  = c.minDigitPrefixLen;
				}

				@Override
				public Opt clone()
				{
						// clone() uses the copy constructor instead of Object.clone, so no
						// CloneNotSupportedException can arise.
						return new Opt(this);
				}
		};

	/**
	 * Matches a run of word characters mixed with at least one '*' or '?': either wildcards
	 * followed by word characters, or word characters followed by a wildcard and then more of
	 * either. "te?t", "foo*" and "*bar" match, while "abc" and a lone "*" do not.
	 * UNICODE_CHARACTER_CLASS lets \w match letters of any script.
	 */
	protected static final Pattern PATTERN = Pattern.compile("[*?]+([\\w_]+[*?]*)+|[\\w_]+[*?]+([\\w_]+[*?]*)*", Pattern.UNICODE_CHARACTER_CLASS);

		/**
		 * Marker subclass that lets callers tell pattern segments from plain text segments by type
		 * alone.
		 */
		public static class PatternSegment extends TextSegment
		{
				public PatternSegment(int start, int length, CharSequence source)
				{
						super(start, length, source);
				}
		};

		/**
		 * Cuts the phrase into alternating plain TextSegments and PatternSegments that together
		 * cover every character with no gaps or overlaps. For "find te?t now" the result is "find
		 * " (0,5), a PatternSegment "te?t" (5,4) and " now" (9,4). An empty phrase gives an empty
		 * list.
		 */
		public LineList<TextSegment> splitPhraseToPatterns(String phrase)
		{
				Matcher matcher = PATTERN.matcher(phrase);

				int prevEnd = 0;

				LineList<TextSegment> segments = new LineList<TextSegment>();

				while(matcher.find())
				{
						int start = matcher.start();
						int end   = matcher.end();

						// Any text between the previous match and this one becomes a plain
						// segment; adjacent matches produce no empty segment between them.
						if (start > prevEnd)
						{
							TextSegment seg = new TextSegment(prevEnd, start - prevEnd, phrase);
							segments.add(seg);
						}

						prevEnd = end;

						PatternSegment pattern = new PatternSegment(start, end - start, phrase);
						segments.add(pattern);
				}
				// Trailing text after the last match is kept as a final plain segment.
				if (prevEnd < phrase.length())
				{
					TextSegment seg = new TextSegment(prevEnd, phrase.length() - prevEnd, phrase);
					segments.add(seg);
				}

				return segments;
		}

		/**
		 * When patternsInPhrase is on, each '?' is replaced by '9' and each '*' by '0' before the
		 * term reader runs. Each replacement is one char for one char, so every offset the reader
		 * reports maps straight back onto the original phrase, where the segments are rebuilt.
		 */
		public LineList<TextSegment> splitToRawTokens(ITermReader termReader, String phrase, Opt opt)
		{
			if (false == opt.patternsInPhrase)
			{
					return splitToRawTokens(termReader, new LineList<TextSegment>(), phrase, 0, phrase.length());
			}
			else
			{
					IntList questions = Str.findAllChars(phrase, '?');
					IntList stars     = Str.findAllChars(phrase, '*');
					// With no wildcard characters present, the substitution is skipped and the
					// plain path is taken.
					if (questions.size() == 0 && stars.size() == 0)
					{
							return splitToRawTokens(termReader, new LineList<TextSegment>(), phrase, 0, phrase.length());
					}

					char[] chars = phrase.toCharArray();

					int len  = questions.size();
					int[] data = questions.data();

					for (int i = 0; i < len; ++i)
					{
						// '?' -> '9'

						chars[data[i]] = '9';
					}

					len  = stars.size();
					data = stars.data();

					for (int i = 0; i < len; ++i)
					{
						// '*' -> '0'

						chars[data[i]] = '0';
					}

					String curedPhrase = new String(chars);

					LineList<TextSegment> tokens = new LineList<>();

					this.splitToRawTokens(termReader, tokens, curedPhrase, 0, curedPhrase.length());

					// restoring

					int s = tokens.size();
					// Rebuilds each segment over the original phrase. A one-character segment
					// whose original character is a lone '*' or '?' becomes a zero-length segment
					// at the same start, so it still takes up one position but yields an empty
					// token later.
					for(int i = 0; i < s; ++i)
					{
						TextSegment phantom = tokens.get(i);

						if (phantom.length == 1)
						{
							char c = phrase.charAt(phantom.start);
							if (c == '*' || c == '?')
							{
								tokens.set(i, new TextSegment(phantom.start, 0, phrase));
								continue;
							}
						}

						TextSegment original = new TextSegment(phantom.start, phantom.length, phrase);
						tokens.set(i, original);
					}

					return tokens;
			}
		}

		/**
		 * Appends segments for each term the reader yields. Terms with step 0 are dropped
		 * entirely. Otherwise step is raised by the standalone '?' groups that countSteps finds
		 * between the previous term's end and this term's start, and one zero-length placeholder
		 * is added for each extra step. prev starts as (0,0), so the first gap is measured from
		 * the start of the phrase.
		 */
		protected LineList<TextSegment> splitToRawTokens(ITermReader termReader, LineList<TextSegment> outTokens, String phrase, int start, int length)
		{
			TextSegment prev = new TextSegment(0, 0, phrase);

			try (CloseableEnumeration<AdjustedTerm> en = termReader.getLazyTerms(phrase, start, length))
			{
					while (en.hasMoreElements())
					{
							AdjustedTerm term = en.nextElement();

							if (term.step==0)
								continue;

							term.step += countSteps(phrase, prev.intEnd(), term.original.start);

							while (term.step > 1)
							{
									// Placeholders are zero-length segments at the term's start,
									// so splitPhraseToTokens turns them into empty tokens that
									// only advance the position.
									outTokens.add(new TextSegment(term.original.start, 0, term.original.source));
									--term.step;
							}

							outTokens.add(term.original);

							prev = term.original;
					}
			}
			return outTokens;
		}

		/**
		 * Counts groups of '?' that stand between whitespace. State 0 is inside a word, state 1 is
		 * after whitespace, and state 2 is inside a '?' group, which counts once whitespace
		 * follows it. For "te ? ?? st" with start 2 and end 8 the characters ' ','?',' ','?','?','
		 * ' give 2. A group not followed by whitespace before end is not counted.
		 */
		public static int countSteps(String phrase, int start, int end)
		{
			// At least three characters (space, '?', space) are needed to count anything, so
			// shorter gaps return 0 at once.
			if (end - start < 3)
				return 0;

			int state = 0, slop = 0;

			while (start < end)
			{
				char c = phrase.charAt(start++);

				if (state == 0)
				{
					// "te|st"

					if (c <= ' ')
						state = 1;
				}
				else if (state == 1)
				{
					// "te |t"

					if (c == '?')
						state = 2;
					else if (c > ' ' && c != '*')
						state = 0;
				}
				else // state == 2
				{
					// "te ?|t"

					if (c <= ' ')
					{
						++slop;
						state = 1;
					}
					else if (c == '?' || c == '*')
					{
						// "te ??* test"
					}
					else
					{
						state = 0;
					}
				}
			}

			return slop;
		}

		/**
		 * Stems one word through the term reader. In wildcard mode a word shorter than
		 * minAlphaPrefixLen is only lowercased. No reader terms gives an empty array, which the
		 * caller turns into an empty placeholder. One term becomes a wildcard-style token, or an
		 * exact Term when stemmingAsWildcard is off.
		 */
		public CommonToken[] wordToStemming(ITermReader termReader, CommonToken word, Opt opt)
		{
			if (opt.stemmingAsWildcard && word.token.length() < opt.minAlphaPrefixLen)
			{
					return new CommonToken[] { toLowerCase(word) };
			}

			ILineList<AdjustedTerm> terms = termReader.getTerms(word.token);

			if (terms.size() == 0)
			{
				return new CommonToken[]{};
			}

			final AdjustedTerm first = terms.get(0);
			if (terms.size() == 1)
			{
				if (opt.stemmingAsWildcard)
				{
						CommonToken result;

						// A stem shorter than the minimum prefix would match too much, so the
						// whole lowercased word is used as a prefix instead.
						if (first.adjusted.length() < opt.minAlphaPrefixLen)
						{
						    result = new CommonToken(word.behind, word.token.toLowerCase(), word.ahead, word.flags.or(TokenFlags.Prefix));
						}
						else
						{
						    result = adjustedTermToWildcardToken(first, null);
						}

						return new CommonToken[]{ result };
				}
				else
				{
						return new CommonToken[] { new CommonToken(first.adjusted, TokenFlags.Term) };
				}
			}

			// With several terms, the first is kept along with any term whose step is positive;
			// other step-0 terms after it are removed before the result array is sized.
			terms.filter(e-> e == first || e.step > 0);

			CommonToken[] result = new CommonToken[terms.size()];

			if (opt.stemmingAsWildcard)
			{
					for (int i=0; i<result.length; ++i)
					{
						AdjustedTerm cur  = terms.get(i);
						// The following term is passed along so adjustedTermToWildcardToken can
						// tell whether the two originals touch or overlap.
						AdjustedTerm next = i + 1 < result.length ? terms.get(i+1) : null;

						result[i] = adjustedTermToWildcardToken(cur, next);
					}
				}
				else
				{
					for (int i=0; i<result.length; ++i)
					{
						result[i] = new CommonToken(terms.get(i).adjusted, TokenFlags.Term);
					}
				}

			return result;
		}

	/**
	 * Runs the same full splitting, analysis and stemming as a whole phrase, so one input string
	 * can yield several tokens.
	 */
	public LineList<CommonToken> convertToken(ITermReader termReader, String token, Opt opt)
	{
			return splitPhraseToTokens(termReader, token, opt);
	}

	public LineList<CommonToken> convertToken(ITermReader termReader, String token)
	{
			return convertToken(termReader, token, this.options);
	}

	/**
	 * Decides whether a token is stemmed. Only Term-flagged tokens qualify, and numbers never do.
	 * A digit-bearing token is excluded when it ends in a digit or is followed by '-' or '_', so
	 * "ab12" stays as is. Abbreviations up to minAlphaPrefixLen+1 characters (3 by default) are
	 * excluded, and any fuzzy setting turns stemming off.
	 */
	public boolean doStemming(CommonToken token, Opt opt)
	{
			if (!opt.doStemming)
				return false;

			if (token.flags.hasExact(TokenFlags.Term))
			{
					if (token.flags.hasExact(TokenFlags.Number))
							return false;

					if (token.flags.hasExact(TokenFlags.Digits))
					{
							if (Character.isDigit(Str.lastChar(token.token)))
								return false;

							if (token.ahead == '-' || token.ahead == '_')
									return false;
					}

					// A letter or digit on either side means the reader split this token out of a
					// longer run of characters.
					if (Character.isLetterOrDigit(token.ahead) || Character.isLetterOrDigit(token.behind))
							// part function detected
							return false;

					if (token.flags.hasExact(TokenFlags.Abbr) && token.token.length() <= opt.minAlphaPrefixLen+1)
							return false;

					if (opt.fuzzy != null)
							return false;

					return true;
			}
			else
			{
					return false;
			}
	}

	public LineList<CommonToken> splitPhraseToTokens(ITermReader termReader, String phrase)
	{
			return splitPhraseToTokens(termReader, phrase, this.options);
	}

	/**
	 * Returns a new token with only the text lowercased; the neighbour characters and flags are
	 * kept.
	 */
	public static CommonToken toLowerCase(CommonToken t)
	{
			return new CommonToken(t.behind, t.token.toLowerCase(), t.ahead, t.flags);
	}

	/**
	 * Turns raw segments into CommonTokens. behind and ahead are the characters next to the
	 * segment, or a space at the phrase edges; stemming and part detection depend on them. Empty
	 * segments become empty None tokens, so positions are kept for the phrase and span builders.
	 */
	public LineList<CommonToken> splitPhraseToTokens(ITermReader termReader, String phrase, Opt opt)
	{
			LineList<TextSegment> rawTokens = splitToRawTokens(termReader, phrase, opt);
			LineList<CommonToken> result = new LineList<>(rawTokens.size());

			for(TextSegment curSeg : rawTokens)
			{
				if (curSeg == null)
				continue;

				char behind = curSeg.behindChar(' ');
				char ahead  = curSeg.aheadChar(' ');

				String token    = curSeg.toString();

				if (token.isEmpty())
				{
						result.add(new CommonToken(behind, "", ahead, TokenFlags.None));
						continue;
				}

				TokenFlags flags = this.tokenAnalyzer.analyseToken(token);

				CommonToken word = new CommonToken(behind, token, ahead, flags);

				if (doStemming(word, opt))
				{
						CommonToken[] wordParts = wordToStemming(termReader, word, opt);

						// Stemming that produced nothing still leaves an empty token, so later
						// words keep their positions.
						if (wordParts.length == 0)
						{
								result.add(new CommonToken(behind, "", ahead, TokenFlags.None));
						}
						else
						{
								result.addAll(wordParts);
						}
				}
				else
				{
						// A prefix token loses its trailing '*', since newPrefixQuery matches by
						// prefix anyway.
						if (flags.hasExact(TokenFlags.Prefix))
						{
								token = Str.trimSuffix(token, "*");
						}
						else if (flags.hasExact(TokenFlags.Wildcard) && isPatternLikeQuestion(token))
						{
								// A pattern whose only wildcard is one trailing '?' is widened to
								// a prefix: "tes?" becomes prefix "tes" and then matches any term
								// starting with "tes", not just four-letter ones.
								token = Str.trimSuffix(token, "?");
								flags = TokenFlags.Prefix;
						}

						result.add(new CommonToken(behind, token.toLowerCase(), ahead, flags));
				}
			}

			return result;
	}

	/**
	 * True only when the last character is '?' and no earlier character is '*' or '?'. The pattern
	 * must not be empty, since its last character is read first; the only caller passes non-empty
	 * tokens.
	 */
	protected final boolean isPatternLikeQuestion(String pattern)
	{
		if (pattern.charAt(pattern.length() - 1) != '?')
			return false;

		int l = pattern.length() - 1;

		for (int i = 0; i < l; ++i)
		{
				char c = pattern.charAt(i);
				if (c == '*' || c == '?')
						return false;
		}
		return true;
	}

	/**
	 * Uses an exact PhraseQuery when every non-empty token is a plain Term and fuzzy matching is
	 * off; anything with prefix, wildcard or fuzzy parts needs span queries. In the phrase path
	 * each list element's string form becomes a term, and empty ones leave position gaps.
	 */
	public Query phraseToQuery(String fieldName, LineList<CommonToken> phrase, Opt opt)
	{
		if (isAllTermQuery(phrase) && opt.fuzzy == null)
		{
				return newPhraseQuery(fieldName, phrase, opt.slop);
		}
		else
		{
				return newSpanNearQuery(fieldName, phrase, opt);
		}
	}

	public Query phraseToQuery(ITermReader termReader, String fieldName, String phrase, Opt opt)
	{
		LineList<CommonToken> tokens = splitPhraseToTokens(termReader, phrase, opt);
		return phraseToQuery(fieldName, tokens, opt);
	}

	public final Query phraseToQuery(ITermReader termReader, String fieldName, String phrase)
	{
		return phraseToQuery(termReader, fieldName, phrase, this.options);
	}

	/**
	 * Matches a hashtag with or without its '#' as synonyms at one position: "#Java" and "Java"
	 * both search "#java" and "java". A bare "#" leaves nothing after the sharp and gives the
	 * empty query.
	 */
	public Query hashTagToQuery(ITermReader termReader, String fieldName, String hashTag)
	{
		String sharpToken;
		String noSharpToken;

		if (hashTag.startsWith("#"))
		{
				sharpToken   = hashTag;
				noSharpToken = hashTag.substring(1);
		}
		else
		{
				noSharpToken = hashTag;
				sharpToken   = "#" + hashTag;
		}

		sharpToken   = sharpToken.toLowerCase();
		noSharpToken = noSharpToken.toLowerCase();

		if (noSharpToken.isEmpty())
			return EmptyQuery.booleanQuery();

		return new SynonymQuery(new Term(fieldName, sharpToken), new Term(fieldName, noSharpToken));
	}

	/**
	 * Like phraseToQuery, except that zero tokens give the empty query and a single token is
	 * turned straight into its own prefix, wildcard, term or fuzzy query with no phrase or span
	 * wrapper.
	 */
	public Query tokenToQuery(ITermReader termReader, String fieldName, String token, Opt opt)
	{
		List<CommonToken> tokens = convertToken(termReader, token, opt);
		if (tokens.size() == 0)
		{
			return EmptyQuery.booleanQuery();
		}
		else if (tokens.size() == 1)
		{
			return tokenToQuery(fieldName, tokens.get(0), opt);
		}
		else if (isAllTermQuery(tokens) && opt.fuzzy == null)
		{
			return newPhraseQuery(fieldName, new ReadList<>(tokens), opt.slop);
		}
		else
		{
			return newSpanNearQuery(fieldName, tokens, opt);
		}
	}

	@ReturnNull
	public Query tokenToQuery(ITermReader termReader, String fieldName, String token)
	{
		return tokenToQuery(termReader, fieldName, token, this.options);
	}

	/**
	 * Null tokens and empty placeholders are ignored, so a list holding only those, or no tokens
	 * at all, counts as all-term.
	 */
	public boolean isAllTermQuery(CommonToken[] tokens)
	{
		for (CommonToken p : tokens)
		{
			if (p == null)
				continue;

			if (p.isEmpty())
				continue;

			if (false == p.flags.hasExact(TokenFlags.Term))
			{
				return false;
			}
		}
		return true;
	}

	public boolean isAllTermQuery(List<CommonToken> tokens)
	{
		for (CommonToken p : tokens)
		{
			if (p == null)
				continue;

			if (p.isEmpty())
				continue;

			if (false == p.flags.hasExact(TokenFlags.Term))
			{
				return false;
			}
		}
		return true;
	}

	/**
	 * count is how many characters the reader's adjustment removed. If the stem starts the
	 * lowercased original, it becomes a Prefix. If it sits inside, a leading '*' is added, plus a
	 * trailing '*' when characters also follow it: original "unhappiness" with stem "happi" gives
	 * count 6 and start 2, and 6 - 2 > 0 yields "*happi*". A stem not found in the original
	 * becomes a Prefix.
	 */
	protected CommonToken adjustedTermToWildcardToken(AdjustedTerm cur, AdjustedTerm next)
	{
			int count = cur.original.length() - cur.adjusted.length();

			if (count > 0)
			{
					String origin = cur.original.toString().toLowerCase();
					int start =  origin.indexOf(cur.adjusted);

					if (start == 0) // begin == 0
					{
							return new CommonToken(cur.adjusted, TokenFlags.Prefix);
					}
					else if (start > 0)
					{
							if (count - start > 0)
							{
									return new CommonToken(Str.concat("*", cur.adjusted, "*"), TokenFlags.Wildcard);
							}
							else
							{
									return new CommonToken("*" + cur.adjusted, TokenFlags.Wildcard);
							}
					}
					else
					{
							return new CommonToken(cur.adjusted, TokenFlags.Prefix);
					}
			}
			else
			{
				// An unshortened term stays exact only when the next term's original starts at or
				// before this one's end; otherwise it becomes a prefix so longer forms still
				// match.
				if (next != null && cur.original.intEnd() >= next.original.start)
				{
					return new CommonToken(cur.adjusted, TokenFlags.Term);
				}
				else
				{
					return new CommonToken(cur.adjusted, TokenFlags.Prefix);
				}
			}
	}

	/**
	 * Picks the exact-match query by the value's runtime type. Number subtypes not listed fall
	 * back to their long value, so a Short 5 becomes a LongExactQuery for 5. Arrays, lists and
	 * read-lists become phrases, byte arrays and UUIDs binary point matches, and anything else its
	 * string form. value must not be null, since the last branch calls toString on it.
	 */
	public Query newExactQuery(String field, Object value)
	{
		if (value instanceof Number)
		{
			if (value instanceof Integer)
			{
				return new IntExactQuery(field, (int)value);
			}
			else if (value instanceof Long)
			{
				return new LongExactQuery(field, (long)value);
			}
			else if (value instanceof Float)
			{
				return new FloatExactQuery(field, (float)value);
			}
			else if (value instanceof Double)
			{
				return new DoubleExactQuery(field, (double)value);
			}
			else if (value instanceof BigInteger)
			{
				return new BigIntegerExactQuery(field, (BigInteger)value);
			}
			else if (value instanceof BigDecimal)
			{
				return new BigDecimalExactQuery(field, (BigDecimal)value);
			}
			else if (value instanceof IDateTime)
			{
				// IDateTime is checked inside the Number branch too, because an implementation
				// that is also a Number would otherwise be taken as a plain long.
				return new DateTimeExactQuery(field, (IDateTime)value);
			}
			else
			{
				return new LongExactQuery(field, ((Number)value).longValue());
			}
		}
		else if (value instanceof String)
		{
			return new TermQuery(new Term(field, (String)value));
		}
		else if (value instanceof String[])
		{
			return newPhraseQuery(field, 0, (String[])value);
		}
		else if (value instanceof List)
		{
			// Unchecked cast: the list's elements are only read and turned into strings by
			// newPhraseQuery.
			return newPhraseQuery(field, new ReadList<Object>((List<Object>)value));
		}
		else if (value instanceof IReadList)
		{
			return newPhraseQuery(field, ((IReadList)value));
		}
		else if (value instanceof IDateTime)
		{
			return new DateTimeExactQuery(field, (IDateTime)value);
		}
		else if (value instanceof Date)
		{
			return new DateExactQuery(field, (Date)value);
		}
		else if (value instanceof byte[])
		{
			return BinaryPoint.newExactQuery(field, (byte[])value);
		}
		else if (value instanceof java.util.UUID)
		{
			// The UUID is turned into bytes so it is matched like any other binary point value.
			return BinaryPoint.newExactQuery(field, UuidTools.toBytes((UUID)value));
		}
		else
		{
			String term = value.toString();
			// An empty string form gives the empty query instead of a term query for "".
			if (Str.isEmpty(term))
				return EmptyQuery.booleanQuery();

			return new TermQuery(new Term(field, term));
		}
	}

	/**
	 * Varargs strings become consecutive positions, with empty strings acting as gaps.
	 */
	public Query newPhraseQuery(String field, int slop, String ...terms)
	{
		return newPhraseQuery(field, new ReadList<Object>(Arrays.asList(terms)), slop);
	}

	public Query newPhraseQuery(String field, List<Object> terms, int slop)
	{
		return newPhraseQuery(field, new ReadList<Object>(terms), slop);
	}

	public Query newPhraseQuery(ITermReader reader, String field, String wholePhrase)
	{
		return newPhraseQuery(reader, field, wholePhrase, 0);
	}

	/**
	 * The term reader splits the whole phrase with an empty field name; empty entries in its
	 * result become position gaps in the phrase.
	 */
	public Query newPhraseQuery(ITermReader reader, String field, String wholePhrase, int slop)
	{
			LineList<String> terms = splitToTerms(reader, wholePhrase);
			return newPhraseQuery(field, terms, slop);
	}

	public Query newPhraseQuery(String field, IReadList terms)
	{
		return newPhraseQuery(field, terms, 0);
	}

	/**
	 * Places each non-empty entry at its list index, so null or empty entries leave holes: ["a",
	 * "", "b"] puts a at 0 and b at 2. One real term gives a TermQuery and ignores slop; none
	 * gives the empty query. The loop bound comes from knownSize(), so the list must report its
	 * size.
	 */
	public Query newPhraseQuery(String field, IReadList terms, int slop)
	{
		PhraseQuery.Builder builder = new PhraseQuery.Builder();

		int size = terms.knownSize();

		int count = 0;

		Term firstTerm = null;

		int pos = 0;

		for (int i = 0; i < size; ++i)
		{
			Object o = terms.get(i);
			String s = o == null ? "" : o.toString();
			if (s.isEmpty())
			{
					pos++;
					continue;
			}

			Term term = new Term(field, s);

			if (firstTerm == null)
				firstTerm = term;

			builder.add(term, pos++);
			++count;
		}

		if (count == 1)
		{
			return new TermQuery(firstTerm);
		}
		else if (count == 0)
		{
			return EmptyQuery.booleanQuery();
		}
		else
		{
			builder.setSlop(slop);
			return builder.build();
		}
	}

	/**
	 * A trailing '*' is removed, so "foo*" and "foo" give the same prefix query.
	 */
	public PrefixQuery newPrefixQuery(String fieldName, String prefix)
	{
		prefix = Str.trimSuffix(prefix,"*");
		Term term = new Term(fieldName, prefix);
		return new PrefixQuery(term);
	}

	public Query tokenToQuery(String fieldName, CommonToken token, Opt opt)
	{
		return tokenToQuery(fieldName, token, opt.fuzzy, opt.fuzzyPrefixLen);
	}

	public Query tokenToQuery(String fieldName, CommonToken token)
	{
		return tokenToQuery(fieldName, token, null, 0);
	}

	/**
	 * Flags are tested in a fixed order: Prefix, then Wildcard, then Term. A token with none of
	 * them, such as a None placeholder, gives the empty query. The fuzzy settings apply only to
	 * Term tokens.
	 */
	public Query tokenToQuery(String fieldName, CommonToken token, @Nullable Number fuzzy, int fuzzyPrefixLen)
	{
		if (token.isEmpty())
		{
			return EmptyQuery.booleanQuery();
		}

		if (token.flags.hasExact(TokenFlags.Prefix))
		{
			return newPrefixQuery(fieldName, token.token);
		}
		else if (token.flags.hasExact(TokenFlags.Wildcard))
		{
			Term term = new Term(fieldName, token.token);
			return new WildcardQuery(term);
		}
		else if (token.flags.hasExact(TokenFlags.Term))
		{
				Term term = new Term(fieldName, token.token);

				if (fuzzy == null)
				{
					return new TermQuery(term);
				}
				else
				{
					return newFuzzyQuery(term, fuzzy, fuzzyPrefixLen);
				}
		}
		else
		{
			return EmptyQuery.booleanQuery();
		}
	}

	public SpanQuery tokenToSpanQuery(String fieldName, CommonToken token, Opt opt)
	{
			return tokenToSpanQuery(fieldName, token, opt.fuzzy, opt.fuzzyPrefixLen);
	}

	public SpanQuery tokenToSpanQuery(String fieldName, CommonToken token)
	{
			return tokenToSpanQuery(fieldName, token, null, 0);
	}

	/**
	 * Mirrors tokenToQuery, but wraps prefix, wildcard and fuzzy queries in
	 * SpanMultiTermQueryWrapper so they can sit inside a SpanNearQuery. Empty results use
	 * EmptyQuery.spanQuery, which the span builders count as gaps.
	 */
	public SpanQuery tokenToSpanQuery(String fieldName, CommonToken token, @Nullable Number fuzzy, int fuzzyPrefixLen)
	{
		if (token.isEmpty())
		{
			return EmptyQuery.spanQuery();
		}

		if (token.flags.hasExact(TokenFlags.Prefix))
		{
			return new SpanMultiTermQueryWrapper<>(newPrefixQuery(fieldName, token.token));
		}
		else if (token.flags.hasExact(TokenFlags.Wildcard))
		{
			Term term = new Term(fieldName, token.token);
			return new SpanMultiTermQueryWrapper<>(new WildcardQuery(term));
		}
		else if (token.flags.hasExact(TokenFlags.Term))
		{
				Term term = new Term(fieldName, token.token);

				if (fuzzy == null)
				{
					return new SpanTermQuery(term);
				}
				else
				{
					FuzzyQuery fq = newFuzzyQuery(term, fuzzy, fuzzyPrefixLen);
					return new SpanMultiTermQueryWrapper<>(fq);
				}
		}
		else
		{
			return EmptyQuery.spanQuery();
		}
	}

	/**
	 * True for characters that separate words: whitespace and punctuation other than '-', '&',
	 * '_', '#' and '@'. So ' ' and '.' return true, while 'a', '5' and '-' return false.
	 */
	public boolean isFuzzyTermSplitter(char c)
	{
	    if (Character.isLetterOrDigit(c))
				return false;

			switch(c)
			{
				case '-':
				case '&':		
				case '_':
				case '#':
				case '@':
					return false;
			}
			return true;
	}

	/**
	 * Builds one span per token. A Term token with fuzzy on gets the fuzzy setting unless it is
	 * joined to its neighbours (a non-splitter on either side) and follows a Pattern token; then a
	 * fuzzy-free copy of opt is made once and reused. Leading empty spans are dropped, and every
	 * later one widens the slop by one.
	 */
	public Query newSpanNearQuery(String fieldName, List<CommonToken> tokens, Opt opt)
	{
		List<Query> spans = new ArrayList<>(tokens.size());

		int innerSlop = 0;

		CommonToken firstToken = null;

		CommonToken prevToken = null;

		boolean needFuzzy = opt.fuzzy != null;

		Opt noFuzzy = null;

		for(CommonToken token : tokens)
		{
				SpanQuery spanQuery = null;

				if (needFuzzy && token.flags.hasExact(TokenFlags.Term))
				{
					boolean termSeparated = isFuzzyTermSplitter(token.behind) && isFuzzyTermSplitter(token.ahead);

					if (termSeparated)
					{
						spanQuery = tokenToSpanQuery(fieldName, token, opt);
					}
					else
					{
						Opt curOpt = opt;

						if (prevToken != null && prevToken.flags.hasExact(TokenFlags.Pattern))
						{
							noFuzzy = noFuzzy == null ? opt.clone().fuzzy(null) : noFuzzy;
							curOpt = noFuzzy;
						}

						spanQuery = tokenToSpanQuery(fieldName, token, curOpt);
					}
				}
				else
				{
						spanQuery = tokenToSpanQuery(fieldName, token, opt);
				}

				prevToken = token;

				if (EmptyQuery.isNullOrEmpty(spanQuery))
				{
					if (spans.isEmpty())
						continue;

					// Gaps after the first real span, trailing ones included, each add one to the
					// allowed distance: tokens a, "", b with slop 0 give an in-order near query of
					// slop 1.
					++innerSlop;
					continue;
				}

				spans.add(spanQuery);

				if (firstToken == null)
					firstToken = token;
		}

		if (spans.size() == 0)
		{
			return EmptyQuery.booleanQuery();
		}
		else if (spans.size() == 1)
		{
			// A single surviving span is rebuilt from its token as a plain query, not as a span.
			return tokenToQuery(fieldName, firstToken, opt);
		}
		else
		{
				return createSpanNearQuery(spans, innerSlop + opt.slop, opt);
		}
	}

	public Query newSpanNearQuery(Iterable<Query> queries, int slop)
	{
		return newSpanNearQuery(queries, slop, this.options);
	}

	/**
	 * Same gap rules as the token version, for finished queries. A query that cannot be turned
	 * into a span is handled like an empty one. When a gap follows two or more spans, they are
	 * first grouped into one nested near query using the slop so far. For A, B, empty, C with slop
	 * 0, near(A,B,0) is formed, innerSlop becomes 1 and the result is near(near(A,B), C, 1).
	 */
	public Query newSpanNearQuery(Iterable<Query> queries, int slop, Opt opt)
	{
		int size = KnownSize.getKnownSize(queries);

		// Falls back to a capacity of 8 when the iterable reports no usable size.
		List<Query> spans = new ArrayList<>(size > 0 ? size : 8);

		int innerSlop = 0;

		Query firstQuery = null;

		boolean grouping = false;

		for(Query q : queries)
		{
			SpanQuery sq = queryTools.tryConvertToSpanQuery(q);

			if (EmptyQuery.isNullOrEmpty(sq))
			{
				if (spans.isEmpty())
					continue;

				if (spans.size() > 1)
				{
					Query sp = createSpanNearQuery(spans, innerSlop + slop, opt);
					spans.clear();
					spans.add(sp);
					grouping = true;
				}

				++innerSlop;

				continue;
			}

			spans.add(sq);

			if (firstQuery == null)
				firstQuery = q;
		}

		if (spans.size() == 0)
		{
			return EmptyQuery.booleanQuery();
		}
		else if (spans.size() == 1)
		{
			// A single span is returned as the nested group when grouping took place, otherwise as
			// the caller's original query, not its span form.
			return grouping ? spans.get(0) : firstQuery;
		}
		else
		{
			return createSpanNearQuery(spans, innerSlop + slop, opt);
		}
	}

	@ReturnNull
	public final Query newSpanNearQuery(int slop, Opt opt, Query... queries)
	{
		return newSpanNearQuery(Arrays.asList(queries), slop, opt);
	}

	@ReturnNull
	public final Query newSpanNearQuery(int slop, Query... queries)
	{
		return newSpanNearQuery(Arrays.asList(queries), slop, this.options);
	}

	/**
	 * Needs every element to be a SpanQuery. If any is not, for example a nested group that itself
	 * fell back to a boolean query, the whole list is unwrapped and joined with MUST, which drops
	 * ordering and slop.
	 */
	protected Query createSpanNearQuery(List<Query> spans, int slop, Opt opt)
	{
		SpanQuery[] spanQueries = new SpanQuery[spans.size()];

		for (int i = 0; i < spanQueries.length; ++i)
		{
			Query q = spans.get(i);

			if (!(q instanceof SpanQuery))
			{
				return combineMustQueries(queryTools.unwrapSpanQueries(spans));
			}
			else
			{
				spanQueries[i] = (SpanQuery)q;
			}
		}

		return createSpanNearQuery(spanQueries, slop, true, opt);
	}

	/**
	 * Always builds an ordered-or-not near query from the given clauses; an empty array gives the
	 * empty query.
	 */
	protected Query createSpanNearQuery(SpanQuery[] clausesIn, int slop, boolean inOrder, Opt opt)
	{
		if (clausesIn.length == 0)
		{
			return EmptyQuery.booleanQuery();
		}
		else
		{
			return new SpanNearQuery (clausesIn, slop, inOrder);
		}
	}

	public Query boostQuery(Query query, float boost)
	{
			return new BoostQuery(query, boost);
	}

	/**
	 * prefixLength is clamped to the term's length in code points, so a supplementary character
	 * counts once.
	 */
	public FuzzyQuery newFuzzyQuery(Term term, Number fuzzyCoeff, int prefixLength)
	{
        String text = term.text();
        int termLen = text.codePointCount(0, text.length());

        prefixLength = Math.min(prefixLength, termLen);

        // a fractional coefficient is a minimum similarity, converted to an edit count
        int numEdits = fuzzyCoeff.intValue();
        // A coefficient of 1 or more is used directly as the edit count; 0.7 gives intValue 0, so
        // floatToEdits(0.7, 5) for a five-code-point term yields 1 edit.
        if (numEdits == 0)
        {
        	float minimumSimilarity = fuzzyCoeff.floatValue();
                    numEdits = FuzzyQuery.floatToEdits(minimumSimilarity, termLen);
        }

        // FuzzyQuery supports at most 2 edits
        numEdits = Math.min(numEdits, 2);

				return new FuzzyQuery (term, numEdits, prefixLength);
	}

	/**
	 * Joins queries with MUST; empty or null inputs are skipped, and a single remaining query is
	 * returned unwrapped.
	 */
	public Query combineMustQueries(Iterable<Query> queries)
	{
		return combineMustOrFilterQueries(queries, Occur.MUST);
	}

	public Query combineMustQueries(Query ...queries)
	{
		return combineMustOrFilterQueries(Arrays.asList(queries), Occur.MUST);
	}

	/**
	 * If no input is non-empty, whatever firstNotEmptyQuery stopped on is returned: null for an
	 * empty iterable, or the last empty query seen. A MatchNoDocsQuery after the first query is
	 * returned on its own at once, since a conjunction that contains it cannot match.
	 */
	protected Query combineMustOrFilterQueries(Iterable<Query> queries, Occur occur)
	{
		Iterator<Query> iter = queries.iterator();

		Query first = firstNotEmptyQuery(null, iter);

		if (EmptyQuery.isNullOrEmpty(first))
			return first;

		BooleanQuery.Builder builder = new BooleanQuery.Builder();

		BooleanClause firstClause = getBooleanClause(first, occur);

		builder.add(firstClause);

		int count = 1;

		while (iter.hasNext())
		{
			Query next = iter.next();
			if (EmptyQuery.isNullOrEmpty(next))
				continue;

			if (next instanceof MatchNoDocsQuery)
				return next;

			builder.add(getBooleanClause(next, occur));
			++count;
		}

		if (count == 1)
		{
			return first;
		}
		else
		{
			return builder.build();
		}
	}

	/**
	 * Advances the shared iterator past null or empty queries; elements consumed here are never
	 * revisited by the caller's loop.
	 */
	protected final Query firstNotEmptyQuery(Query query, Iterator<Query> iter)
	{
		while (EmptyQuery.isNullOrEmpty(query) && iter.hasNext())
			query = iter.next();
		return query;
	}

	protected final Query firstNotNullQuery(Query query, Iterator<Query> iter)
	{
		while (query == null && iter.hasNext())
			query = iter.next();
		return query;
	}

	/**
	 * Joins queries with SHOULD. No inputs gives EmptyQuery.Instance, and only nulls give null.
	 * Any empty query among the inputs makes the whole result EmptyQuery.Instance. A
	 * MatchNoDocsQuery after the first query is dropped, since it adds no matches.
	 */
	public Query combineShouldQueries(Iterable<Query> queries)
	{
		Iterator<Query> iter = queries.iterator();

		if (!iter.hasNext())
		{
			return EmptyQuery.Instance;
		}

		Query first = firstNotNullQuery(null, iter);
		if (first == null)
			return null;

		if (EmptyQuery.isEmpty(first))
			return EmptyQuery.Instance;

		// A leading MatchNoDocsQuery is kept only when nothing follows it; otherwise the next
		// non-null query takes its place as the first clause.
		if (first instanceof MatchNoDocsQuery)
		{
				if (!iter.hasNext())
						return first;

				first = firstNotNullQuery(iter.next(), iter);
				if (EmptyQuery.isEmpty(first))
					return EmptyQuery.Instance;
		}

		BooleanQuery.Builder builder = new BooleanQuery.Builder();

		BooleanClause firstClause = getBooleanClause(first, Occur.SHOULD);

		builder.add(firstClause);

		int count = 1;

		while (iter.hasNext())
		{
			Query next = iter.next();
			if (next == null)
				continue;
			if (next instanceof MatchNoDocsQuery)
				continue;
			if (EmptyQuery.isEmpty(next))
				return EmptyQuery.Instance;

			builder.add(getBooleanClause(next, Occur.SHOULD));
			++count;
		}

		if (count == 1)
		{
			return first;
		}
		else
		{
			return builder.build();
		}
	}

	public Query combineShouldQueries(Query ...queries)
	{
		return combineShouldQueries(Arrays.asList(queries));
	}

	/**
	 * MUST and FILTER share one path and SHOULD has its own; MUST_NOT goes to the two-occur
	 * version with MUST_NOT for both first and later clauses.
	 */
	public Query newBooleanQuery(BooleanClause.Occur occur, Iterable<Query> queries)
	{
		switch (occur)
		{
			case FILTER:
			case MUST:
				return this.combineMustOrFilterQueries(queries, occur);
			case SHOULD:
				return this.combineShouldQueries(queries);
			default:
				return newBooleanQuery(occur, occur, queries);
		}
	}
	/**
	 * The first non-empty query gets ocFirst and each later one ocNext, so (MUST, MUST_NOT, [a,
	 * b]) gives +a -b. When both occurs are the same SHOULD, MUST or FILTER, the simpler combiners
	 * are used instead.
	 */
	@ReturnNull
	public Query newBooleanQuery(Occur ocFirst, Occur ocNext, Iterable<Query> queries)
	{
		if (ocFirst == Occur.SHOULD && ocFirst == ocNext)
		{
				return combineShouldQueries(queries);
		}
		else if (ocFirst == Occur.MUST && ocFirst == ocNext)
		{
				return combineMustOrFilterQueries(queries, ocFirst);
		}
		else if (ocFirst == Occur.FILTER && ocFirst == ocNext)
		{
				return combineMustOrFilterQueries(queries, ocFirst);
		}

		Iterator<Query> iter = queries.iterator();

		if (!iter.hasNext())
		{
			return EmptyQuery.Instance;
		}

		Query first =  firstNotEmptyQuery(null, iter);

		if (EmptyQuery.isNullOrEmpty(first))
			return first;

		BooleanQuery.Builder builder = new BooleanQuery.Builder();

		BooleanClause firstClause = getBooleanClause(first, ocFirst);
		builder.add(firstClause);

		int count = 1;

		while (iter.hasNext())
		{
			Query next = iter.next();

			if (next == null)
				continue;

			// Negating an empty query means matching nothing. With a required or negated first
			// clause the whole result is MatchNoDocsQuery; with SHOULD first it becomes a negated
			// MatchAllDocsQuery clause. Under any other ocNext, empty queries are skipped.
			if (EmptyQuery.isEmpty(next))
			{
				if (ocNext != Occur.MUST_NOT)
					continue;

				if (ocFirst == Occur.MUST || ocFirst == Occur.FILTER || ocFirst == Occur.MUST_NOT)
					return new MatchNoDocsQuery();

				next = new MatchAllDocsQuery();
			}
			else if (next instanceof MatchNoDocsQuery && ocNext == Occur.MUST_NOT)
			{
					continue;
			}

			builder.add(getBooleanClause(next, ocNext));

			++count;
		}

		// A lone clause is unwrapped unless it is MUST_NOT, because a bare query cannot express
		// the negation.
		if (count == 1 && firstClause.getOccur() != Occur.MUST_NOT)
		{
			return firstClause.getQuery();
		}
		else
		{
			return builder.build();
		}
	}

	/**
	 * Flattens a BooleanQuery holding one MUST_NOT clause. Negating it again gives a MUST clause
	 * on the inner query; with any other occur the inner negated clause is reused as it is, so x
	 * with NOT y under MUST becomes +x -y. The requested occur is then dropped.
	 */
	protected BooleanClause getBooleanClause(Query query, Occur occur)
	{
			if (query instanceof BooleanQuery)
			{
					BooleanQuery bq = (BooleanQuery)query;
					List<BooleanClause> clauses = bq.clauses();

					if (clauses.size() == 1)
					{
							BooleanClause bc = clauses.get(0);
							if (bc.getOccur() == Occur.MUST_NOT)
							{
									if (occur == Occur.MUST_NOT) // !(! q) == q
									{
											return new BooleanClause(bc.getQuery(), Occur.MUST);
									}
									else
									{
											return bc;
									}
							}
					}
			}
			return new BooleanClause(query, occur);
	}

	/**
	 * Negates a query. Null stays null, and a BooleanQuery with one negated clause is unwrapped to
	 * that clause's query. A single non-negated clause is returned as that inner query negated. An
	 * empty query gives MatchNoDocsQuery.
	 */
	@PassNull
	public Query mustNot(Query query)
	{
			if (query instanceof BooleanQuery)
			{
					BooleanQuery bq = (BooleanQuery)query;
					List<BooleanClause> clauses = bq.clauses();

					if (clauses.size() == 1)
					{
							BooleanClause bc = clauses.get(0);
							if (bc.getOccur() == Occur.MUST_NOT)
							{
									return bc.getQuery();
							}
							else
							{
								BooleanQuery.Builder builder = new BooleanQuery.Builder();
								builder.add(bc.getQuery(), Occur.MUST_NOT);
								return builder.build();
							}
					}

					// All SHOULD clauses with minimumNumberShouldMatch equal to the clause count
					// is really a conjunction, so it is rebuilt with MUST clauses before being
					// negated.
					if (isAllShouldClauses(clauses) && bq.getMinimumNumberShouldMatch() == clauses.size())
					{
							BooleanQuery.Builder builder = new BooleanQuery.Builder();
							for (BooleanClause bc : clauses)
							{
									if (bc.getOccur() == Occur.SHOULD)
									{
											bc = new BooleanClause(bc.getQuery(), Occur.MUST);
									}
									builder.add(bc);
							}
							query =  builder.build();
					}
			}

			if (query == null)
			{
				return null;
			}
			else if (EmptyQuery.isEmpty(query))
			{
				return new MatchNoDocsQuery();
			}

			BooleanQuery.Builder builder = new BooleanQuery.Builder();
			builder.add(query, Occur.MUST_NOT);
			return builder.build();
	}

	protected boolean isAllShouldClauses(List<BooleanClause> clauses)
	{
			for (BooleanClause bc : clauses)
			{
					if (bc.getOccur() != Occur.SHOULD)
							return false;
			}
			// An empty clause list returns false, so a clause-less query is not taken for an
			// all-SHOULD one.
			return clauses.size() != 0;
	}

	/**
	 * Returns the other operand when one is null. The two are joined into a near query only when
	 * both convert to span queries on the same field; otherwise a MUST conjunction is returned.
	 * The factory's own options are used, not a caller's.
	 */
	@PassNull
	public Query combineToSpanNearQuery(Query leftOperand, Query rightOperand, int slop, boolean inOrder)
	{
			if (leftOperand == null)
				return rightOperand;

			if (rightOperand == null)
				return leftOperand;

		  SpanQuery spanLeft = queryTools.tryConvertToSpanQuery(leftOperand);

			if (spanLeft == null)
				return combineMustQueries(leftOperand, rightOperand);

			SpanQuery spanRight = queryTools.tryConvertToSpanQuery(rightOperand);

			if (spanRight == null)
				return combineMustQueries(leftOperand, rightOperand);

			String fieldLeft  = spanLeft.getField();
			String fieldRight = spanRight.getField();

			if (Objects.equals(fieldLeft, fieldRight))
			{
					return createSpanNearQuery(new SpanQuery[]{spanLeft, spanRight}, slop, inOrder, this.options);
			}
			else
			{
			    return combineMustQueries(leftOperand, rightOperand);
			}
	}

  /**
   * Formats the parsed value with the given date and/or time converter and searches either the raw
   * text or that canonical form. At least one converter is required, or IllegalArgumentException
   * is thrown. When the two texts match, or split into the same terms, a single phrase is built;
   * otherwise a SHOULD of both phrases.
   */
  public Query newDateTimeQuery(String fieldName, String rawDateTime, IDateTime parsedDateTime,
		    IDirectConvert<IDateTime, String> dateToStr, IDirectConvert<IDateTime, String> timeToStr,
		    ITermReader termReader)
  {
   	boolean date = dateToStr != null;
  	boolean time = timeToStr != null;

  	String canonicalText = null;

  	if (date && time)
  	{
  			canonicalText = Str.concat(dateToStr.convert(parsedDateTime), " ", timeToStr.convert(parsedDateTime));
  	}
  	else if (date)
  	{
  			canonicalText = dateToStr.convert(parsedDateTime);
  	}
  	else if (time)
  	{
  			canonicalText = timeToStr.convert(parsedDateTime);
  	}
  	else
  	{
  			throw new IllegalArgumentException();
  	}

  	// An empty canonical text gives nothing to add, so only the raw phrase is searched.
  	if (Str.isEmpty(canonicalText) || rawDateTime.equals(canonicalText))
  	{
  		return this.newPhraseQuery(termReader, fieldName, rawDateTime);
  	}

  	LineList<String> canonicalTerms = splitToTerms(termReader, canonicalText);
  	LineList<String> rawTerms = splitToTerms(termReader, rawDateTime);

  	if (canonicalTerms.equals(rawTerms))
  	{
    	return this.newPhraseQuery(fieldName, canonicalTerms);
  	}
  	else
  	{
    	Query canonicalQuery = this.newPhraseQuery(fieldName, canonicalTerms);

    	Query rawQuery = this.newPhraseQuery(fieldName, rawTerms);

    	// Decides which phrase becomes the first SHOULD clause: the raw one when it has more
    	// terms, or, with no more terms, when its text is longer; otherwise the canonical one.
    	if (rawTerms.size() > canonicalTerms.size())
    	{
    			return combineShouldQueries(rawQuery, canonicalQuery);
    	}
    	else
    	{
    		  if (rawDateTime.length() > canonicalText.length())
    		  {
    		    return combineShouldQueries(rawQuery, canonicalQuery);
    		  }
    		  else
    		  {
    		    return combineShouldQueries(canonicalQuery, rawQuery);
    		  }
    	}
  	}
  }

	/**
	 * Brings both bounds to one type first, then chooses the range builder by the type of the
	 * lower bound, or of the upper bound when the lower is null; both null gives the empty query.
	 * A type with no branch, such as Short, ends in UnknownObjectException.
	 */
	public Query newRangeQuery(String field, Object lowerValue, Object upperValue, RangeType type)
	{
		Object[] rangeValues = normalizeTypeOfRangeValues(lowerValue, upperValue);

		lowerValue = rangeValues[0];
   	upperValue = rangeValues[1];

   	Object anyValue = lowerValue != null ? lowerValue : upperValue;

		if (anyValue == null)
		{
			return EmptyQuery.booleanQuery();
		}
		else if (anyValue instanceof Number)
		{
			if (anyValue instanceof Integer)
			{
				int a = IntRangeQuery.lowerValue((Number)lowerValue, type);
				int b = IntRangeQuery.upperValue((Number)upperValue, type);
				return IntRangeQuery.newRange(field, a, b);
			}
			else if (anyValue instanceof Long)
			{
				long a = LongRangeQuery.lowerValue((Number)lowerValue, type);
				long b = LongRangeQuery.upperValue((Number)upperValue, type);
				return LongRangeQuery.newRange(field, a, b);
			}
			else if (anyValue instanceof Double)
			{
				double a = DoubleRangeQuery.lowerValue((Number)lowerValue, type);
				double b = DoubleRangeQuery.upperValue((Number)upperValue, type);
				return DoubleRangeQuery.newRange(field, a, b);
			}
			else if (anyValue instanceof BigInteger)
			{
				BigInteger a = BigIntegerRangeQuery.lowerValue((BigInteger)lowerValue, type);
				BigInteger b = BigIntegerRangeQuery.upperValue((BigInteger)upperValue, type);
				return BigIntegerRangeQuery.newRange(field, a, b);
			}
			else if (anyValue instanceof BigDecimal)
			{
				BigDecimal a = BigDecimalRangeQuery.lowerValue((BigDecimal)lowerValue, type);
				BigDecimal b = BigDecimalRangeQuery.upperValue((BigDecimal)upperValue, type);

				return BigDecimalRangeQuery.newRange(field, a, b);
			}
			else if (anyValue instanceof Float)
			{
				float a = FloatRangeQuery.lowerValue((Number)lowerValue, type);
				float b = FloatRangeQuery.upperValue((Number)upperValue, type);

				return FloatRangeQuery.newRange(field, a, b);
			}
			else if (anyValue instanceof IDateTime)
			{
				IDateTime a = DateTimeRangeQuery.lowerValue((IDateTime)lowerValue, type);
				IDateTime b = DateTimeRangeQuery.upperValue((IDateTime)upperValue, type);

				return DateTimeRangeQuery.newRange(field, a, b);
			}
		}
		else
		{
			if (anyValue instanceof Date)
			{
				Date a = DateRangeQuery.lowerValue((Date)lowerValue, type);
				Date b = DateRangeQuery.upperValue((Date)upperValue, type);
				return DateRangeQuery.newRange(field, a, b);
			}
			else if (anyValue instanceof IDateTime)
			{
				IDateTime a = DateTimeRangeQuery.lowerValue((IDateTime)lowerValue, type);
				IDateTime b = DateTimeRangeQuery.upperValue((IDateTime)upperValue, type);

				return DateTimeRangeQuery.newRange(field, a, b);
			}
			else if (anyValue instanceof CharSequence)
			{
					String a = lowerValue == null ? null : lowerValue.toString();
					String b = upperValue == null ? null : upperValue.toString();

					// The RangeType name gives lower then upper inclusivity: InclusiveExclusive
					// sets includeLower true and includeUpper false.
					boolean includeLower = type == RangeType.InclusiveExclusive || type == RangeType.InclusiveInclusive;
					boolean includeUpper = type == RangeType.InclusiveInclusive || type == RangeType.ExclusiveInclusive;

					return TermRangeQuery.newStringRange(field, a, b, includeLower, includeUpper);
			}

		}
		throw new UnknownObjectException(anyValue.getClass());
	}

	/**
	 * Multi-dimensional form. The shorter point array is padded with nulls to the longer one's
	 * length: lower [1, 2] with upper [5] makes upper [5, null]. All coordinates are then
	 * converted to one type, chosen by the first non-null lower coordinate, or upper when every
	 * lower one is null.
	 */
	public Query newRangeQuery(String field, Object[] lowerPoint, Object[] upperPoint, RangeType type)
	{
		if (lowerPoint.length < upperPoint.length)
		{
			lowerPoint = Arrays.copyOf(lowerPoint, upperPoint.length);
		}
		if (lowerPoint.length > upperPoint.length)
		{
			upperPoint = Arrays.copyOf(upperPoint, lowerPoint.length);
		}

		Object[][] rangeValues = normalizeTypeOfRangeValues(lowerPoint, upperPoint);

		lowerPoint = rangeValues[0];
   	upperPoint = rangeValues[1];

  	Object anyValue = ArrayTools.firstValueOf(lowerPoint, Objects::nonNull);
   	if (anyValue == null)
   	{
   			anyValue = ArrayTools.firstValueOf(upperPoint, Objects::nonNull);
   	}

		if (anyValue == null)
		{
			return EmptyQuery.booleanQuery();
		}
		else if (anyValue instanceof Number)
		{
			if (anyValue instanceof Integer)
			{
				Integer[] a = (Integer[])ArrayTools.convertAll(lowerPoint, Integer.class, v -> IntRangeQuery   .lowerValue((Number)v, type));
				Integer[] b = (Integer[])ArrayTools.convertAll(upperPoint, Integer.class, v -> IntRangeQuery   .upperValue((Number)v, type));
				return IntRangeQuery.newRange(field, a, b);
			}
			else if (anyValue instanceof Long)
			{
				Long[] a = (Long[])ArrayTools.convertAll(lowerPoint, Long.class, v -> LongRangeQuery   .lowerValue((Number)v, type));
				Long[] b = (Long[])ArrayTools.convertAll(upperPoint, Long.class, v -> LongRangeQuery   .upperValue((Number)v, type));
				return LongRangeQuery.newRange(field, a, b);
			}
			else if (anyValue instanceof Double)
			{
				Double[] a = (Double[])ArrayTools.convertAll(lowerPoint, Double.class, v -> DoubleRangeQuery   .lowerValue((Number)v, type));
				Double[] b = (Double[])ArrayTools.convertAll(upperPoint, Double.class, v -> DoubleRangeQuery   .upperValue((Number)v, type));

				return DoubleRangeQuery.newRange(field, a, b);
			}
			else if (anyValue instanceof BigInteger)
			{
				BigInteger[] a = (BigInteger[])ArrayTools.convertAll(lowerPoint, BigInteger.class, v -> BigIntegerRangeQuery   .lowerValue((BigInteger)v, type));
				BigInteger[] b = (BigInteger[])ArrayTools.convertAll(upperPoint, BigInteger.class, v -> BigIntegerRangeQuery   .upperValue((BigInteger)v, type));
				return BigIntegerRangeQuery.newRange(field, a, b);
			}
			else if (anyValue instanceof BigDecimal)
			{
				BigDecimal[] a = (BigDecimal[])ArrayTools.convertAll(lowerPoint, BigDecimal.class, v -> BigDecimalRangeQuery   .lowerValue((BigDecimal)v, type));
				BigDecimal[] b = (BigDecimal[])ArrayTools.convertAll(upperPoint, BigDecimal.class, v -> BigDecimalRangeQuery   .upperValue((BigDecimal)v, type));

				return BigDecimalRangeQuery.newRange(field, a, b);
			}
			else if (anyValue instanceof Float)
			{
				Float[] a = (Float[])ArrayTools.convertAll(lowerPoint, Float.class, v -> FloatRangeQuery   .lowerValue((Number)v, type));
				Float[] b = (Float[])ArrayTools.convertAll(upperPoint, Float.class, v -> FloatRangeQuery   .upperValue((Number)v, type));

				return FloatRangeQuery.newRange(field, a, b);
			}
			else if (anyValue instanceof IDateTime)
			{
				IDateTime[] a = (IDateTime[])ArrayTools.convertAll(lowerPoint, IDateTime.class, v -> DateTimeRangeQuery.lowerValue((IDateTime)v, type));
				IDateTime[] b = (IDateTime[])ArrayTools.convertAll(upperPoint, IDateTime.class, v -> DateTimeRangeQuery.upperValue((IDateTime)v, type));

				return new DateTimeRangeQuery(field, a, b);
			}
		}
		else
		{
			if (anyValue instanceof Date)
			{
				Date[] a = (Date[])ArrayTools.convertAll(lowerPoint, Date.class, v -> DateRangeQuery   .lowerValue((Date)v, type));
				Date[] b = (Date[])ArrayTools.convertAll(upperPoint, Date.class, v -> DateRangeQuery   .upperValue((Date)v, type));
				return new DateRangeQuery(field, a, b);
			}
			else if (anyValue instanceof IDateTime)
			{
				IDateTime[] a = (IDateTime[])ArrayTools.convertAll(lowerPoint, IDateTime.class, v -> DateTimeRangeQuery.lowerValue((IDateTime)v, type));
				IDateTime[] b = (IDateTime[])ArrayTools.convertAll(upperPoint, IDateTime.class, v -> DateTimeRangeQuery.upperValue((IDateTime)v, type));

				return new DateTimeRangeQuery(field, a, b);
			}
		}
		throw new UnknownObjectException(anyValue.getClass());
	}

	/**
	 * Lower priority means a wider target type: BigDecimal 0, BigInteger 1, Double 2, Float 3,
	 * Long 4, Integer and other numbers 5, dates -1, null and everything else -10. The normalizers
	 * convert values toward the lowest priority seen.
	 */
	public ArgConverter getArgConverter(Object arg)
	{
			if (arg == null)
			{
				return new ArgConverter(-10, toTheSame);
			}
			else if (arg instanceof Number)
			{
				if (arg instanceof BigDecimal)
				{
						return new ArgConverter(0, toBigDecimal);
				}
				else if (arg instanceof BigInteger)
				{
						return new ArgConverter(1, toBigInteger);
				}
				else if (arg instanceof Double)
				{
						return new ArgConverter(2, toDouble);
				}
				else if (arg instanceof Float)
				{
						return new ArgConverter(3, toFloat);
				}
				else if (arg instanceof Long)
				{
						return new ArgConverter(4, toLong);
				}
				else if (arg instanceof Integer)
				{
				    return new ArgConverter(5, toInteger);
				}
				else if (arg instanceof IDateTime)
				{
				    return new ArgConverter(-1, toDateTime);
				}
				else
				{
						return new ArgConverter(5, toInteger);
				}
			}
			else if (arg instanceof Date)
			{
				return new ArgConverter(-1, toDate);
			}
			else
			{
				return new ArgConverter(-10, toTheSame);
			}
	}

	/**
	 * Pairs that are null or of the same class are returned as they are. Otherwise the value whose
	 * converter has the higher priority is converted with the other's converter: lower Integer 5
	 * with upper Double 2.5 gives priorities 5 and 2, so the lower becomes 5.0. On equal
	 * priorities the upper value is converted.
	 */
	public Object[] normalizeTypeOfRangeValues(Object lowerValue, Object upperValue)
	{
			if (lowerValue == null)
				return new Object[]{lowerValue, upperValue};

			if (upperValue == null)
				return new Object[]{lowerValue, upperValue};

			if (lowerValue.getClass() == upperValue.getClass())
				return new Object[]{lowerValue, upperValue};


			ArgConverter loC = getArgConverter(lowerValue);
			ArgConverter upC = getArgConverter(upperValue);

			if (loC.priority > upC.priority)
					return new Object[]{upC.converter.convert(lowerValue), upperValue};
			else
					return new Object[]{lowerValue, loC.converter.convert(upperValue)};
	}

	/**
	 * Starts from the Integer converter and moves to any non-null coordinate's converter of equal
	 * or lower priority, so later ties win. Lower [1, 2L] with upper [3.0] ends on Double, and
	 * every non-null value is converted to double. Nulls stay null, and new arrays are always
	 * returned.
	 */
	public Object[][] normalizeTypeOfRangeValues(Object[] lowerValue, Object[] upperValue)
	{
			if (lowerValue == null)
				return new Object[][]{lowerValue, upperValue};

			if (upperValue == null)
				return new Object[][]{lowerValue, upperValue};

			ArgConverter mainConverter = new ArgConverter(5, toInteger);

			for (Object o : lowerValue)
			{
				ArgConverter c = getArgConverter(o);
				if (o != null && c.priority <= mainConverter.priority)
						mainConverter = c;
			}

			for (Object o : upperValue)
			{
				ArgConverter c = getArgConverter(o);
				if (o != null && c.priority <= mainConverter.priority)
						mainConverter = c;
			}

			Object[] newLowerValue = new Object[lowerValue.length];
			Object[] newUpperValue = new Object[upperValue.length];

			for (int i=0; i<lowerValue.length; ++i)
			{
					newLowerValue[i] = lowerValue[i] == null ? null : mainConverter.converter.convert(lowerValue[i]);
			}
			for (int i=0; i<upperValue.length; ++i)
			{
					newUpperValue[i] = upperValue[i] == null ? null : mainConverter.converter.convert(upperValue[i]);
			}

			return new Object[][]{newLowerValue, newUpperValue};
	}

	/**
	 * Pairs a converter with the priority the normalizers compare; the raw IDirectConvert
	 * parameter is stored as a converter from Object to Object.
	 */
	static class ArgConverter
	{
			public final int priority;
			public final IDirectConvert<Object, Object> converter;

			public ArgConverter(int priority, IDirectConvert converter)
			{
					this.priority  = priority;
					this.converter = converter;
			}
	}
}
