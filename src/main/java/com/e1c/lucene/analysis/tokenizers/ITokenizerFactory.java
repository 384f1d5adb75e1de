/*
 * Declares a single-method factory that builds a Lucene Tokenizer for a named field.
 */
package com.e1c.lucene.analysis.tokenizers;

import com.e1c.meta.IsFactory;

import org.apache.lucene.analysis.Tokenizer;

@IsFactory
@FunctionalInterface
public interface ITokenizerFactory {

	Tokenizer createTokenizer(String fieldName);

}
