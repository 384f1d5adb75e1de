package org.apache.lucene.index;

import java.util.function.Consumer;

/**
 * Reaches the package-private segment state of an {@link IndexWriter}:
 * its current segments, committed or not.
 */
public final class IndexWriterAccess {

	private IndexWriterAccess() {
	}

	/** The number of segments the writer holds now. */
	public static int getSegmentCount(IndexWriter writer) {
		return writer.getSegmentCount();
	}

	/** Hands the writer's current segments to {@code action}, holding the writer's lock meanwhile. */
	public static void getSegmentInfos(IndexWriter writer, Consumer<SegmentInfos> action) {
		synchronized (writer) {
			action.accept(writer.segmentInfos);
		}
	}
}
