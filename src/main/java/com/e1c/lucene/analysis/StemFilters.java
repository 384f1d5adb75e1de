/*
 * Maps language codes to the stemming and normalization setup used for analysis, returning it as
 * an AnalyzerParams. The switch in findFilter returns either a Snowball stemmer factory or a
 * Lucene filter factory for each code; some cases also chain extra filters before the stop-word
 * step. Two fixed collections describe the coverage: the registered languages, one code per
 * language, and the supported codes, including two-letter aliases and the empty code. Every
 * supported code has a case in findFilter, so these three places must change together. A single
 * shared instance is created lazily from the configured extension class.
 */
package com.e1c.lucene.analysis;

import com.e1c.base.collection.ILineList;
import com.e1c.base.collection.IReadList;
import com.e1c.base.collection.IReadSet;
import com.e1c.base.locale.LangCode;
import com.e1c.core.Obj;
import com.e1c.core.app.App;
import com.e1c.core.collection.LineList;
import com.e1c.core.collection.ReadSet;
import com.e1c.meta.ReturnNull;

import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.ar.ArabicNormalizationFilter;
import org.apache.lucene.analysis.ar.ArabicStemFilter;
import org.apache.lucene.analysis.bg.BulgarianStemFilter;
import org.apache.lucene.analysis.bn.BengaliStemFilter;
import org.apache.lucene.analysis.br.BrazilianStemFilter;
import org.apache.lucene.analysis.core.DecimalDigitFilter;
import org.apache.lucene.analysis.cz.CzechStemFilter;
import org.apache.lucene.analysis.el.GreekStemFilter;
import org.apache.lucene.analysis.en.EnglishPossessiveFilter;
import org.apache.lucene.analysis.en.PorterStemFilter;
import org.apache.lucene.analysis.fa.PersianNormalizationFilter;
import org.apache.lucene.analysis.gl.GalicianStemFilter;
import org.apache.lucene.analysis.hi.HindiNormalizationFilter;
import org.apache.lucene.analysis.hi.HindiStemFilter;
import org.apache.lucene.analysis.id.IndonesianStemFilter;
import org.apache.lucene.analysis.in.IndicNormalizationFilter;
import org.apache.lucene.analysis.lv.LatvianStemFilter;
import org.apache.lucene.analysis.snowball.SnowballFilter;
import org.apache.lucene.analysis.standard.StandardFilter;
import org.apache.lucene.analysis.tr.ApostropheFilter;
import org.apache.lucene.analysis.tr.TurkishLowerCaseFilter;
import org.tartarus.snowball.SnowballProgram;
import org.tartarus.snowball.ext.ArmenianStemmer;
import org.tartarus.snowball.ext.BasqueStemmer;
import org.tartarus.snowball.ext.CatalanStemmer;
import org.tartarus.snowball.ext.DanishStemmer;
import org.tartarus.snowball.ext.DutchStemmer;
import org.tartarus.snowball.ext.FinnishStemmer;
import org.tartarus.snowball.ext.FrenchStemmer;
import org.tartarus.snowball.ext.GermanStemmer;
import org.tartarus.snowball.ext.HungarianStemmer;
import org.tartarus.snowball.ext.IrishStemmer;
import org.tartarus.snowball.ext.ItalianStemmer;
import org.tartarus.snowball.ext.LithuanianStemmer;
import org.tartarus.snowball.ext.NorwegianStemmer;
import org.tartarus.snowball.ext.PortugueseStemmer;
import org.tartarus.snowball.ext.RomanianStemmer;
import org.tartarus.snowball.ext.RussianStemmer;
import org.tartarus.snowball.ext.SpanishStemmer;
import org.tartarus.snowball.ext.SwedishStemmer;
import org.tartarus.snowball.ext.TurkishStemmer;

public class StemFilters
{
   // -----------------------------------------------------------
   protected static volatile StemFilters instance = null;

   // -----------------------------------------------------------
   protected final ILineList<LangCode> registeredLanguages;
   /**
    * Every code accepted by findFilter, including the empty code and aliases such as "cz" and
    * "in".
    */
   protected final IReadSet<LangCode> supportedLangCodes;

