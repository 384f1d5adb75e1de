package com.e1c.lucene.index;

import java.io.IOException;

import org.apache.lucene.index.FieldInfo;
import org.apache.lucene.index.IndexOptions;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.LeafReader;
import org.apache.lucene.index.SimpleMergedSegmentWarmer;
import org.apache.lucene.util.InfoStream;

/**
 * Warms a freshly merged segment as Lucene's {@link SimpleMergedSegmentWarmer} does
 * (terms, norms, doc values and points of every field, the first document)
 * and reports it to an {@link OnIndexWarmed}, which it also is, passing reports on to it.
 */
public class SimpleMergedIndexWarmer implements IndexWriter.IndexReaderWarmer, OnIndexWarmed {

	protected final IndexWriter.IndexReaderWarmer warmer = new SimpleMergedSegmentWarmer(InfoStream.NO_OUTPUT);
	protected final OnIndexWarmed event;

	public SimpleMergedIndexWarmer(OnIndexWarmed event) {
		this.event = event;
	}

	@Override
	public void warm(LeafReader reader) throws IOException {
		long start = System.currentTimeMillis();
		warmer.warm(reader);

		IndexWarmedInfo info = new IndexWarmedInfo();
		info.leafInfo = reader.toString();
		info.numDocs = reader.numDocs();
		for (FieldInfo field : reader.getFieldInfos()) {
			if (field.getIndexOptions() != IndexOptions.NONE) info.numIndexedFields++;
			if (field.hasNorms()) info.normsCount++;
		}
		info.timeInMillis = System.currentTimeMillis() - start;
		onIndexWarmed(info);
	}

	@Override
	public void onIndexWarmed(IndexWarmedInfo info) {
		event.onIndexWarmed(info);
	}
}
