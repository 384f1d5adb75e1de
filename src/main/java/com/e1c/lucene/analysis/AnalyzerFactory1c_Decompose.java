/*
 * Gives AnalyzerFactory1c separate indexing and query tokenizer factories, each a lambda that
 * ignores its argument and calls Decompose1cTokenizers.
 */
package com.e1c.lucene.analysis;

import com.e1c.lucene.analysis.tokenizers.Decompose1cTokenizers;
import com.e1c.lucene.analysis.tokenizers.ITokenizerFactory;

public class AnalyzerFactory1c_Decompose extends AnalyzerFactory1c {

    public AnalyzerFactory1c_Decompose() {
        super();
    }

    @Override
    protected ITokenizerFactory getIndexingTokenizer() {
        // The argument f is never read, so the result depends only on the static factory call.
        return f -> Decompose1cTokenizers.createIndexingTokenizer();
    }

    @Override
    protected ITokenizerFactory getQueryTokenizer() {
        return f -> Decompose1cTokenizers.createQueryTokenizer();
    }
}
