/*
 * Public flags and a timeout with their defaults; waitSearchersTimeoutMillis defaults to 15*1000,
 * which is 15 seconds if read as milliseconds.
 */
package com.e1c.lucene.index;

import com.e1c.base.config.SimpleConfig;
import com.e1c.meta.Dto;

@Dto
public class IndexEngineConfig extends SimpleConfig<IndexEngineConfig> {

	public boolean allowReadMode = true;
	public boolean exclusiveOwner = true;
	public boolean ensureNoOpenedRefsCountOnClose = false;

	public boolean waitSearchersOnClose = true;
	public int waitSearchersTimeoutMillis = 15*1000;

}
