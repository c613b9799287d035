package se.belbezo.math.stat.samp.dist;

import se.belbezo.math.common.BoundaryConditions;
import se.belbezo.math.common.FunctionDistributionMetadata;
import se.belbezo.math.common.FunctionParameterMetadata;
import se.belbezo.math.fit.MLE;
import se.belbezo.math.fit.MoM;
import se.belbezo.math.ode.SolverException;
import se.belbezo.math.stat.Descriptive;
import se.belbezo.math.stat.samp.AbstractContinuousDistribution;

/**
 * This class class implements the Power Function distribution.
 * 
 */
public class PowFunc extends AbstractContinuousDistribution {

   /**
    * Parameter identifier for the alpha parameter.
    */
   private static final int PARAM_ALPHA = 0;
   /**
    * Parameter identifier for the minimum parameter.
    */
   private static final int PARAM_A = 1;
   /**
    * Parameter identifier for the maximum parameter.
    */
   private static final int PARAM_B = 2;
   /**
    * Default alpha parameter value.
    */
   private static final double DEFAULT_ALPHA = 1.5d;
   /**
    * Default a parameter value.
    */
   private static final double DEFAULT_A = 0d;
   /**
    * Default b parameter value.
    */
   private static final double DEFAULT_B = 1d;

   /**
    * Metadata data.
    */
   private static final FunctionDistributionMetadata metadata =    
      new PowFuncMetadata();
   
   /**
    * Creates a Power Function distribution with shape alpha, minimum a and
    * maximum b.
    *
    * @param alpha
    *              Shape parameter. typical value is 1.5.
    * @param a
    *              Minimum value. typical value is 0.
    * @param b
    *              Maximum value. typical value is 1.
    */
   public PowFunc( double alpha, double a, double b ) {
      super( alpha, a, b );
   }
   
   
   /**
    * Creates a Power Function distribution.
    * The parameters are initialized to there default values (see constants). 
    */
   public PowFunc() {
      super();
   }
   
   /**
    * Creates a Power Function distribution with the supplied parameters. 
    * Using this constructor is equivalent with PowFunc(par[0],par[1],par[2]).
    *
    * @param par
    *              Shape, minimum and maximum parameters. 
    */
   public PowFunc( double[] par ) {
      this( par[PARAM_ALPHA], par[PARAM_A] , par[PARAM_B] );
   }
   
   
   /**
    * @see AbstractContinuousDistribution#getMetadata()
    */
   public FunctionDistributionMetadata getMetadata() {
      return metadata;
   }
   
   /**
    * @see AbstractContinuousDistribution#pdf(double[])
    */
   public double[] pdf( double x[] ) {

      double y[] = new double[x.length];

      double alpha = getDouble( PARAM_ALPHA );
      double a = getDouble( PARAM_A );
      double b = getDouble( PARAM_B );
      
      for ( int i = 0; i < y.length; i++ ) {
         // The density is zero at both ends and outside them. For alpha<1 this also skips the pole
         // of (x-a)^(alpha-1) at x=a.
         if ( x[i] >= b || x[i] <= a ) {
            y[i] = 0d;
         } else {
            // With the defaults alpha=1.5, a=0 and b=1, x=0.25 gives 1.5*0.5=0.75.
            y[i] = alpha * Math.pow( x[i] - a, alpha - 1 ) / Math.pow( b - a, alpha );
         }
      }
      
      return y;

   }

   
   /**
    * @see AbstractContinuousDistribution#cdf(double[])
    */
   public double[] cdf( double x[] ) {

      double p[] = new double[x.length];

      double alpha = getDouble( PARAM_ALPHA );
      double a = getDouble( PARAM_A );
      double b = getDouble( PARAM_B );

      for ( int i = 0; i < p.length; i++ ) {
         // Unlike pdf, the ends are inside this branch, so cdf(a)=0 and cdf(b)=1. With the
         // defaults, x=0.25 gives 0.125.
         if ( x[i] < a ) {
            p[i] = 0d;
         } else if( x[i] > b ) {
            p[i] = 1d;
         } else {
            p[i] = Math.pow( ( x[i] - a ) / ( b - a ), alpha );
         }
      }

      return p;

   }
   
