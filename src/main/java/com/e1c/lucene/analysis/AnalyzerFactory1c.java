/*
 * Builds Lucene analyzers for a language and a purpose. createAnalyzer maps the purpose flags onto
 * four builders. The two stemming builders take the language's parameters from StemFilters, attach
 * a tokenizer, default stop words and a snowball stem filter. The two strict builders use plain
 * AnalyzerParams with only stop words and a tokenizer. Subclasses can swap the tokenizers by
 * overriding the two tokenizer methods.
 */
package com.e1c.lucene.analysis;

import com.e1c.base.collection.IReadSet;
import com.e1c.base.locale.LangCode;
import com.e1c.core.Obj;
import com.e1c.core.text.Str;
import com.e1c.fts.api.text.AnalyzePurpose;
import com.e1c.lucene.analysis.tokenizers.ITokenizerFactory;
import com.e1c.meta.Fast;
import com.e1c.meta.IsFactory;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.standard.StandardTokenizer;
import org.tartarus.snowball.SnowballProgram;

@IsFactory
public abstract class AnalyzerFactory1c implements IAnalyzerFactory {

    @Fast
    public static IReadSet<LangCode> getSupportedLangCodes() {
        return StemFilters.getInstance().getSupportedLangCodes();
    }

    public AnalyzerFactory1c() {
        // Construction fails unless the empty language code is supported, because neutral
        // analyzers are built for it.
        if (!AnalyzerFactory1c.getSupportedLangCodes().contains(LangCode.Empty))
            throw new UnsupportedOperationException("Empty language code must be supported for neutral analyzers.");
    }

    @Override
    public Analyzer createAnalyzer(LangCode langCode, AnalyzePurpose purpose) throws UnsupportedOperationException {
        // The first match wins, so the specific query and indexing purposes are checked before the
        // general ones: plain Stemming falls back to the stem query analyzer and plain Strict to
        // the strict query analyzer.
        if (purpose.hasExact(AnalyzePurpose.StrictQuery)) {
            return createAnalyzer_StrictQuery(langCode);
        } else if (purpose.hasExact(AnalyzePurpose.StrictIndexing)) {
            return createAnalyzer_StrictIndexing(langCode);
        } else if (purpose.hasExact(AnalyzePurpose.StemQuery)) {
            return createAnalyzer_StemQuery(langCode);
        } else if (purpose.hasExact(AnalyzePurpose.StemIndexing)) {
            return createAnalyzer_StemIndexing(langCode);
        } else if (purpose.hasExact(AnalyzePurpose.Stemming)) {
            return createAnalyzer_StemQuery(langCode);
        } else if (purpose.hasExact(AnalyzePurpose.Strict)) {
            return createAnalyzer_StrictQuery(langCode);
        } else {
            throw unsupportedPurpose(purpose);
        }
    }

    protected Analyzer createAnalyzer_StemIndexing(LangCode langCode) {
        // A null result means StemFilters has nothing for this language; otherwise the returned
        // parameter object has its tokenizer, stop words and stem filter fields set here.
        var stemFilter = StemFilters.getInstance().findFilter(langCode);
        if (stemFilter == null) {
            throw unsupportedLang(langCode);
        }
        stemFilter.tokenizer = getIndexingTokenizer();
        if (stemFilter.stopWords == null) {
            // The stop-word set is given as a supplier that asks StopWords for the language when
            // it is called, and only when the filter set none.
            stemFilter.stopWords = () -> {
                return StopWords.getInstance().getStopWordSet(langCode);
            };
        }
        if (stemFilter.snowballProgram != null) {
            var snowballProgram = stemFilter.snowballProgram;
            // Each created filter gets a new SnowballProgram made by Obj.newInstance from the
            // stored snowballProgram, wrapped in IncludeOriginalTermsSnowballFilter.
            stemFilter.stemFilter = s ->
                    new IncludeOriginalTermsSnowballFilter(s, (SnowballProgram) Obj.newInstance(snowballProgram));
        }
        return new CustomAnalyzer(stemFilter);
    }

    protected ITokenizerFactory getIndexingTokenizer() {
        // The default ignores its argument and returns a new StandardTokenizer on each call.
        return f -> new StandardTokenizer();
    }

    protected ITokenizerFactory getQueryTokenizer() {
        return f -> new StandardTokenizer();
    }

    protected Analyzer createAnalyzer_StrictIndexing(LangCode langCode) {
        // There is no stem filter on this path: only stop words and the indexing tokenizer.
        AnalyzerParams params = new AnalyzerParams();
        params.stopWords = () -> StopWords.getInstance().getStopWordSet(langCode);
        params.tokenizer = getIndexingTokenizer();
        return new CustomAnalyzer(params);
    }

    protected Analyzer createAnalyzer_StemQuery(LangCode langCode) {
        // Same steps as createAnalyzer_StemIndexing except that the query tokenizer is used.
        var stemFilter = StemFilters.getInstance().findFilter(langCode);
        if (stemFilter == null) {
            throw unsupportedLang(langCode);
        }
        stemFilter.tokenizer = getQueryTokenizer();
        if (stemFilter.stopWords == null) {
            stemFilter.stopWords = () -> {
                return StopWords.getInstance().getStopWordSet(langCode);
            };
        }
        if (stemFilter.snowballProgram != null) {
            var snowballProgram = stemFilter.snowballProgram;
            stemFilter.stemFilter = s ->
                    new IncludeOriginalTermsSnowballFilter(s, (SnowballProgram) Obj.newInstance(snowballProgram));
        }
        return new CustomAnalyzer(stemFilter);
    }

    protected Analyzer createAnalyzer_StrictQuery(LangCode langCode) {
        var params = new AnalyzerParams();
        params.stopWords = () -> StopWords.getInstance().getStopWordSet(langCode);
        params.tokenizer = getQueryTokenizer();
        return new CustomAnalyzer(params);
    }

    protected UnsupportedOperationException unsupportedPurpose(AnalyzePurpose purpose) {
        // The exception is returned, not thrown, so callers write "throw unsupportedPurpose(...)".
        return unsupportedError("The AnalyzePurpose is not unsupported: " + purpose);
    }

    protected UnsupportedOperationException unsupportedLang(LangCode lang) {
        return unsupportedError("The language is not unsupported: " + lang);
    }

    protected UnsupportedOperationException unsupportedError(String cause) {
        // Gives a message such as "Can not create Analyzer by MyFactory. <cause>", using the
        // runtime class name so a subclass shows its own name.
        var msg = Str.concat(
               "Can not create Analyzer by ", getClass().getSimpleName(),".", " ", cause
        );
        return new UnsupportedOperationException(msg);
    }
}
