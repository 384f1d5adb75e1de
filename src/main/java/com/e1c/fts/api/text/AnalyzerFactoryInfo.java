/*
 * Ties a set of language codes and one analyze purpose to an analyzer factory class. The four
 * static helpers each fix the purpose to one of the combined strict or stem, indexing or query
 * values.
 */
package com.e1c.fts.api.text;

import com.e1c.base.locale.LangCode;
import com.e1c.meta.Immutable;

/**
 * Registers an analyzer factory for some languages and one purpose.
 */
@Immutable
public class AnalyzerFactoryInfo {

	public final LangCode[] langCodes;
	public final AnalyzePurpose purpose;
	/** The factory class; it is created by its no-argument constructor. */
	public final Class<?> factoryType;

	/**
	 * The array is kept as given, not copied, so later changes to it show through this object.
	 */
	public AnalyzerFactoryInfo(LangCode[] langCodes, AnalyzePurpose purpose, Class<?> factoryType) {
		this.langCodes = langCodes;
		this.purpose = purpose;
		this.factoryType = factoryType;
	}

	public static AnalyzerFactoryInfo forStrictIndexing(LangCode[] langCodes, Class<?> factoryType) {
		return new AnalyzerFactoryInfo(langCodes, AnalyzePurpose.StrictIndexing, factoryType);
	}

	public static AnalyzerFactoryInfo forStrictQuery(LangCode[] langCodes, Class<?> factoryType) {
		return new AnalyzerFactoryInfo(langCodes, AnalyzePurpose.StrictQuery, factoryType);
	}

	public static AnalyzerFactoryInfo forStemIndexing(LangCode[] langCodes, Class<?> factoryType) {
		return new AnalyzerFactoryInfo(langCodes, AnalyzePurpose.StemIndexing, factoryType);
	}

	public static AnalyzerFactoryInfo forStemQuery(LangCode[] langCodes, Class<?> factoryType) {
		return new AnalyzerFactoryInfo(langCodes, AnalyzePurpose.StemQuery, factoryType);
	}
}
