package com.e1c.lucene.analysis.tokenattributes;

import org.apache.lucene.util.Attribute;

public interface BehindTokenAttribute extends Attribute {

  /** 
   * @return start offset of behind token or -1 if no behind token
   */
	int startBehindToken();
  
  /**
   * set behind token offset.
   * use -1 as start for clear behind token
   */
  void setBehindToken(int startOffset, int endOffset);

  /**
   * @return end offset of behind token or -1 if no behind token 
   */
	int endBehindToken();
  
}