   // -----------------------------------------------------------
   public StemFilters()
   {
      String[] registered =
      {
         "hye",
         "eus",
         "cat",
         "dan",
         "nld",
         "fin",
         "fra",
         "deu",
         "hun",
         "gle",
         "ita",
         "lit",
         "nor",
         "por",
         "ron",
         "rus",
         "spa",
         "swe",
         "tur",
         "ara",
         "bul",
         "ben",
         "br",
         "ces",
         "ell",
         "eng",
         "fas",
         "glg",
         "hin",
         "ind",
         "lav",
         "tha"
      };
      // Each string becomes a LangCode through its constructor, keeping the array's order.
      this.registeredLanguages = LineList.copy(registered, code -> new LangCode((String)code));

      // Holds the 32 registered codes plus their aliases and the empty code, all of which
      // findFilter recognises.
      LangCode[] supported =
      {
         LangCode.of(""),
         LangCode.of("hye"), LangCode.of("hy"),
         LangCode.of("eus"), LangCode.of("eu"),
         LangCode.of("cat"), LangCode.of("ca"),
         LangCode.of("dan"), LangCode.of("da"),
         LangCode.of("nld"), LangCode.of("nl"),
         LangCode.of("fin"), LangCode.of("fi"),
         LangCode.of("fra"), LangCode.of("fr"),
         LangCode.of("deu"), LangCode.of("de"),
         LangCode.of("hun"), LangCode.of("hu"),
         LangCode.of("gle"), LangCode.of("ga"),
         LangCode.of("ita"), LangCode.of("it"),
         LangCode.of("lit"), LangCode.of("lt"),
         LangCode.of("nor"), LangCode.of("no"),
         LangCode.of("por"), LangCode.of("pt"),
         LangCode.of("ron"), LangCode.of("ro"),
         LangCode.of("rus"), LangCode.of("ru"),
         LangCode.of("spa"), LangCode.of("es"),
         LangCode.of("swe"), LangCode.of("sv"),
         LangCode.of("tur"), LangCode.of("tr"),
         LangCode.of("ara"), LangCode.of("ar"),
         LangCode.of("bul"), LangCode.of("bg"),
         LangCode.of("ben"), LangCode.of("bn"),
         LangCode.of("br"),
         LangCode.of("ces"), LangCode.of("cs"), LangCode.of("cz"),
         LangCode.of("ell"), LangCode.of("el"),
         LangCode.of("eng"), LangCode.of("en"),
         LangCode.of("fas"), LangCode.of("fa"),
         LangCode.of("glg"), LangCode.of("gl"),
         LangCode.of("hin"), LangCode.of("hi"),
         LangCode.of("ind"), LangCode.of("in"), LangCode.of("id"),
         LangCode.of("lav"), LangCode.of("lv"),
         LangCode.of("tha"), LangCode.of("th")
      };
      this.supportedLangCodes = ReadSet.of(supported);
   }

   // -----------------------------------------------------------
   public IReadList<LangCode> getRegisteredLanguages()
   {
      return registeredLanguages;
   }

   // -----------------------------------------------------------
   public IReadSet<LangCode> getSupportedLangCodes()
   {
      return supportedLangCodes;
   }

