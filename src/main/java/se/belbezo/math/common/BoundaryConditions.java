/*
 * Parses a chained comparison such as "0 < x <= 10" into at most one lower and one upper bound,
 * each either strict or inclusive, and then checks numbers against them. setExpression tokenizes
 * the text and reads two optional parts: a leading number and operator form the lower bound, and a
 * trailing operator and number form the upper bound. test and matches apply the same four checks;
 * test throws IllegalArgumentException and matches returns false. The getters report each side's
 * bound and operator. Until an expression is set, every non-null number passes.
 */
package se.belbezo.math.common;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

public class BoundaryConditions
{
   /**
    * These are the only operator tokens the parser accepts, and the operand getters return them;
    * any other operator text is a parse error.
    */
   private final String LT = "<";
   private final String LE = "<=";

   /**
    * Parsing sets at most one field of each lower or upper pair, and null means that side is
    * unbounded.
    */
   private Double lowerEqualBound;
   private Double lowerBound;

   private Double upperEqualBound;
   private Double upperBound;

   public BoundaryConditions(String expression)
   {
      setExpression(expression);
   }

   /**
    * All bounds stay null, so matches accepts any non-null number until setExpression is called.
    */
   public BoundaryConditions()
   {
   }

   public void setExpression(String expression) 
   {
      // Cleared first so that bounds from a previous expression never carry over.
      lowerEqualBound = null;
      lowerBound = null;
      upperEqualBound = null;
      upperBound = null;

      try 
      {
         List<String> tokens = tokenize(expression);
         Iterator<String> i = tokens.iterator();

         // The first token is either the lower-bound number or, when it does not parse, the
         // variable name; "x < 5" gives tokens x, <, 5, so only upperBound is set, to 5.
         String next = i.next();
         Double d = getDouble(next);
         if (d != null) 
         {
            Object operator = i.next();
            if (LT.equals(operator)) 
            {
              lowerBound = d;
            } 
            else if (LE.equals(operator)) 
            {
               lowerEqualBound = d;
            } 
            else 
            {
               throw new ParseException("Expected operator after " + next, -1);
            }
            // Consumes the variable name after the lower operator; for "5 <= x" this is the last
            // token, so no upper bound is set.
            next = i.next();
         }

         // Any tokens after the upper number are ignored.
         if (i.hasNext()) 
         {
            String operator = i.next();
            String afterOperator = i.next();
            Double value = getDouble(afterOperator);
            if (value == null)
               throw new ParseException("Expected number instead of " + afterOperator, -1);

            if (LT.equals(operator)) 
            {
               upperBound = value;
            } 
            else if (LE.equals(operator)) 
            {
               upperEqualBound = value;
            } 
            else 
            {
               throw new ParseException("Expected operator after " + next, -1);
            }
         }
   }
   catch (Exception e) 
   {
      // Any failure is reported as IllegalArgumentException, including NoSuchElementException when
      // the tokens run out early and the errors from an empty or null expression.
      throw new IllegalArgumentException("Could not parse " + expression + ":" + e.getMessage());
   }
}

   /**
    * Returns null instead of throwing for non-numeric text, which lets setExpression tell a bound
    * from the variable name; Double.parseDouble also accepts forms such as "NaN" and "Infinity".
    */
   Double getDouble(String text) 
   {
      try 
      {
         return Double.parseDouble(text);
      } 
      catch (Exception e) 
      {
         return null;
      }
   }

