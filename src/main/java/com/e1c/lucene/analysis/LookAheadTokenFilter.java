/*
 * Keeps one token in reserve ahead of the consumer. Each incrementToken call publishes the
 * buffered current token's attributes while the following token stays in a captured state.
 * Downstream filters that share these attributes can peek at that following token in two ways: run
 * a supplier against its restored attributes, or pull one attribute straight out of its captured
 * state. Both ways put the current token back before returning. The captured state is walked by
 * reflection over two private fields of AttributeSource.State, which the static initializer opens
 * once.
 */
package com.e1c.lucene.analysis;

import com.e1c.base.funcs.Supplier;
import com.e1c.core.exception.ErrorTools;

import java.io.IOException;
import java.lang.reflect.Field;

import org.apache.lucene.analysis.TokenFilter;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.util.Attribute;
import org.apache.lucene.util.AttributeSource;

public class LookAheadTokenFilter extends TokenFilter
{
   // -----------------------------------------------------------
   protected AttributeSource.State curToken = null;
   /**
    * Captured state of the token that follows curToken; null when the input has no further token.
    */
   protected AttributeSource.State nextToken = null;

   // -----------------------------------------------------------
   protected static final Field State_attribute;
   protected static final Field State_next;

   static
   {
      try
      {
         State_attribute = AttributeSource.State.class.getDeclaredField("attribute");
         State_next = AttributeSource.State.class.getDeclaredField("next");
         State_attribute.setAccessible(true);
         State_next.setAccessible(true);
      }
      catch (NoSuchFieldException e)
      {
         throw ErrorTools.smartWrap(e);
      }
   }

   // -----------------------------------------------------------
   public LookAheadTokenFilter(TokenStream in)
   {
      super(in);
   }

   // -----------------------------------------------------------
   /**
    * Evaluates the supplier with the next token's attributes restored,
    * or returns defaultValue if there is no next token
    */
   public <T> T lookAhead(T defaultValue, Supplier<T> ahead)
   {
      try
      {
         if (nextToken == null)
            return defaultValue;
         // The supplier reads the shared attributes, so it sees the next token's values only
         // between this restore and the one in the finally block.
         restoreState(nextToken);
         return ahead.get();
      }
      catch (Exception e)
      {
         throw ErrorTools.smartWrap(e);
      }
      finally
      {
         // Runs on every path, including the early default return and a failing supplier, so
         // consumers see the current token's attributes again after peeking.
         if (curToken != null)
            restoreState(curToken);
      }
   }

   // -----------------------------------------------------------
   /**
    * Get next token attr
    */
   public <T extends Attribute> T lookAhead(Class<?> attrType)
   {
      if (nextToken == null)
         return null;
      // Reads the attribute from the captured state without restoring it, so the shared attributes
      // still describe the current token.
      return findAttr(nextToken, attrType);
   }

   // -----------------------------------------------------------
   @Override
   public final boolean incrementToken() throws IOException
   {
      // Example with input tokens A then B: the first call captures A, moves it into curToken,
      // then captures B and stops; the second call exposes B with nothing buffered; the third
      // returns false.
      curToken = nextToken;
      nextToken = null;
      
      while (nextToken == null && input.incrementToken())
      {
         nextToken = captureState();
         if (curToken == null)
         {
            curToken = nextToken;
            nextToken = null;
         }
      }

      if (curToken != null)
      {
         // Overwrites whatever the last input.incrementToken left in the shared attributes, which
         // is the look-ahead token, not the current one.
         restoreState(curToken);
         return true;
      }
      else
      {
         return false;
      }
   }

   // -----------------------------------------------------------
   /**
    * Find attr by type
    */
   @SuppressWarnings("unchecked")
   public static <T> T findAttr(AttributeSource.State state, Class<?> attrType)
   {
      try
      {
         // Follows the next links starting from the given state; the first attribute that is an
         // instance of attrType is returned, and null is returned when none matches or the state
         // is null.
         for (; state != null; state = (AttributeSource.State)State_next.get(state))
         {
            Object attr = State_attribute.get(state);
            if (attrType.isInstance(attr))
               return (T)attr;
         }
         return null;
      }
      catch (IllegalAccessException e)
      {
         throw ErrorTools.smartWrap(e);
      }
   }

   // -----------------------------------------------------------
}
