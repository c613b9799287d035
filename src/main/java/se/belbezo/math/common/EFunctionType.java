/*
 * Categories of functions, each with a display label that toString returns; name() still gives the
 * identifier, so MISCELLENEOUS displays as "Misc".
 */
package se.belbezo.math.common;

public enum EFunctionType 
{
   CONSTANT("Constant")
   , TRIGONOMETRIC("Trigonometric")
   , EXPONENTIAL("Exponential")
   , ROUNDINGANDREMAINDER("Rounding and Remainder")
   , LOGICAL("Logical")
   , GENERAL("General")
   , MISCELLENEOUS("Misc")
   , PROBABILITY_DENSITY_FUNCTION("PDF")  
   , IMPORTED("Imported")  
   , LOOKUP("Table lookup")
   , ARITHMETIC("Arithmetic")
   , TIME("Time");

   String name;
  
   EFunctionType(String name) 
   {
      this.name = name;
   }

   public String toString() 
   {
      return name;
   }
}
