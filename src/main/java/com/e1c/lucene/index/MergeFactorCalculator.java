/*
 * Chooses a target segment count for an IndexWriter from the total size of its segments and the
 * largest merged segment its merge policy allows. Sizes are summed from the writer's segment infos
 * through IndexWriterAccess. Once the index is larger than that limit, segments under 2 MiB are
 * left out of the target.
 */
package com.e1c.lucene.index;

import com.e1c.base.BoxedInt;
import com.e1c.base.BoxedLong;
import com.e1c.core.exception.ErrorTools;

import java.io.IOException;

import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterAccess;
import org.apache.lucene.index.MergePolicy;
import org.apache.lucene.index.SegmentCommitInfo;
import org.apache.lucene.index.TieredMergePolicy;

public class MergeFactorCalculator implements IMergeFactorCalculator {

	@Override
	public int calcMaxNumSegments(IndexWriter indexWriter) {
		long indexSize = calcIndexSize(indexWriter);
		long maxSegmentSize = getMaxMergedSegmentBytes(indexWriter);

		// Example: an 8 GB index against a 15 GB limit returns 1, since everything fits in one
		// segment.
		if(indexSize < maxSegmentSize)
			return 1;

		// Example: 50 GB over a 15 GB limit gives 3. With 10 segments the result is 3; with 3
		// segments, one of them small, it is max(2, 3-1) = 2.
		int balancedNumSegments = Math.max(2, (int)(indexSize/maxSegmentSize));
		int numSegments = IndexWriterAccess.getSegmentCount(indexWriter);

		if(balancedNumSegments < numSegments)
			return balancedNumSegments;

		int nSmall = countSmallSegments(indexWriter);
		numSegments = Math.max(2, numSegments - nSmall);

		return numSegments;
	}

	protected long getMaxMergedSegmentBytes(IndexWriter indexWriter) {
		MergePolicy policy = indexWriter.getConfig().getMergePolicy();
		if(policy instanceof TieredMergePolicy) {
			TieredMergePolicy tieredPolicy = (TieredMergePolicy)policy;
			return (long)(tieredPolicy.getMaxMergedSegmentMB() * 1024*1024);
		}

		// Used when the policy is not tiered: 5 GiB, where the long factor keeps the product from
		// overflowing int.
		return 5*1024*1024*1024L;
	}

	protected int countSmallSegments(IndexWriter indexWriter) {
		final long minSizeSegment = 2*1024*1024;
		BoxedInt count = BoxedInt.of(0);

		IndexWriterAccess.getSegmentInfos(indexWriter, infos -> {
			for (SegmentCommitInfo info : infos) {

				try {
					long size = info.sizeInBytes();

					if(size < minSizeSegment)
						count.value++;
				}
				catch (IOException e) {
					throw ErrorTools.smartWrap(e);
				}
			}
		});

		return count.value;
	}

	protected long calcIndexSize(IndexWriter indexWriter) {

		BoxedLong total = BoxedLong.of(0);

		IndexWriterAccess.getSegmentInfos(indexWriter, infos -> {
			for (SegmentCommitInfo info : infos) {
				try {
					long size = info.sizeInBytes();
					total.value += size;
				}
				catch (IOException e) {
					throw ErrorTools.smartWrap(e);
				}
			}
		});

		return total.value;
	}

}