   /**
    * Splits the expression into numbers, names and operators, so "0 < x <= 10" becomes 0, <, x,
    * <=, 10.
    */
   List<String> tokenize(String expression) 
   {
      List<String> tokens = new ArrayList<>();
      // Whitespace is removed first, so "< =" reads the same as "<=".
      StringBuilder whitespaced = new StringBuilder();
      for (int cursor = 0; cursor < expression.length(); cursor++)
      {
         char ch = expression.charAt(cursor);
         if (!Character.isWhitespace(ch))
         {
            whitespaced.append(ch);
         }
      }

      // Operators are wrapped in this separator and the text is then split on it; a "$" already in
      // the input also splits.
      String SEPARATOR = "$";
      StringBuilder seperated = new StringBuilder();
      for (int cursor = 0; cursor < whitespaced.length(); cursor++) 
      {
         char ch = whitespaced.charAt(cursor);
         char nextCh;
         if (cursor + 1 < whitespaced.length())
         {
            nextCh = whitespaced.charAt(cursor + 1);
         }
         else 
         {
            // The 0 sentinel is not an operator character, so an operator at the very end stays a
            // single character.
            nextCh = 0;
         }

         if (isOperatorChar(ch)) 
         {
            seperated.append(SEPARATOR);
            seperated.append(ch);
            // Two adjacent operator characters form one token, which keeps "<=" whole; the cursor
            // then skips the second character.
            if (isOperatorChar(nextCh)) 
            {
               cursor++;
               seperated.append(nextCh);
            }
            // No separator is added after a trailing operator, and the empty piece before an
            // operator at the start is skipped by StringTokenizer.
            if (cursor + 1 < whitespaced.length()) 
            {
               seperated.append(SEPARATOR);
            }
         }
         else {
            seperated.append(ch);
         }
      }

      java.util.StringTokenizer tokenizer = new StringTokenizer(seperated.toString(), SEPARATOR);
      while (tokenizer.hasMoreTokens()) 
         tokens.add(tokenizer.nextToken());

      return tokens;
   }

   private boolean isOperatorChar(char c) 
   {
      // '=' counts on its own so it joins '<' into "<="; an order such as "=<" forms a token that
      // the parser rejects.
      return c == '=' || c == '<';
   }

   /**
    * Runs the same checks in the same order as matches, but throws for the first failed bound with
    * a message naming that limit.
    */
   public void test(Number target) throws IllegalArgumentException 
   {
      if (target == null) 
         throw new IllegalArgumentException("No value entered");
      
      Double number = target.doubleValue();
      
      if (lowerEqualBound != null)
      {
         // The negated comparison makes a NaN value fail every bound that is set.
         if (!(lowerEqualBound <= number))
         {
            throw new IllegalArgumentException("Value must be greater than or equal to " + lowerEqualBound);
         }
      }
      if (lowerBound != null)
      {
         if (!(lowerBound < number))
         {
            throw new IllegalArgumentException("Value must be greater than " + lowerBound);
         }
      }
         
      if (upperEqualBound != null)
      {
         if (!(number <=  upperEqualBound))
         {
            throw new IllegalArgumentException("Value must be lower than or equal to " + upperEqualBound);
         }
      }
      if (upperBound != null)
      {
         if (!(number <  upperBound)) 
         {
            throw new IllegalArgumentException("Value must be lower than " + upperBound);
         }
      }
   }

   /**
    * Returns false for null or for any value outside a set bound; with no bounds set every
    * non-null value matches, NaN included.
    */
   public boolean matches(Number target)
   {
      if (target == null) 
         return false;
      
      Double number = target.doubleValue();
      
      if (lowerEqualBound != null)
      {
         if (!(lowerEqualBound <= number))
         {
            return false;
         }
      }
      if (lowerBound != null)
      {
         if (!(lowerBound < number))
         {
            return false;
         }
      }
         
      if (upperEqualBound != null)
      {
         if (!(number <=  upperEqualBound))
         {
            return false;
         }
      }
      if (upperBound != null)
      {
         if (!(number <  upperBound)) 
         {
            return false;
         }
      }
      
      return true;
   }
   
   /**
    * Parsing sets at most one lower field, and getLeftOperand checks in the same order, so the
    * value and operator always describe the same bound.
    */
   public Double getLowerValue()
   {
      if (lowerEqualBound != null)
         return lowerEqualBound;
      
      if (lowerBound != null)
         return lowerBound;
      
      return null;
   }
   
   public String getLeftOperand()
   {
      if (lowerEqualBound != null)
         return LE;
      
      if (lowerBound != null)
         return LT;
      
      return null;
   }
   
   /**
    * Upper counterpart of getLowerValue, paired with getRightOperand; returns null when the
    * expression had no upper bound.
    */
   public Double getUpperValue()
   {
      if (upperEqualBound != null)
         return upperEqualBound;
      
      if (upperBound != null)
         return upperBound;
      
      return null;
   }
   
   public String getRightOperand()
   {
      if (upperEqualBound != null)
         return LE;
      
      if (upperBound != null)
         return LT;
      
      return null;
   }
}
