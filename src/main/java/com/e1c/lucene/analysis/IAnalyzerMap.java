package com.e1c.lucene.analysis;

import com.e1c.base.exception.ObjectNotFoundException;
import com.e1c.base.locale.LangCode;
import com.e1c.fts.api.text.AnalyzePurpose;
import com.e1c.meta.Threadsafe;

import org.apache.lucene.analysis.Analyzer;

/**
 * Interface of Analyzer set
 */
@Threadsafe
public interface IAnalyzerMap {

  /**
   * Returns the default language for the {@code purpose}
   *
   * @return the default language or {@code LangCode.Empty} if not defined
   */
  LangCode getDefaultLanguage(AnalyzePurpose purpose);

  /**
   * Is the language code default for the {@code purpose}
   *
   * @param langCode the language code
   * @param purpose the analyze purpose
   *
   * @return {@code true} if is default
   */
  boolean isDefaultLanguage(LangCode langCode, AnalyzePurpose purpose);

  /**
   * Returns the default Analyzer for the purpose.
   *
   * <p>Tries to get Analyzer using the {@code getDefaultLanguage} for the specified purpose</p>
   *
   * @param purpose the analyze purpose
   *
   * @return Analyzer
   *
   * @throws ObjectNotFoundException if not Analyzer found
   */
  Analyzer getDefaultAnalyzer(AnalyzePurpose purpose) throws ObjectNotFoundException;


  /**
   * Returns the Analyzer by the language code and purpose.
   *
   * @param langCode the language code
   * @param purpose  the analyze purpose
   *
   * @return Analyzer
   *
   * @throws ObjectNotFoundException if not Analyzer found
   */
  Analyzer getAnalyzer(LangCode langCode, AnalyzePurpose purpose) throws ObjectNotFoundException;

}
