package com.e1c.lucene.analysis;

import com.e1c.base.locale.LangCode;
import com.e1c.fts.api.text.AnalyzePurpose;
import com.e1c.meta.IsFactory;

import org.apache.lucene.analysis.Analyzer;

/**
 * Interface of {@code AnalyzerFactory}
 */
@IsFactory
public interface IAnalyzerFactory {

  /**
   * Creates Analyzer instance by the {@code langCode} and {@code purpose}
   *
   * @param langCode the language code
   * @param purpose  the analyze purpose
   *
   * @return the Analyzer instance
   */
  Analyzer createAnalyzer(LangCode langCode, AnalyzePurpose purpose)
      throws UnsupportedOperationException;

}
