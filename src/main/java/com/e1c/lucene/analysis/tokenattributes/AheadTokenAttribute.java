package com.e1c.lucene.analysis.tokenattributes;

import org.apache.lucene.util.Attribute;

public interface AheadTokenAttribute extends Attribute {

  /** 
   * @return start offset of ahead token or -1 if no ahead token 
   */
	int startAheadToken();
  
  /**
   * set ahead token offset.
   * use -1 as start for clear ahead token
   */
  void setAheadToken(int startOffset, int endOffset);

  /** 
   * @return end offset of ahead token or -1 if no ahead token 
   */
	int endAheadToken();
  
}
