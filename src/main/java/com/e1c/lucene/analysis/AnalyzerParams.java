/*
 * Holds optional settings for building an analysis chain: word-set suppliers, a stemmer class, a
 * tokenizer factory and envelopes that wrap a token stream with filter stages. Fields are public
 * and may be null. The setters return this so calls can be chained. assign overlays another
 * instance field by field, so a later set of params overrides an earlier one while the fields it
 * leaves unset keep their old values.
 */
package com.e1c.lucene.analysis;

import com.e1c.lucene.analysis.tokenizers.ITokenizerFactory;
import com.e1c.meta.Nullable;

import java.util.function.Supplier;

import org.apache.lucene.analysis.CharArraySet;

public class AnalyzerParams {

  @Nullable public Supplier<CharArraySet> stopWords;

  @Nullable public Supplier<CharArraySet> stemExclusionSet;

  @Nullable public Class<?> snowballProgram;

  @Nullable public ITokenizerFactory tokenizer;

  @Nullable public ITokenStreamEnvelope primaryFilter;

  @Nullable public ITokenStreamEnvelope lowerCaseFilter;

  @Nullable public ITokenStreamEnvelope preStopWordFilter;

  @Nullable public IWordSetTokenFilterEnvelope stopWordFilter;

  @Nullable public IWordSetTokenFilterEnvelope keywordMarkerFilter;

  @Nullable public ITokenStreamEnvelope stemFilter;


  /**
   * Only non-null fields of params are copied, so a null field there never clears a value here; if
   * this holds stopWords A and params has null stopWords and tokenizer T, the result keeps A and
   * takes T. params itself must not be null.
   */
  public AnalyzerParams assign(AnalyzerParams params) {

    if (params.stopWords != null)
      this.stopWords = params.stopWords;

    if (params.stemExclusionSet != null)
      this.stemExclusionSet = params.stemExclusionSet;

    if (params.snowballProgram != null)
      this.snowballProgram = params.snowballProgram;

    if (params.tokenizer != null)
      this.tokenizer = params.tokenizer;

    if (params.primaryFilter != null)
      this.primaryFilter = params.primaryFilter;

    if (params.lowerCaseFilter != null)
      this.lowerCaseFilter = params.lowerCaseFilter;

    if (params.preStopWordFilter != null)
      this.preStopWordFilter = params.preStopWordFilter;

    if (params.stopWordFilter != null)
      this.stopWordFilter = params.stopWordFilter;

    if (params.keywordMarkerFilter != null)
      this.keywordMarkerFilter = params.keywordMarkerFilter;

    if (params.stemFilter != null)
      this.stemFilter = params.stemFilter;

    return this;
  }

  public AnalyzerParams snowballProgram(Class<?> snowballProgram) {
    this.snowballProgram = snowballProgram;
    return this;
  }

  public AnalyzerParams preStopWordFilter(ITokenStreamEnvelope preStopWordFilter) {
    this.preStopWordFilter = preStopWordFilter;
    return this;
  }

  public AnalyzerParams lowerCaseFilter(ITokenStreamEnvelope lowerCaseFilter) {
    this.lowerCaseFilter = lowerCaseFilter;
    return this;
  }

  public AnalyzerParams primaryFilter(ITokenStreamEnvelope primaryFilter) {
    this.primaryFilter = primaryFilter;
    return this;
  }

  /**
   * Each non-null set is wrapped in a supplier that returns that same set on every call. A null
   * argument leaves the current supplier as it is, unlike stopWords(Supplier), which stores null
   * as given.
   */
  public AnalyzerParams wordSets(@Nullable CharArraySet stopWords,
      @Nullable CharArraySet stemExclusionSet) {

    if (stopWords != null)
      this.stopWords = () -> stopWords;

    if (stemExclusionSet != null)
      this.stemExclusionSet = () -> stemExclusionSet;

    return this;
  }

  public AnalyzerParams stopWords(Supplier<CharArraySet> stopWords) {
    this.stopWords = stopWords;
    return this;
  }

}
