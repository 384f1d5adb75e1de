/*
 * Supplies stop-word sets keyed by language code, loading each set once and caching it for later
 * calls. getInstance builds one shared instance from the class that the application settings
 * return for StopWords, so a subclass can replace loadStopWordSet. getStopWordSet caches, per code
 * string, the set that loadStopWordSet picks: a Snowball word list, one of the stop-word resources
 * bundled with Lucene read through loadStopwordSet, or Lucene's English set.
 */
package com.e1c.lucene.analysis;

import com.e1c.base.app.IResource;
import com.e1c.base.locale.LangCode;
import com.e1c.core.Obj;
import com.e1c.core.app.App;
import com.e1c.core.exception.ErrorTools;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.lucene.analysis.CharArraySet;
import org.apache.lucene.analysis.WordlistLoader;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.util.IOUtils;

public class StopWords
{
  // ----------------------------------------------------------------------------
  protected static volatile StopWords instance = null;

  // ----------------------------------------------------------------------------
  protected final ConcurrentMap<String, CharArraySet> stopWords =
      new ConcurrentHashMap<String, CharArraySet>();

  // ----------------------------------------------------------------------------
  public CharArraySet getStopWordSet(LangCode langCode)
  {
    // computeIfAbsent runs the load at most once per code even under concurrent calls, and the set
    // is wrapped read-only because every caller shares it.
    return stopWords.computeIfAbsent(
        langCode.code,
        _key ->
        {
          return CharArraySet.unmodifiableSet(loadStopWordSet(langCode));
        });
  }

  // ----------------------------------------------------------------------------
  protected CharArraySet loadStopWordSet(LangCode lang)
  {
    // An empty code and the English codes use Lucene's built-in English set, so no file is read
    // for them.
    switch (lang.code)
    {
      case "":
      case "eng":
      case "en":
        return StandardAnalyzer.ENGLISH_STOP_WORDS_SET;

      // Snowball style
      case "dan":
      case "da":
        return SnowballResources.loadWordSet("danish_stop.txt");
      case "nld":
      case "nl":
        return SnowballResources.loadWordSet("dutch_stop.txt");
      case "fin":
      case "fi":
        return SnowballResources.loadWordSet("finnish_stop.txt");
      case "fra":
      case "fr":
        return SnowballResources.loadWordSet("french_stop.txt");
      case "deu":
      case "de":
        return SnowballResources.loadWordSet("german_stop.txt");
      case "hun":
      case "hu":
        return SnowballResources.loadWordSet("hungarian_stop.txt");
      case "ita":
      case "it":
        return SnowballResources.loadWordSet("italian_stop.txt");
      case "nor":
      case "no":
        return SnowballResources.loadWordSet("norwegian_stop.txt");
      case "por":
      case "pt":
        return SnowballResources.loadWordSet("portuguese_stop.txt");
      case "rus":
      case "ru":
        return SnowballResources.loadWordSet("russian_stop.txt");
      case "spa":
      case "es":
        return SnowballResources.loadWordSet("spanish_stop.txt");
      case "swe":
      case "sv":
        return SnowballResources.loadWordSet("swedish_stop.txt");

      // Lucene style
      default:
        // Codes not matched above are looked up among the stop-word files in Lucene's language
        // packages, where lines starting with "#" are comments and words are matched
        // case-sensitively.
        String basePath = "org/apache/lucene/analysis/";
        switch (lang.code)
        {
          case "ara":
          case "ar":
            return loadStopwordSet(false, basePath + "ar/stopwords.txt", "#");
          case "bul":
          case "bg":
            return loadStopwordSet(false, basePath + "bg/stopwords.txt", "#");
          case "ben":
          case "bn":
            return loadStopwordSet(false, basePath + "bn/stopwords.txt", "#");
          case "bre":
          case "br":
            return loadStopwordSet(false, basePath + "br/stopwords.txt", "#");
          case "cat":
          case "ca":
            return loadStopwordSet(false, basePath + "ca/stopwords.txt", "#");
          case "cs":
          case "ces":
          case "cz":
            return loadStopwordSet(false, basePath + "cz/stopwords.txt", "#");
          case "ell":
          case "el":
            return loadStopwordSet(false, basePath + "el/stopwords.txt", "#");
          case "eus":
          case "eu":
            return loadStopwordSet(false, basePath + "eu/stopwords.txt", "#");
          case "fas":
          case "fa":
            return loadStopwordSet(false, basePath + "fa/stopwords.txt", "#");
          case "gle":
          case "ga":
            return loadStopwordSet(false, basePath + "ga/stopwords.txt", "#");
          case "glg":
          case "gl":
            return loadStopwordSet(false, basePath + "gl/stopwords.txt", "#");
          case "hin":
          case "hi":
            return loadStopwordSet(false, basePath + "hi/stopwords.txt", "#");
        }
    }
    // Any code not listed, such as "jpn", falls back to the English set instead of failing.
    return StandardAnalyzer.ENGLISH_STOP_WORDS_SET;
  }

  // ----------------------------------------------------------------------------
  protected CharArraySet loadStopwordSet(
      boolean ignoreCase, String resource, String comment)
  {
    // The resource path is resolved through the application's resource reader.
    IResource res = App.settings().getResourceReader().getResource(resource);

    Reader reader = null;
    try
    {
      // Files are decoded as UTF-8, and WordlistLoader adds one trimmed word per line and skips
      // lines that begin with the comment prefix.
      reader = IOUtils.getDecodingReader(res.openStream(), StandardCharsets.UTF_8);
      return WordlistLoader.getWordSet(reader, comment, new CharArraySet(16, ignoreCase));
    }
    catch (IOException e)
    {
      // I/O failures are rethrown as whatever ErrorTools.smartWrap returns, so callers of
      // getStopWordSet handle no checked exception.
      throw ErrorTools.smartWrap(e);
    }
    finally
    {
      try
      {
        // IOUtils.close skips a null reader, which is what it gets when opening the stream failed.
        IOUtils.close(reader);
      }
      catch (IOException e)
      {
        throw ErrorTools.smartWrap(e);
      }
    }
  }

  // ----------------------------------------------------------------------------
  public static StopWords getInstance()
  {
    // Double-checked locking: the volatile field lets this fast path skip the lock once the
    // instance is set, and the second check inside the lock stops two threads from each building
    // an instance.
    if (instance != null)
      return instance;

    synchronized (StopWords.class)
    {
      if (instance != null)
        return instance;
      Class<?> type = App.settings().findExtension(StopWords.class);
      instance = (StopWords)Obj.newInstance(type);
    }
    return instance;
  }

  // ----------------------------------------------------------------------------
}
