package com.e1c.lucene.query;

import com.e1c.base.text.TextSegment;
import com.e1c.meta.Dto;

import org.apache.lucene.search.Query;

@Dto
public class ParsedQuery implements Cloneable {

	public TextSegment sourceQuery; // обработанная исходная строка request.query
	public Query resultQuery; // полученный запрос
	public String easterEgg; // пасхалка (инструкции, которые мы не смогли выполнить, или обнаружили, что они не нужны)

	public ParsedQuery() {
	}

	public ParsedQuery(TextSegment sourceQuery, Query resultQuery, String easterEgg) {
		this.sourceQuery = sourceQuery;
		this.resultQuery = resultQuery;
		this.easterEgg = easterEgg;
	}

	@Override
	public ParsedQuery clone() {
		return new ParsedQuery(sourceQuery, resultQuery, easterEgg);
	}

	@Override
	public String toString() {
		return resultQuery != null ? resultQuery.toString() : sourceQuery.toString();
	}

}
