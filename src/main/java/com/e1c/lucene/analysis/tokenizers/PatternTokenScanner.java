package com.e1c.lucene.analysis.tokenizers;

import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** 
 * Scanner for simple java regex pattern, includes nested groups
 */
public class PatternTokenScanner implements ITokenScanner {

	protected final int group;
	protected final java.util.regex.Matcher matcher;
  protected final int[] groupsToType;

	/** scanner, witch token type is index of the parent group that matches the whole token */
  public PatternTokenScanner(CharSequence input, Pattern pattern, int group, int... groupsToType) {
    this.group = group;
    matcher = pattern.matcher(input);
    this.groupsToType = Objects.requireNonNull(groupsToType);

    if (group >= 0 && group > matcher.groupCount()) {
      throw new IllegalArgumentException("Invalid group specified: pattern only has: "
          + matcher.groupCount() + " capturing groups");
    }
  }

  /** scanner, witch parent groups are taken from nested patterns */
  public PatternTokenScanner(CharSequence input, TokenPattern pattern, TokenNestedPattern...nested) {
    this(input, pattern.pattern, pattern.group, TokenNestedPattern.selectParentGroups(nested)); 
  }

	@Override
	public FoundToken nextToken() {
    while(matcher.find()) {
      final int start = matcher.start(group);
      final int end = matcher.end(group);
      if(start == end || start < 0) 
        continue;
      
      for(int type = 0; type < groupsToType.length; type++) {
        int parentGroup = groupsToType[type];
        int s = matcher.start(parentGroup);
        if(s >= 0) { // group found 
          int e = matcher.end(parentGroup);
          if(s == start && e == end) {
            return new FoundToken(start, end, type, 1);
          }
        }
      }
      
      // token not matching any parent group gets zero type
      return new FoundToken(start, end, 0, 1);
    }
    
    return null;
	}

}
