/*
 * Adapts the classic Lucene multi-field query parser to the IQueryParser interface. The query text
 * is parsed against every given field, using the given per-field boosts, and returned in a
 * ParsedQuery together with the original text.
 */
package com.e1c.lucene.search;

import com.e1c.base.text.TextSegment;
import com.e1c.core.exception.ErrorTools;
import com.e1c.lucene.query.IQueryParser;
import com.e1c.lucene.query.ParsedQuery;

import java.util.Map;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.queryparser.classic.MultiFieldQueryParser;
import org.apache.lucene.queryparser.classic.ParseException;

public class ManyFieldQueryParser extends MultiFieldQueryParser implements IQueryParser {

public ManyFieldQueryParser(String[] fields, Analyzer analyzer, Map<String, Float> boosts) {

  super(fields, analyzer, boosts);

  }

@Override public ParsedQuery parseQuery(String searchQuery) {
  try {
    ParsedQuery result = new ParsedQuery();
    result.sourceQuery = new TextSegment(searchQuery);
    result.resultQuery = parse(searchQuery);
    result.easterEgg = "";
    return result;
    }
  catch(ParseException e) {
    // The checked ParseException cannot leave this method, so ErrorTools.smartWrap turns it into
    // an unchecked throwable.
    throw ErrorTools.smartWrap(e);
    }
  }

}
