/*
 * Keeps start and end offsets for one token ahead and one token behind in a single Lucene
 * attribute that implements both interfaces, so one instance can back either attribute. Setters
 * write a pair at a time, clear resets all four values to -1, and copyTo copies both pairs to the
 * target.
 */
package com.e1c.lucene.analysis.tokenattributes;

import org.apache.lucene.util.AttributeImpl;
import org.apache.lucene.util.AttributeReflector;

public class AroundTokensAttributeImpl extends AttributeImpl 
  implements AheadTokenAttribute, BehindTokenAttribute {
  
  /**
   * -1 means no neighbouring token is recorded; clear restores it.
   */
  private int startAheadToken = -1;
  private int endAheadToken = -1;
  private int startBehindToken = -1;
  private int endBehindToken = -1;

  @Override
  public int startAheadToken() {
    return startAheadToken;
  }  
  
  @Override
  public void setAheadToken(int startOffset, int endOffset) {
    startAheadToken = startOffset;
    endAheadToken = endOffset;
  } 

  @Override
  public int endAheadToken() {
    return endAheadToken;
  }
  
  @Override
  public int startBehindToken() {
    return startBehindToken;
  }  
  
  @Override
  public void setBehindToken(int startOffset, int endOffset) {
    endBehindToken = endOffset;
    startBehindToken = startOffset;
  } 
  
	@Override
	public int endBehindToken() {
		return endBehindToken;
	}
 
  @Override
  public void clear() {
    startAheadToken = -1;
    endAheadToken = -1;
    startBehindToken = -1;
    endBehindToken = -1;
  }

  @Override
  public void reflectWith(AttributeReflector reflector) {
    // Each pair is reported under the interface that declares its getters.
    reflector.reflect(AheadTokenAttribute.class, "startAheadToken", startAheadToken);
    reflector.reflect(AheadTokenAttribute.class, "endAheadToken", endAheadToken);
    reflector.reflect(BehindTokenAttribute.class, "startBehindToken", startBehindToken);
    reflector.reflect(BehindTokenAttribute.class, "endBehindToken", endBehindToken);
  }

  @Override
  public void copyTo(AttributeImpl target) {
    // The target must implement both interfaces, as any instance of this class does; otherwise a
    // cast throws ClassCastException.
    AheadTokenAttribute ahead = (AheadTokenAttribute) target;
    ahead.setAheadToken(startAheadToken, endAheadToken);
    BehindTokenAttribute behind = (BehindTokenAttribute) target;
    behind.setBehindToken(startBehindToken, endBehindToken);
  }
}
