/*
 * Sampling methods; toString gives the display label, so LHS shows "Latin Hypercube".
 */
package se.belbezo.math.common;

public enum ESamplingType
{
   LHS("Latin Hypercube")
   , MC("Monte Carlo")
   , LPTAU("LpTau");
  
   private String name;

   ESamplingType(String name) 
   {
      this.name = name;
   }

   @Override
   public String toString()
   {
      return name;
   }
}
