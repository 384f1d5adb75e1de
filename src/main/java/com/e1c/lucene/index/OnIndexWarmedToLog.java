/*
 * Logs a warm-up summary at INFO for segments large enough to matter and skips quick or small
 * ones.
 */
package com.e1c.lucene.index;

import com.e1c.base.time.Duration;
import com.e1c.core.log.LogTools;
import com.e1c.core.text.Str;

import java.util.logging.Logger;

public class OnIndexWarmedToLog implements OnIndexWarmed {

	protected Logger log;

	public OnIndexWarmedToLog(Logger log) {
		// A null logger falls back to LogTools.getLogger().
		if(log==null)
			log = LogTools.getLogger();

		this.log = log;
	}

	@Override
	public void onIndexWarmed(IndexWarmedInfo info) {

		// ignore small segments & other trivial segments
		if(info.timeInMillis < 4)
			return;

		// Each check returns on its own, so a segment is logged only when it took at least 4 ms,
		// warmed 1000 terms and holds 100 docs.
		if(info.warmedTermsCount < 1000)
			return;

		if(info.numDocs < 100)
			return;

		log.info(Str.concat(
			"Index warmed: ", info.leafInfo,
			", numDocs: ", info.numDocs,
			", warmedTerms: ", info.warmedTermsCount,
			", warmedDocs: ", info.warmedDocsCount,
			", time: ", Duration.ofMillis(info.timeInMillis)
		));
	}

}