   /**
    * @see AbstractContinuousDistribution#inv(double[])
    */
   public double[] inv( double p[] ) {

      double r[] = new double[p.length];

      double alpha = getDouble( PARAM_ALPHA );
      double a = getDouble( PARAM_A );
      double b = getDouble( PARAM_B );

      for ( int i = 0; i < r.length; i++ ) {
         // Both ends are accepted: p=0 maps to a and p=1 maps to b. Anything else, NaN included,
         // gives NaN. With the defaults, p=0.25 gives 0.25^(2/3), about 0.397.
         if ( p[i] <= 1 && p[i] >= 0 ) {
            r[i] = Math.pow( p[i], 1d / alpha ) * ( b - a ) + a;
         } else {
            r[i] = Double.NaN;
         }
      }

      return r;

   }
   
   
   /**
    * @see AbstractContinuousDistribution#min()
    */
   public double min() { 
      double a = getDouble( PARAM_A );

      return a;
   }

   
   /**
    * @see AbstractContinuousDistribution#max()
    */
   public double max() { 
      double b = getDouble( PARAM_B );

      return b;
   }

   
   /**
    * @see AbstractContinuousDistribution#mean()
    */
   public double mean() {
     
      double alpha = getDouble( PARAM_ALPHA );
      double a = getDouble( PARAM_A );
      double b = getDouble( PARAM_B );

      // The defaults give 0.6.
      return ( alpha / ( alpha + 1 ) ) * ( b - a ) + a ;
      
   }
   
   
   /**
    * @see AbstractContinuousDistribution#mode()
    */
   public double mode() { 
      
      double alpha = getDouble( PARAM_ALPHA );
      double a = getDouble( PARAM_A );
      double b = getDouble( PARAM_B );

      // For alpha>1 the density rises toward b. Otherwise, including the flat case alpha=1, a is
      // returned.
      if ( alpha > 1 ) {
         return b;
      } else {
         return a;
      }
      
   }
   
   
   /**
    * @see AbstractContinuousDistribution#var()
    */
   public double var() {
      
      double alpha = getDouble( PARAM_ALPHA );
      double a = getDouble( PARAM_A );
      double b = getDouble( PARAM_B );

      // The defaults give 1.5/(3.5*6.25), about 0.0686.
      return alpha / ( ( alpha + 2 ) * Math.pow( alpha + 1, 2 ) ) * 
                  Math.pow( b - a, 2 );
      
   }

   
   /**
    * @see AbstractContinuousDistribution#skew()
    */
   public double skew() {
     
      double alpha = getDouble( PARAM_ALPHA );
     
      // This is negative for alpha>1 and zero at alpha=1. The defaults give about -0.339.
      return 2d * ( 1 - alpha ) * Math.sqrt( 2 + alpha )/
            ( ( 3 + alpha ) * Math.sqrt( alpha ) );
      
   }

   
   /**
    * @see AbstractContinuousDistribution#kurt()
    */
   public double kurt() {
      
      double alpha = getDouble( PARAM_ALPHA ); 
     
      // The defaults give about 2.05.
      return 3 * ( alpha + 2 ) * 
           ( 2 * Math.pow( alpha + 1, 2 ) + alpha * ( alpha - 5 ) )/
                  ( alpha * ( alpha + 3 ) * ( alpha + 4 ) );
      
   }
   
   
   /**
    * @see AbstractContinuousDistribution#mle(double[])
    */
   public double[] mle( double[] x ) throws SolverException {
      
      double a = Descriptive.min( x );
      double b = Descriptive.max( x );
      double m = Descriptive.mean( x );
      
      // The start shape solves the mean formula for alpha, with a and b at the sample extremes:
      // alpha=(m-a)/(b-m). A min of 0, a max of 1 and a mean of 0.6 give 1.5. The start support is
      // one unit wider on each side, because pdf is zero at the ends and a sample on an end would
      // make the likelihood zero. If all samples are equal, b-m is zero.
      double[] start = new double[] { - ( a - m ) / ( b - m ), a - 1, b + 1 };
      // The bounds hold the fitted minimum at or below the smallest sample and the fitted maximum
      // at or above the largest, so every sample stays in the support during the search.
      double[] lb = new double[] { 0d, Double.NEGATIVE_INFINITY, b };
      double[] ub = new double[] { Double.POSITIVE_INFINITY, a, 
                Double.POSITIVE_INFINITY };
      
      return MLE.fit( this, x, start, lb, ub );
   
   }
   
   
   /**
    * @see AbstractContinuousDistribution#mom(double[])
    */
   public double[] mom( double[] x ) throws SolverException {

      double a = Descriptive.min( x );
      double b = Descriptive.max( x );
      double m = Descriptive.mean( x );
      
      // This uses the same start as mle.
      double[] start = new double[] { - ( a - m ) / ( b - m ), a - 1, b + 1 };
      double[] lb = new double[] { 0d, Double.NEGATIVE_INFINITY, a };
      double[] ub = new double[] { Double.POSITIVE_INFINITY, b, 
                Double.POSITIVE_INFINITY };
      
      return MoM.fit( this, x, start, lb, ub );
   
   }
   
   
   /**
    * @see AbstractContinuousDistribution#isValidPars(double[])
    */
   public boolean isValidPars( double[] x ) {
      // This adds a<b and a positive shape, because the metadata gives a and b no bounds of their
      // own.
      return super.isValidPars( x ) &&
             x[PARAM_A] < x[PARAM_B] && x[PARAM_ALPHA] > 0;
   }
   
