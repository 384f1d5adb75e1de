package com.e1c.lucene.analysis;

import com.e1c.core.exception.ErrorTools;
import com.e1c.lucene.analysis.tokenattributes.AheadTokenAttributeSupport;
import com.e1c.meta.Nullable;

import java.io.Reader;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.CharArraySet;
import org.apache.lucene.analysis.LowerCaseFilter;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.Tokenizer;
import org.apache.lucene.analysis.miscellaneous.SetKeywordMarkerFilter;
import org.apache.lucene.analysis.pattern.PatternTokenizer;
import org.apache.lucene.analysis.standard.StandardTokenizer;

/**
 * {@code CustomAnalyzer} allows to create custom Analyzer. This analyzer contains some required
 * filters and can create non-required filters.
 */

public class CustomAnalyzer extends Analyzer {

  protected final AnalyzerParams params;

  /**
   * Creates Analyzer with default parameters
   */
  public CustomAnalyzer() {
    this(null);
  }

  /**
   * Creates Analyzer with {@code params}
   *
   * @param params the analyzer parameters
   */
  public CustomAnalyzer(@Nullable AnalyzerParams params) {

    // A null params argument gets a default AnalyzerParams, so params is never null.
    if (params == null)
      this.params = new AnalyzerParams();
    else
      this.params = params;
  }

  /**
   * Creates Analyzer with the specified {@code stopwords} and {@code stemExclusionSet}
   *
   * @param stopwords       the stopwords
   * @param stemExclusionSet the stemExclusionSet
   */
  public CustomAnalyzer(@Nullable CharArraySet stopwords, @Nullable CharArraySet stemExclusionSet) {
    this(new AnalyzerParams().wordSets(stopwords, stemExclusionSet));
  }

  @Override
  protected TokenStreamComponents createComponents(String fieldName) {

    // The order matters. Lowercasing precedes stopword matching, so lowercase stopword entries
    // match capitalised input. The keyword marker must precede the stemmer so that excluded words
    // stay unstemmed.
    Tokenizer source = createTokenizer(fieldName);
    TokenStream result = createPrimaryFilter(source);
    result = createLowerCaseFilter(result);
    result = createPreStopWordFilter(result);
    result = createStopWordFilter(result, source, getStopWordSet());
    result = createKeywordMarkerFilter(result, getStemExclusionSet());
    result = createStemFilter(result);
    return createTokenStreamComponents(source, result);
  }

  @Override
  protected TokenStream normalize(String fieldName, TokenStream in) {
    // Applies only the primary and lowercase steps of createComponents. Normalized terms then
    // match indexed tokens without stopword removal or stemming.
    TokenStream result = createPrimaryFilter(in);
    result = createLowerCaseFilter(result);
    return result;
  }

  /**
   * Creates the root {@link Tokenizer} of the token stream. Be sure to return the tokenizer of
   * this analyzer, or tokens will be missed.
   */
  public Tokenizer createTokenizer(String fieldName) {

    // A configured tokenizer factory fully replaces StandardTokenizer. Any exception from it is
    // rethrown through ErrorTools.smartWrap.
    if (params.tokenizer != null) {
      try {
        return params.tokenizer.createTokenizer(fieldName);
      } catch (Exception e) {
        throw ErrorTools.smartWrap(e);
      }
    }

    return new StandardTokenizer();
  }

  /**
   * Creates a {@link TokenStream} that is used as a primary filter of token stream
   *
   * @param source the source of underlying token stream
   *
   * @return the filtered TokenStream
   */
  public TokenStream createPrimaryFilter(TokenStream source) {

    if (params.primaryFilter != null)
      return params.primaryFilter.envelope(source);

    return source;
  }

  /**
   * Creates a {@link TokenStream LowerCaseFilter} that is used as a lowercase filter of token
   * stream
   *
   * @param source the source of underlying token stream
   *
   * @return the filtered TokenStream
   */

  public TokenStream createLowerCaseFilter(TokenStream source) {

    if (params.lowerCaseFilter != null)
      return params.lowerCaseFilter.envelope(source);

    return new LowerCaseFilter(source);
  }

  /**
   * Creates pre stopword filter of token stream. This filter method is called before
   * {@link #createStopWordFilter createStopWordFilter}.
   *
   * @param source the source of underlying token stream
   *
   * @return the filtered TokenStream
   */
  public TokenStream createPreStopWordFilter(TokenStream source) {

    if (params.preStopWordFilter != null)
      return params.preStopWordFilter.envelope(source);

    return source;
  }

