package com.e1c.lucene.analysis;

import com.e1c.base.exception.ObjectNotFoundException;
import com.e1c.base.id.IId;
import com.e1c.base.locale.LangCode;
import com.e1c.core.Obj;
import com.e1c.core.text.Str;
import com.e1c.fts.api.text.AnalyzePurpose;
import com.e1c.fts.api.text.AnalyzerFactoryInfo;
import com.e1c.meta.Immutable;
import com.e1c.meta.Threadsafe;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.lucene.analysis.Analyzer;

@Immutable
@Threadsafe
public class AnalyzerMap implements IAnalyzerMap {

  /**
   * Holder for one map entry. The analyzer stays null until the first lookup of its key fills it
   * inside map.compute.
   */
  public static class AnalyzerObj {

    public Analyzer analyzer;

    public final AnalyzerFactoryInfo info;

    public AnalyzerObj(AnalyzerFactoryInfo info) {
      this.info = info;
    }

  }

  /**
   * Map of Analyzers
   */
  protected final Map<Key, AnalyzerObj> map = new ConcurrentHashMap<>();

  /**
   * The default language for indexing
   */
  protected final LangCode indexingDefaultLang;

  /**
   * The default language for query parsing
   */
  protected final LangCode queryParseDefaultLang;

  /**
   * Creates an predefined instance
   */
  public AnalyzerMap() {
    // Uses the built-in factory set, with no default language for either purpose.
    this((AnalyzerFactoryInfo[]) null, LangCode.Empty, LangCode.Empty);
  }

  /**
   * Creates an instance with the specified factories {@code infos}
   *
   * @param infos  the Analyzer factory information
   * @param indexingDefaultLang the default language for indexing
   * @param queryParseDefaultLang the default language for query parsing
   */
  public AnalyzerMap(AnalyzerFactoryInfo[] infos, LangCode indexingDefaultLang,
      LangCode queryParseDefaultLang) {

    // Null or empty infos fall back to the built-in set: all four purposes for LangCode.Empty from
    // AnalyzerFactory1c_Standard.
    if (infos == null || infos.length == 0) {
      infos = new AnalyzerFactoryInfo[] {
          AnalyzerFactoryInfo.forStemQuery(
              new LangCode[] { LangCode.Empty }, AnalyzerFactory1c_Standard.class),
          AnalyzerFactoryInfo.forStrictQuery(
              new LangCode[] { LangCode.Empty }, AnalyzerFactory1c_Standard.class),
          AnalyzerFactoryInfo.forStrictIndexing(
              new LangCode[] { LangCode.Empty }, AnalyzerFactory1c_Standard.class),
          AnalyzerFactoryInfo.forStemIndexing(
              new LangCode[] { LangCode.Empty }, AnalyzerFactory1c_Standard.class)
      };
    }

    this.queryParseDefaultLang = Objects.requireNonNull(queryParseDefaultLang);
    this.indexingDefaultLang = Objects.requireNonNull(indexingDefaultLang);

    for (AnalyzerFactoryInfo info: infos) {
      for (LangCode ln: info.langCodes) {
        // A second registration of the same language code and purpose flags aborts construction;
        // returning a new AnalyzerObj creates a separate holder for every key, even when one info
        // lists several languages.
        map.compute(new Key(ln.code, info.purpose), (k, v) -> {
          if (v != null)
            throw new IllegalArgumentException(Str.concat("This combination has been registered."
                , " Language: ", k.langCode
                , ", Purpose: ", new AnalyzePurpose(k.purpose)
              ));

          return new AnalyzerObj(info);
        });
      }
    }
  }

  /**
   * Creates copy held {@code map} with the another default language
   *
   * @param indexingDefaultLang the default language for indexing
   * @param queryParseDefaultLang the default language for query parsing
   */
  public AnalyzerMap(AnalyzerMap map, LangCode indexingDefaultLang,
      LangCode queryParseDefaultLang) {

    this.queryParseDefaultLang = Objects.requireNonNull(queryParseDefaultLang);
    this.indexingDefaultLang = Objects.requireNonNull(indexingDefaultLang);

    map.map.forEach((k, v) -> {
      AnalyzerObj copy = new AnalyzerObj(v.info);
      // The copy gets new holders but shares analyzers already built. Analyzers created later in
      // either map are not seen by the other.
      copy.analyzer = v.analyzer;
      this.map.put(k, copy);
    });
  }

  @Override
  public LangCode getDefaultLanguage(AnalyzePurpose purpose) {

    // Query is tested first, so a purpose matching both returns the query language.
    if (purpose.hasExact(AnalyzePurpose.Query))
      return queryParseDefaultLang;

    else if (purpose.hasExact(AnalyzePurpose.Indexing))
      return indexingDefaultLang;

    else
      return LangCode.Empty;
  }

  @Override
  public boolean isDefaultLanguage(LangCode langCode, AnalyzePurpose purpose) {

    AnalyzerObj langObj = map.get(new Key(langCode.code, purpose));

    if (langObj != null) {

      AnalyzerObj defaultObj = map.get(new Key(indexingDefaultLang.code, purpose));
      // Every key has its own AnalyzerObj, so identity holds only when langCode has the same code
      // as a default language.
      if (langObj == defaultObj)
        return true;

      defaultObj = map.get(new Key(queryParseDefaultLang.code, purpose));
      if (langObj == defaultObj)
        return true;
    }

    return false;
  }