   /**
    * Main method for testing.
    * 
    * @param args console args.
    */
   public static void main( String[] args ) {
   
      double k = Descriptive.kurt( new PowFunc().rand( 100000 ) );
      System.out.println( " [" + k + "," + new PowFunc().kurt() / 3 + "]" );
      
   }
   
   
   /**
    * Power Function metadata.
    *
    */
   public static class PowFuncMetadata extends FunctionDistributionMetadata {
      
      /**
	    * Defined "powfunc".
	    */
      public static final String KEY = "powfunc";
      
      
      /**
       * Returns a PowFuncMetadata instance.
       * 
       */
      public PowFuncMetadata() {
         super( 
              KEY,
              new String[] { "powerfunction" },
              "Power Function",
              "specifies an Power Function distribution.",
              new FunctionParameterMetadata( "alpha", "Shape", 
                        new Double( DEFAULT_ALPHA ), 
                        "Shape parameter",
                        new BoundaryConditions( "0<x" ) ),
              new FunctionParameterMetadata( "a", "Min", 
                        new Double( DEFAULT_A ), 
                        "The minimum value" ),
              new FunctionParameterMetadata( "b", "Max", 
                        new Double( DEFAULT_B ), 
                        "The maximum value" ) );
         
         this.setInformation( "<p></p>" );
      }
      
      
      /**
       * Tests parameter values for the PowFunc distribution.
       *
       * @param parameterValues parameter values.
       *           
       * @throws IllegalArgumentException if the maximum value is not larger
       *            than the minimum value
       */
      public void test( Object ... parameterValues ) 
         throws IllegalArgumentException {
         
         super.test( parameterValues );
         
         // Index 2 is b and index 1 is a, following the PARAM_ constants. Equal values are
         // rejected because b-a is a divisor.
         if( ( Double ) parameterValues[2] <= 
               ( Double ) parameterValues[1] ) {
            throw new IllegalArgumentException( "The maximum value must " +
                  "be larger than the minimum value" );
         }
         
      }

   }
   
}
