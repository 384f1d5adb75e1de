/*
 * Holds an in-memory index with no documents and a reader open on it, so searchers can be handed
 * out where no real index exists; the reader stays open until close.
 */
package com.e1c.lucene.index;

import com.e1c.core.exception.ErrorTools;

import java.io.Closeable;
import java.io.IOException;

import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.store.RAMDirectory;

public class EmptyIndex implements Closeable {

	RAMDirectory directory;
	DirectoryReader reader;

	public EmptyIndex() {
		directory = new RAMDirectory();

		try {
			// The commit writes a segments file; without it, DirectoryReader.open would find no
			// index in the empty directory.
			IndexWriter writer = new IndexWriter(directory, new IndexWriterConfig());
			writer.commit();
			writer.close();
			reader = DirectoryReader.open(directory);
		}
		catch (IOException e) {
			throw ErrorTools.smartWrap(e);
		}
	}

	public IndexSearcher newSearcher() {
		return new IndexSearcher(reader);
	}

	@Override
	public void close() {
		try {
			reader.close();
		}
		catch (IOException e) {
			throw ErrorTools.smartWrap(e);
		}
	}


}
