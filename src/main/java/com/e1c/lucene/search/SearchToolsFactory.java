/*
 * Creates the helpers a search needs from one SearchEngineConfig. These are HTML encoders and
 * fragment tools built from a FragmentConfig, a multi-field query parser over cfg.textFields, and
 * top-score collectors sized to hold the skipped plus the taken hits. One TextSentenceFragment is
 * created on first use and shared by every TextFragmentTools this factory makes.
 */
package com.e1c.lucene.search;

import com.e1c.fts.text.TextSentenceFragment;
import com.e1c.lucene.query.IQueryParser;
import com.e1c.lucene.text.FragmentConfig;
import com.e1c.lucene.text.ITextFragmentFinder;
import com.e1c.lucene.text.LightHtmlEncoder;
import com.e1c.lucene.text.TextFragmentFinderEx;
import com.e1c.lucene.text.TextFragmentTools;
import com.e1c.meta.IsFactory;

import java.util.Objects;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.queryparser.classic.QueryParser;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TopDocsCollector;
import org.apache.lucene.search.TopScoreDocCollector;
import org.apache.lucene.search.highlight.Encoder;

@IsFactory
public class SearchToolsFactory {

protected final SearchEngineConfig cfg;

protected TextSentenceFragment textSentenceFragment = null;

public SearchToolsFactory(SearchEngineConfig cfg) {
  this.cfg = Objects.requireNonNull(cfg);
  }

public Encoder createEncoder(FragmentConfig fragCfg) {
  return new LightHtmlEncoder(fragCfg.newLine);
  }

public TextFragmentTools createTextFragmentTools(FragmentConfig fragCfg) {
  return new TextFragmentTools(fragCfg, createEncoder(fragCfg), getTextSentenceFragment());
  }

public ITextFragmentFinder createBestTextFragment(Query query, Analyzer analyzer, FragmentConfig fragCfg) {
  return new TextFragmentFinderEx(fragCfg, analyzer, createEncoder(fragCfg));
  }

public TextSentenceFragment getTextSentenceFragment() {
  if(textSentenceFragment != null) return textSentenceFragment;
  else {
    textSentenceFragment = new TextSentenceFragment();
    return textSentenceFragment;
    }
  }

public IQueryParser createQueryParser(Analyzer analyzer) {
  ManyFieldQueryParser queryParser = new ManyFieldQueryParser(cfg.textFields, analyzer, null);
  // Leading wildcards such as *text are accepted, and terms with no explicit operator must all
  // match.
  queryParser.setAllowLeadingWildcard(true);

  queryParser.setDefaultOperator(QueryParser.Operator.AND);

  return queryParser;
  }

public TopDocsCollector<ScoreDoc> createTopDocsCollector(int nSkip, int nTake) {
  // Skipped hits must still be ranked before a page can be cut, so the collector keeps nSkip +
  // nTake hits; nSkip 20 and nTake 10 keep 30.
  return TopScoreDocCollector.create(nSkip + nTake);
  }

public TopDocsCollector<ScoreDoc> createTopDocsCollector(int nSkip, int nTake, ScoreDoc after) {
  // Only hits that rank after the given ScoreDoc are collected.
  return TopScoreDocCollector.create(nSkip + nTake, after);
  }

}
