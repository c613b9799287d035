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
 * This class class implements the power distribution.
 * 
 */
public class Pow extends AbstractContinuousDistribution {

   /**
    * Parameter identifier for the a parameter.
    */
   private static final int PARAM_A = 0;
   /**
    * Parameter identifier for the b parameter.
    */
   private static final int PARAM_B = 1;
   /**
    * Default a parameter value.
    */
   private static final double DEFAULT_A = 10d;
   /**
    * Default b parameter value.
    */
   private static final double DEFAULT_B = 1d;
   
   
   /**
    * Metadata data.
    */
   private static final FunctionDistributionMetadata metadata =    
      new PowMetadata();
   
   /**
    * Creates a power distribution with shape a and scale b.
    *
    * @param a
    *           Shape parameter. typical value is 10.
    * @param b
    *           Scale parameter. typical value is 1.
    */
   public Pow( double a, double b ) {
      super( a, b );
   }

   
   /**
    * Creates a power distribution with shape a and scale b. The parameters
    * are initialized to there default values (see constants). 
    */
   public Pow() {
      super();
   }

   
   /**
    * Creates a power distribution with the supplied parameters. 
    * Using this constructor is equivalent with Pow(par[0],par[1]).
    *
    * @param par
    *              Shape shape and scale parameters. 
    */
   public Pow( double[] par ) {
      this( par[PARAM_A], par[PARAM_B] );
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
      
      double[] y = new double[x.length];
      
      double a = getDouble( PARAM_A );
      double b = getDouble( PARAM_B );
      
      for ( int i = 0; i < y.length; i++ ) {
         // The support starts at the scale b, and the density is zero below it. With a=10 and b=1
         // the density at x=1 is a/b=10, and it falls off as x^-(a+1).
         if ( x[i] < b ) {
            y[i] = 0d;
         } else {
            y[i] = a / b * Math.pow( b / x[i], a + 1 );
         }
      }
      
      return y;

   }

   
   /**
    * @see AbstractContinuousDistribution#cdf(double[])
    */
   public double[] cdf( double[] x ) {
      
      double[] p = new double[x.length];
      
      double a = getDouble( PARAM_A );
      double b = getDouble( PARAM_B );
      
      for ( int i = 0; i < p.length; i++ ) {
         // Above b the cdf is 1-(b/x)^a. With a=10, b=1 and x=2 this gives 1-1/1024, about
         // 0.99902.
         if ( x[i] < b ) {
            p[i] = 0d;
         } else {
            p[i] = 1 - Math.pow( b / x[i], a );
         }
      }
      
      return p;

   }
   
   
   /**
    * @see AbstractContinuousDistribution#inv(double[])
    */
   public double[] inv( double[] p ) {
      
      double[] r = new double[p.length];
      
      double a = getDouble( PARAM_A );
      double b = getDouble( PARAM_B );

      for ( int i = 0; i < r.length; i++ ) {
         // Only the open interval uses the formula, because it divides by 1-p. Any p outside
         // [0,1], NaN included, falls through to NaN. With a=10, b=1 and p=0.5 the result is
         // 2^0.1, about 1.0718.
         if ( p[i] < 1 && p[i] > 0 ) {
            r[i] = b * Math.pow( 1 / ( 1 - p[i] ), 1 / a );
         } else if( p[i] == 0d ) {
            r[i] = b;
         } else if( p[i] == 1d ) {
            r[i] = Double.POSITIVE_INFINITY;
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
     
      double b = getDouble( PARAM_B );
      return b;
      
   }

   
   /**
    * @see AbstractContinuousDistribution#mean()
    */
   public double mean() { 
      
      double a = getDouble( PARAM_A );
      double b = getDouble( PARAM_B );

      // The mean exists only for a>1, otherwise NaN is returned. The defaults give 10/9, about
      // 1.111.
      if ( a > 1 ) {
         return a * b / ( a - 1 );
      }
      return Double.NaN;

   }

   
   /**
    * @see AbstractContinuousDistribution#var()
    */
   public double var() {

      double a = getDouble( PARAM_A );
      double b = getDouble( PARAM_B );

      // The variance is finite only for a>2. The defaults give 10/(81*8), about 0.01543.
      if ( a > 2 ) {
         return a * Math.pow( b, 2 ) / ( Math.pow( a - 1, 2 ) * ( a - 2 ) );
      }
      return Double.NaN;

   }

   
   /**
    * @see AbstractContinuousDistribution#skew()
    */
   public double skew() {
   
      double a = getDouble( PARAM_A );

      // The skewness is finite only for a>3. The defaults give about 2.811.
      if ( a > 3 ) {
         return Math.sqrt( ( a - 2 ) / a ) * 2 * ( a + 1 ) / ( a - 3 );
      }
      return Double.NaN;

   }
   
   
   /**
    * @see AbstractContinuousDistribution#kurt()
    */
   public double kurt() {
   
      double a = getDouble( PARAM_A );

      // The kurtosis is finite only for a>4. The defaults give 7488/420, about 17.83.
      if ( a > 4 ) {
         return 3 * ( 3 * Math.pow( a, 2 ) + a + 2 ) * ( a - 2 )
                  / ( a * ( a - 3 ) * ( a - 4 ) );
      }
      return Double.NaN;

   }
   
   
   

   /**
    * @see AbstractContinuousDistribution#mode()
    */
   public double mode() {
      
      // The density decreases from b onward, so the mode equals the minimum.
      double b = getDouble( PARAM_B );

      return b;
      
   }

   
   /**
    * @see AbstractContinuousDistribution#mle(double[])
    */
   public double[] mle( double[] x ) throws SolverException { 
      double min = Descriptive.min( x );
      // Both parameters are bounded below by zero, so a sample at or below zero cannot lie in any
      // allowed support.
      if ( min <= 0 ) {
         throw new SolverException( "Power", "Maximum Likelihood", "" +
         		"Non-positive data cannot be fitted." );
      }

      double mean = Descriptive.mean( x );
      // The start shape solves mean = a*b/(a-1) for a, with b set to the sample minimum: a =
      // mean/(mean-min). A mean of 2 and a min of 1 give a=2. Math.ulp(0.0) keeps the start above
      // the zero lower bound. If all samples are equal the division gives infinity.
      double[] start = new double[] { Math.max( Math.ulp( 0.0 ), mean /
               ( mean - min ) ), min };
      double[] lb = new double[] { 0d, 0d };
      return MLE.fit( this, x, start, lb );
   }

   
   /**
    * @see AbstractContinuousDistribution#mom(double[])
    */
   public double[] mom( double[] x ) throws SolverException { 
      double min = Descriptive.min( x );
      if ( min <= 0 ) {
         throw new SolverException( "Power", "Method of Moments", "" +
         "Non-positive data cannot be fitted." );
      }
      
      double mean = Descriptive.mean( x );
      // This uses the same start and bounds as mle, but fits by moments.
      double[] start = new double[] { Math.max( Math.ulp( 0.0 ), mean /
               ( mean - min ) ), min };
      double[] lb = new double[] { 0d, 0d };
      return MoM.fit( this, x, start, lb );
   }
   
   
   
   /**
    * pow metadata.
    *
    */
   public static class PowMetadata extends FunctionDistributionMetadata {
      
      /**
       * Defined key.
       */
      public static final String KEY = "pow";

   /**
    * Returns a PowMetadata instance.
    * 
    */
      public PowMetadata() {
         // Both a and b must be positive, which keeps the divisions by b and by x in pdf and cdf
         // away from zero.
         super( 
              KEY,
              new String[] { "power" },
              "Power",
              "Specifies a power distribution with shape a and scale b.",
              new FunctionParameterMetadata( "a", "Shape", 
                     new Double( DEFAULT_A ), 
                     "The shape parameter",
                     new BoundaryConditions( "0<x" ) ),
              new FunctionParameterMetadata( "b", "Scale", 
                     new Double( DEFAULT_B ), 
                     "The scale parameter",
                     new BoundaryConditions( "0<x" ) ) );
      }
      
      
      /**
       * Tests parameter values for the pow distribution.
       *
       * @param parameterValues param values
       *           
       * @throws IllegalArgumentException 
       */
      public void test( Object ... parameterValues ) 
         throws IllegalArgumentException {
         super.test( parameterValues );
      }


   }
   
}
