/*
 * Routes a concurrent merge scheduler's verbose checks and messages to the info stream of
 * whichever writer is merging, with a common stream as fallback. Both merge and each merge
 * thread's run store the writer's stream in a thread-local before handing over to the base class.
 * verbose and message read it back, so it has to be set on the current thread before anything is
 * logged.
 */
package com.e1c.lucene.index;

import com.e1c.meta.Nullable;

import java.io.IOException;

import org.apache.lucene.index.ConcurrentMergeScheduler;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.MergePolicy;
import org.apache.lucene.index.MergeTrigger;
import org.apache.lucene.util.InfoStream;

public class CommonMergeScheduler extends ConcurrentMergeScheduler {

	///////////////////
	////// DATA

	protected final InfoStream commonInfoStream;
	/**
	 * Static, so every instance shares it; each thread holds the stream of the writer it last
	 * merged for, or nothing.
	 */
	protected final static ThreadLocal<InfoStream> localInfoStream = new ThreadLocal<>();

	///////////////////
	////// CONSTRUCTORS


	public CommonMergeScheduler(@Nullable InfoStream commonInfoStream) {
		this.commonInfoStream = commonInfoStream==null ? InfoStream.getDefault() : commonInfoStream;
	}

	///////////////////
	////// CUSTOM

	@Override
	public void merge(IndexWriter writer, MergeTrigger trigger, boolean newMergesFound) throws IOException {
		// This runs on the thread that calls merge, so messages logged while merges are being
		// chosen go to this writer's stream.
		this.setLocalStream(writer);

		super.merge(writer, trigger, newMergesFound);
	}

    @Override
    protected synchronized MergeThread getMergeThread(IndexWriter writer, MergePolicy.OneMerge merge) throws IOException {
    	MergeThread thread = new MergeThread(writer, merge) {

    		@Override
    		public void run() {
    			// A new merge thread starts with an empty thread-local, so the writer's stream has
    			// to be set again before the base run logs anything.
    			CommonMergeScheduler.this.setLocalStream(writer);
    			super.run();
			}

    	};
        thread.setDaemon(true);
        thread.setName("Merge Thread #"+mergeThreadCount++);
        return thread;
    }    

	///////////////////
	////// IMPL

    @Override
    public void close() {
    	super.close();
    }

    protected final InfoStream getLocalStream() {
    	InfoStream s = localInfoStream.get();
    	if(s!=null)
    		return s;

    	return commonInfoStream;
    }

    protected final void setLocalStream(IndexWriter writer) {
    	InfoStream currentInfoStream = writer.getConfig().getInfoStream();

		// A writer with no output clears the slot, so getLocalStream falls back to
		// commonInfoStream instead of staying silent.
		if(currentInfoStream==null || currentInfoStream==InfoStream.NO_OUTPUT)
			localInfoStream.remove();
		else
			localInfoStream.set(currentInfoStream);
    }

    @Override
    protected boolean verbose() {
      return getLocalStream().isEnabled("MS");
    }

    @Override
    protected void message(String message) {
      getLocalStream().message("MS", message);
    }

}
