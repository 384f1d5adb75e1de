/*
 * Gives AnalyzerFactory1c the same standard tokenization for both indexing and queries.
 */
package com.e1c.lucene.analysis;

import com.e1c.lucene.analysis.tokenizers.ITokenizerFactory;

import org.apache.lucene.analysis.standard.StandardTokenizer;

public class AnalyzerFactory1c_Standard extends AnalyzerFactory1c {

    public AnalyzerFactory1c_Standard() {
        super();
    }

    @Override
    protected ITokenizerFactory getIndexingTokenizer() {
        // Each call builds a new StandardTokenizer and ignores f, matching the query side.
        return f -> new StandardTokenizer();
    }

    @Override
    protected ITokenizerFactory getQueryTokenizer() {
        return f -> new StandardTokenizer();
    }
}