   // -----------------------------------------------------------
   @ReturnNull
   public AnalyzerParams findFilter(LangCode langCode)
   {
      // Switching on a null code string throws NullPointerException; any unrecognised code falls
      // through to the null return below.
      switch (langCode.code)
      {
         // Empty
         case "":
            // The empty code applies only StandardFilter and no stemmer.
            return newCustom(StandardFilter::new);

         // Snowball filters
         case "hye": // Armenian
         case "hy":
            return newSnowball(ArmenianStemmer.class);
         case "eus": // Basque
         case "eu":
            return newSnowball(BasqueStemmer.class);
         case "cat": // Catalan
         case "ca":
            return newSnowball(CatalanStemmer.class);
         case "dan": // Danish
         case "da":
            return newSnowball(DanishStemmer.class);
         case "nld": // Dutch
         case "nl":
            return newSnowball(DutchStemmer.class);
         case "fin": // Finnish
         case "fi":
            return newSnowball(FinnishStemmer.class);
         case "fra": // French
         case "fr":
            return newSnowball(FrenchStemmer.class);
         case "deu": // German
         case "de":
            return newSnowball(GermanStemmer.class);
         case "hun": // Hungarian
         case "hu":
            return newSnowball(HungarianStemmer.class);
         case "gle": // Irish
         case "ga":
            return newSnowball(IrishStemmer.class);
         case "ita": // Italian
         case "it":
            return newSnowball(ItalianStemmer.class);
         case "lit": // Lithuanian
         case "lt":
            return newSnowball(LithuanianStemmer.class);
         case "nor": // Norwegian
         case "no":
            return newSnowball(NorwegianStemmer.class);
         case "por": // Portuguese
         case "pt":
            return newSnowball(PortugueseStemmer.class);
         case "ron": // Romanian
         case "ro":
            return newSnowball(RomanianStemmer.class);
         case "rus": // Russian
         case "ru":
            return newSnowball(RussianStemmer.class);
         case "spa": // Spanish
         case "es":
            return newSnowball(SpanishStemmer.class);
         case "swe": // Swedish
         case "sv":
            return newSnowball(SwedishStemmer.class);
         case "tur": // Turkish
         case "tr":
            // Turkish also gets ApostropheFilter as its pre-stop-word filter and
            // TurkishLowerCaseFilter as its lower-case filter, set through the chained calls on
            // the returned params.
            return newSnowball(TurkishStemmer.class).preStopWordFilter(ApostropheFilter::new).lowerCaseFilter(TurkishLowerCaseFilter::new);

         // Lucene custom
         case "ara": // Arabic
         case "ar":
            return newCustom(ArabicStemFilter::new);
         case "bul": // Bulgarian
         case "bg":
            return newCustom(BulgarianStemFilter::new);
         case "ben": // Bengali
         case "bn":
            return newCustom(BengaliStemFilter::new);
         case "br": // Brazilian Portuguese
            return newCustom(BrazilianStemFilter::new);
         case "ces": // Czech
         case "cs":
         case "cz":
            return newCustom(CzechStemFilter::new);
         case "ell": // Greek
         case "el":
            return newCustom(GreekStemFilter::new);
         case "eng": // English
         case "en":
            // English stems with the Porter filter and adds EnglishPossessiveFilter as its
            // pre-stop-word filter.
            return newCustom(PorterStemFilter::new).preStopWordFilter(EnglishPossessiveFilter::new);
         case "fas": // Persian
         case "fa":
            // The nesting fixes the order: DecimalDigitFilter sees the tokens first, then
            // ArabicNormalizationFilter, while PersianNormalizationFilter is the stem filter.
            return newCustom(PersianNormalizationFilter::new).preStopWordFilter(s -> new ArabicNormalizationFilter(new DecimalDigitFilter(s)));
         case "glg": // Galician
         case "gl":
            return newCustom(GalicianStemFilter::new);
         case "hin": // Hindi
         case "hi":
            // Tokens pass DecimalDigitFilter, then IndicNormalizationFilter, then
            // HindiNormalizationFilter before stop words, and HindiStemFilter is the stem filter.
            return newCustom(HindiStemFilter::new).preStopWordFilter(s -> new HindiNormalizationFilter(new IndicNormalizationFilter(new DecimalDigitFilter(s))));
         case "ind": // Indonesian
         case "in":
         case "id":
            return newCustom(IndonesianStemFilter::new);
         case "lav": // Latvian
         case "lv":
            return newCustom(LatvianStemFilter::new);
         case "tha": // Thai
         case "th":
            // The identity envelope returns the stream unchanged, so Thai gets no stemming, only
            // DecimalDigitFilter before stop words.
            return newCustom(s -> s).preStopWordFilter(DecimalDigitFilter::new);
      }
      // Reached for every code absent from supportedLangCodes.
      return null;
   }

   // -----------------------------------------------------------
   protected AnalyzerParams newSnowball(Class<?> snowballProgram)
   {
      AnalyzerParams params = new AnalyzerParams();
      // Stored on the params so that the stem filter lambda below reads it when applied.
      params.snowballProgram = snowballProgram;
      // Reads params.snowballProgram each time the envelope is applied, so every wrapped stream
      // gets its own newly created stemmer instance of whatever class the field then holds.
      params.stemFilter = s -> new SnowballFilter(s, (SnowballProgram)Obj.newInstance(params.snowballProgram));
      return params;
   }

   // -----------------------------------------------------------
   protected AnalyzerParams newCustom(ITokenStreamEnvelope stemFilter)
   {
      AnalyzerParams params = new AnalyzerParams();
      params.stemFilter = stemFilter;
      return params;
   }

   // -----------------------------------------------------------
   public static StemFilters getInstance()
   {
      // Fast path without locking once the instance exists.
      if (instance != null)
         return instance;
      synchronized (StemFilters.class)
      {
         // Rechecked under the lock so concurrent first callers create only one instance.
         if (instance != null)
            return instance;

         // The class comes from application settings; it is cast to StemFilters, so anything else
         // fails with ClassCastException.
         Class<?> type = App.settings().findExtension(StemFilters.class);
         instance = (StemFilters)Obj.newInstance(type);
      }
      return instance;
   }

   // -----------------------------------------------------------
}
