/*
 * Reads a stop-word list, stored as a resource next to SnowballFilter's class and decoded as
 * UTF-8, into a CharArraySet using the Snowball word-list format.
 */
package com.e1c.lucene.analysis;

import com.e1c.core.exception.ErrorTools;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

import org.apache.lucene.analysis.CharArraySet;
import org.apache.lucene.analysis.WordlistLoader;
import org.apache.lucene.analysis.snowball.SnowballFilter;
import org.apache.lucene.util.IOUtils;

public class SnowballResources
{
   // -----------------------------------------------------------
   public static CharArraySet loadWordSet(String wordSetResourceName)
   {
      try
      {
         // A name without a leading slash resolves relative to SnowballFilter's package.
         Reader reader = IOUtils.getDecodingReader(SnowballFilter.class, wordSetResourceName, StandardCharsets.UTF_8);
         return WordlistLoader.getSnowballWordSet(reader);
      }
      catch (IOException e)
      {
         // I/O failures are rethrown after wrapping by ErrorTools.smartWrap instead of being
         // declared.
         throw ErrorTools.smartWrap(e);
      }
   }

   // -----------------------------------------------------------
}