  /**
   * Creates a {@link TokenStream StopFilter} that is used as a stopword filter of token stream
   *
   * @param stream    the source of underlying token stream
   * @param root      the source of root tokenizer
   * @param stopWords the set of stopwords
   *
   * @return the filtered TokenStream
   */
  public TokenStream createStopWordFilter(TokenStream stream, Tokenizer root,
      CharArraySet stopWords) {

    // A custom stop filter always takes over, even when the set is null or empty, and receives the
    // set unchanged.
    if (params.stopWordFilter != null)
      return params.stopWordFilter.envelope(stream, stopWords);

    // A null or empty set adds no filter at all.
    if (stopWords == null || stopWords.size() == 0)
      return stream;

    // The stop filter depends on the root tokenizer type. Tokenizers with
    // AheadTokenAttributeSupport get GlueStopFilter. PatternTokenizer gets a look-ahead wrapper
    // and this package's StopFilter. All others get Lucene's StopFilter.
    if (root instanceof AheadTokenAttributeSupport)
      return new GlueStopFilter(stream, stopWords);

    if (root instanceof PatternTokenizer) {
      stream = new LookAheadTokenFilter(stream);
      return new StopFilter(stream, stopWords);
    }

    return new org.apache.lucene.analysis.StopFilter(stream, stopWords);
  }

  /**
   * Creates a {@link SetKeywordMarkerFilter KeywordMarkerFilter} that prevents all tokens in the
   * supplied set from being stemmed.
   *
   * @param source           the source of underlying token stream
   * @param stemExclusionSet the stemExclusionSet
   *
   * @return the filtered TokenStream
   */
  public TokenStream createKeywordMarkerFilter(TokenStream source, CharArraySet stemExclusionSet) {

    // A custom marker filter always takes over, even for a null or empty exclusion set.
    if (params.keywordMarkerFilter != null)
      return params.keywordMarkerFilter.envelope(source, stemExclusionSet);

    if (stemExclusionSet == null || stemExclusionSet.size() == 0)
      return source;

    return new SetKeywordMarkerFilter(source, stemExclusionSet);
  }

  /**
   * Creates a {@link TokenStream} that is used as a stemmer filter of token stream
   *
   * @param source the source of underlying token stream
   *
   * @return the filtered TokenStream
   */
  public TokenStream createStemFilter(TokenStream source) {

    if (params.stemFilter != null)
      return params.stemFilter.envelope(source);

    return source;
  }

  /**
   * Returns the default stem exclusion set.
   *
   * @return the default stem exclusion set
   */
  public CharArraySet getDefaultStemExclusionSet() {
    // An empty set means createKeywordMarkerFilter adds no filter unless a custom one is
    // configured.
    return CharArraySet.EMPTY_SET;
  }

  /**
   * Returns the current stem exclusion set.
   *
   * @return the current stem exclusion set
   */
  public CharArraySet getStemExclusionSet() {

    // The supplier is called on each createComponents call, not once per analyzer.
    if (params.stemExclusionSet != null)
      return params.stemExclusionSet.get();

    return getDefaultStemExclusionSet();
  }

  /**
   * Returns the default stop word set.
   *
   * @return the default stop word set
   */
  public CharArraySet getDefaultStopWordSet() {
    // An empty set means createStopWordFilter adds no filter unless a custom one is configured.
    return CharArraySet.EMPTY_SET;
  }

  /**
   * Returns the current stop word set.
   *
   * @return the current stop word set
   */
  public CharArraySet getStopWordSet() {

    if (params.stopWords != null)
      return params.stopWords.get();

    return getDefaultStopWordSet();
  }

  /**
   * Returns a new {@link TokenStreamComponents}
   *
   * @param source the source of the root tokenizer
   * @param result the source of underlying token stream
   *
   * @return a new TokenStreamComponents
   */
  protected TokenStreamComponents createTokenStreamComponents(Tokenizer source,
      TokenStream result) {

    return new TokenStreamComponents(source, result) {

      @Override
      protected void setReader(final Reader reader) {

        // this.source is the root tokenizer. Subclasses may substitute the reader before the
        // tokenizer receives it.
        Reader r = CustomAnalyzer.this.setReader(this.source, reader);

        super.setReader(r);
      }
    };
  }

  /**
   * Prepare the source reader of the root tokenizer.
   *
   * @param source the source of root tokenizer
   * @param reader the original reader
   *
   * @return the instance of processed Reader
   */
  protected Reader setReader(Tokenizer source, Reader reader) {
    // The default returns the reader unchanged. This is a hook for subclasses.
    return reader;
  }

}
