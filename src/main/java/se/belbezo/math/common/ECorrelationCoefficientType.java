/*
 * Lists correlation and sensitivity measures, each with a display label that toString returns in
 * place of the constant identifier.
 */
package se.belbezo.math.common;

public enum ECorrelationCoefficientType
{
   NONE("")
   ,SPEARMAN("Spearman")
   ,PEARSON("Pearson")
   ,SRC("Standardized Regression Coefficients")
   ,RC("Regression Coefficients (Beta)")
   ,SRRC("Standardized Rank Regression Coefficients")
   ,PCC("Partial Correlation Coefficient")
   ,PRCC("Partial Rank Correlation Coefficients")
   ,EASI_S1("EASI First Order Sensitivity Indices")
   ,XEASI("XEASI Higher Order Sensitivity Indices")
   ,SOBOLSAL02_S1("First Order Sensitivity Indices")
   ,SOBOLSAL02_ST("Total Order Sensitivity Indices")
   ,JANSEN_S1("First Order Sensitivity Indices")
   ,JANSEN_ST("Total Order Sensitivity Indices")
   ,SOBOLCUSTOM_S1("First Order Sensitivity Indices")
   ,SOBOLCUSTOM_SI("Custom Order Sensitivity Indices")
   ,SOBOLCUSTOM_ST("Total Order Sensitivity Indices")
   ,FAST_S1("First Order Sensitivity Indices")
   ,RBD_S1("First Order Sensitivity Indices")
   ,EFAST_S1("First Order Sensitivity Indices")
   ,EFAST_ST("Total Order Sensitivity Indices")
   ,MORRIS_MU("Mean of Elementary Effects")
   ,MORRIS_MUSTAR("Mean of Absolute Elementary Effects")
   ,MORRIS_SIGMA("Standard Deviation of Elementary Effects")
   ,LOCAL_SI("Local Sensitivity Indices")
   ,GARTEN_SI("Garten Sensitivity Indices");
  
   /**
    * This label is separate from Enum.name(), which still returns identifiers such as
    * SOBOLSAL02_S1. Labels repeat (JANSEN_S1, FAST_S1 and others all read "First Order Sensitivity
    * Indices") and NONE's is empty, so map back with name() or valueOf, not the label.
    */
   String name;
   ECorrelationCoefficientType(String name) 
   {
      this.name = name;
   }
  
   public String toString()
   {
      return name;
   }
}