  @Override
  public Analyzer getDefaultAnalyzer(AnalyzePurpose purpose) throws ObjectNotFoundException {

    Analyzer a;

    if (purpose.hasExact(AnalyzePurpose.Indexing)) {
      a = getAnalyzerInternal(indexingDefaultLang, purpose);
      if (a != null)
        return a;

      // The fallback applies only to the bare Indexing purpose. Any purpose with extra flags and
      // no exact entry goes straight to the exception.
      if (purpose.flags() == AnalyzePurpose.Indexing.flags()) {

        // With no default language, Strict is chosen over Stem. With a default language, Stem is
        // chosen.
        if (indexingDefaultLang.isEmpty())
          a = getAnalyzerInternal(indexingDefaultLang, AnalyzePurpose.StrictIndexing);
        else
          a = getAnalyzerInternal(indexingDefaultLang, AnalyzePurpose.StemIndexing);
      }
      if (a != null)
        return a;

      throw notFound(indexingDefaultLang, purpose, null);
    }

    if (purpose.hasExact(AnalyzePurpose.Query)) {
      a = getAnalyzerInternal(queryParseDefaultLang, purpose);
      if (a != null)
        return a;

      if (purpose.flags() == AnalyzePurpose.Query.flags()) {

        if (queryParseDefaultLang.isEmpty())
          a = getAnalyzerInternal(queryParseDefaultLang, AnalyzePurpose.StrictQuery);
        else
          a = getAnalyzerInternal(queryParseDefaultLang, AnalyzePurpose.StemQuery);
      }
      if (a != null)
        return a;

      // Last resort for queries: the language-neutral stem-query analyzer, used only when a
      // default language is set.
      if (!queryParseDefaultLang.isEmpty())
        a = getAnalyzerInternal(LangCode.Empty, AnalyzePurpose.StemQuery);

      if (a != null)
        return a;
    }

    // Also reached for purposes that are neither Query nor Indexing. The message then names the
    // query language.
    throw notFound(queryParseDefaultLang, purpose, null);
  }

  @Override
  public Analyzer getAnalyzer(LangCode langCode, AnalyzePurpose purpose)
      throws ObjectNotFoundException {

    Analyzer a = getAnalyzerInternal(langCode, purpose);
    if (a != null)
      return a;

    throw notFound(langCode, purpose, null);
  }

  /**
   * Returns Analyzer for the specified {@code langCode} and {@code purpose}
   *
   * @param langCode the language code
   * @param purpose the analyze purpose
   *
   * @return Analyzer or {@code null} if not found
   */
  protected Analyzer getAnalyzerInternal(LangCode langCode, AnalyzePurpose purpose) {

    // compute runs atomically per key, so the analyzer is built at most once even under concurrent
    // lookups. Returning v unchanged means an unknown key is never added. If the factory throws,
    // the field stays null and the next call tries again.
    AnalyzerObj a = map.compute(new Key(langCode.code, purpose), (k, v) -> {

      if (v != null && v.analyzer == null)
        v.analyzer = createAnalyzer(v.info, langCode);

      return v;
    });

    return a != null ? a.analyzer : null;
  }

  /**
   * Creates news instance of ObjectNotFoundException
   *
   * @param langCode the language code
   * @param purpose the analyze purpose
   * @param cause   the cause
   *
   * @return ObjectNotFoundException
   */
  protected ObjectNotFoundException notFound(LangCode langCode, AnalyzePurpose purpose,
      Throwable cause) {

    String msg = Str.concat("Analyzer not found for language '", langCode
        , "' and for purpose (", purpose, ").");

    return new ObjectNotFoundException(msg, cause);
  }

  /**
   * Creates Analyzer with the specified {@code info} factory information and {@code langCode}
   *
   * @param info     the Analyzer factory information
   * @param langCode the language code
   *
   * @return Analyzer
   */
  protected Analyzer createAnalyzer(AnalyzerFactoryInfo info, LangCode langCode) {
    // A fresh factory instance is created for each analyzer built.
    IAnalyzerFactory factory = (IAnalyzerFactory) Obj.newInstance(info.factoryType);
    try {
        return factory.createAnalyzer(langCode, info.purpose);
    } catch (UnsupportedOperationException e) {
        // The factory's refusal becomes ObjectNotFoundException with the original as cause. It
        // propagates out of compute, so nothing is cached.
        throw notFound(langCode, info.purpose, e);
    }
  }

  /**
   * Key of the {@code map}
   */
  protected static final class Key implements IId {

    public final String langCode;
    public final int purpose;

    /**
     * Only the flags are kept, so purposes with equal flags share a key.
     */
    protected Key(String langCode, AnalyzePurpose purpose) {
      this.langCode = langCode;
      this.purpose = purpose.flags();
    }

    @Override
    public boolean equals(Object o) {
      if (this == o)
        return true;

      if (o == null || getClass() != o.getClass())
        return false;

      Key key = (Key) o;

      return purpose == key.purpose
          && langCode.equals(key.langCode);
    }

    @Override
    public int hashCode() {
      return (langCode.hashCode() + 7) * purpose;
    }
  }

}
