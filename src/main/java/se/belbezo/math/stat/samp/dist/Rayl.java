/*
 * Models the Rayleigh distribution with one scale parameter s, which is also its mode. Every
 * method reads s with getDouble(PARAM_S) and works from closed forms: pdf, cdf and inv map an
 * input array element by element into a new array, and the moment methods return constants or
 * simple multiples of s. Both fitting methods first reject samples whose minimum is not positive,
 * then compute s directly without an iterative solver. The nested metadata class registers the
 * key, alias, parameter bound and help text for the distribution.
 */
package se.belbezo.math.stat.samp.dist;

import se.belbezo.math.common.BoundaryConditions;
import se.belbezo.math.common.FunctionDistributionMetadata;
import se.belbezo.math.common.FunctionParameterMetadata;
import se.belbezo.math.ode.SolverException;
import se.belbezo.math.stat.Descriptive;
import se.belbezo.math.stat.samp.AbstractContinuousDistribution;

/**
 * This class class implements the Rayleigh distribution. 
 * 
 *
 */
public class Rayl extends AbstractContinuousDistribution {

	
   /**
    * Parameter identifier for the s parameter.
    */
   private static final int PARAM_S = 0;
   /**
    * Default the s parameter value.
    */
   private static final double DEFAULT_S = 1d;
   
   
   /**
    * Metadata data.
    */
   private static final FunctionDistributionMetadata metadata =    
      new RaylMetadata();
   
   
   /**
    * Creates a Rayleigh distribution with s.
    *
    * @param s
    *           Mode parameter. typical value is 1.
    */
   public Rayl( double s ) {
      super( s );
   }

   
   /**
    * Creates a Rayleigh distribution with s. The parameters 
    * are initialized to their default values (see constants). 
    */
   public Rayl() {
      super();
   }

   
   /**
    * Creates a Rayleigh distribution with the supplied parameters. 
    * Using this constructor is equivalent with Rayl(par[0]).
    *
    * @param par
    *              Mode. 
    */
   public Rayl( double[] par ) {
      // An empty array throws ArrayIndexOutOfBoundsException, and elements after index 0 are
      // ignored.
      this( par[PARAM_S] );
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
      
      double s = getDouble( PARAM_S );
      
      for ( int i = 0; i < y.length; i++ ) {
         // Negative x lies outside the support. x = 0 goes to the formula instead, which also
         // yields 0 because of the leading x factor.
         if ( x[i] < 0 ) {
            y[i] = 0d;
         } else {
            // f(x) = x/s² · exp(-x²/(2s²)). For example, s = 1 and x = 1 give exp(-0.5) ≈ 0.6065.
            y[i] = x[i] * Math.exp( ( -x[i] * x[i] ) / ( 2 * s * s ) ) / ( s * s );
         }
      }
      
      return y;

   }

   
   /**
    * @see AbstractContinuousDistribution#cdf(double[])
    */
   public double[] cdf( double[] x ) {
      
      double[] p = new double[x.length];
      
      double s = getDouble( PARAM_S );
      
      for ( int i = 0; i < p.length; i++ ) {
         if ( x[i] < 0 ) {
            p[i] = 0d;
         } else {
            // With s = 1 and x = 1 this gives 1 - exp(-0.5) ≈ 0.3935.
            p[i] = 1 - Math.exp( -( x[i] * x[i] ) / ( 2 * s * s ) );
         }
      }
      
      return p;

   }
   
   
   /**
    * @see AbstractContinuousDistribution#inv(double[])
    */
   public double[] inv( double[] p ) {
      
      double[] r = new double[p.length];
      
      double s = getDouble( PARAM_S );
      
      for ( int i = 0; i < r.length; i++ ) {
         // The branch includes p = 0, where log(1) = 0 gives 0, the lower end of the support. For
         // s = 1 and p = 0.5, sqrt(2·ln 2) ≈ 1.1774, which is the median.
         if ( p[i] < 1 && p[i] >= 0 ) {
            r[i] = Math.sqrt( -2 * s * s * Math.log( 1d - p[i] ) );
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
      
      // The lower bound of the support is 0 whatever the value of s.
      return 0d;
   }

   
   /**
    * @see AbstractContinuousDistribution#mean()
    */
   public double mean() { 
      
      double s = getDouble( PARAM_S );
      
      // The mean is s·sqrt(π/2). For s = 1 this is ≈ 1.2533.
      return s * Math.sqrt( Math.PI / 2 );
      
   }

   
   /**
    * @see AbstractContinuousDistribution#var()
    */
   public double var() {

      double s = getDouble( PARAM_S );

      // The factor (4 - π)/2 ≈ 0.4292 scales s².
      return ( ( 4 - Math.PI ) / 2 ) * s * s;
      
   }

   
   /**
    * @see AbstractContinuousDistribution#skew()
    */
   public double skew() {
   
      // Skewness does not depend on s and is about 0.6311.
      return 2 * Math.sqrt( Math.PI ) * ( Math.PI - 3 ) / 
         Math.pow( ( 4 - Math.PI ), 3d / 2 );
      
   }
   
   
   /**
    * @see AbstractContinuousDistribution#kurt()
    */
   public double kurt() {
   
      // This is the full (non-excess) kurtosis. The subtracted fraction is about -0.2451, so the
      // result is about 3.245, independent of s.
      return 3 - ( 6 * Math.pow( Math.PI, 2 ) - 24 * Math.PI + 16 ) / 
         Math.pow( ( 4 - Math.PI ), 2 );
      
   }
   
   
   /**
    * @see AbstractContinuousDistribution#mode()
    */
   public double mode() {
      
      double s = getDouble( PARAM_S );

      return s;
      
   }  
   
   
   /**
    * @see AbstractContinuousDistribution#mle(double[])
    */
   public double[] mle( double[] x ) throws SolverException {

      // The negated comparison also rejects a NaN minimum, because NaN > 0 is false.
      if ( !( Descriptive.min( x ) > 0 ) ) {
         throw new SolverException( "Rayleigh", "Maximum Likelihood", "" +
         		"Non-positive data cannot be fitted." );
      }
      
      double s = 0;
      // The loop accumulates the sum of squares. The estimate is sqrt(Σx²/(2n)). For the sample in
      // main, 0.95/8 = 0.11875, giving ≈ 0.3446.
      for ( int i = 0; i < x.length; i++ ) {
         s = s + x[i] * x[i];
      }
      return new double[] { Math.sqrt( s / ( 2 * x.length ) ) };
   
   }
   
   
   /**
    * @see AbstractContinuousDistribution#mom(double[])
    */
   public double[] mom( double[] x ) throws SolverException {

      if ( !( Descriptive.min( x ) > 0 ) ) {
         throw new SolverException( "Rayleigh", "Method of Moments", "" +
         		"Non-positive data cannot be fitted." );
      }
      
      // The sample mean divided by sqrt(π/2) inverts the mean formula. For the sample in main,
      // 0.425/1.2533 ≈ 0.3391.
      return new double[] { Descriptive.mean( x ) / Math.sqrt( Math.PI / 2 ) };
   
   }
   
   
   
   /**
    * Rayleigh metadata.
    *
    */
   public static class RaylMetadata extends FunctionDistributionMetadata {
      
      /**
       * Defined "rayl".
       */
      public static final String KEY = "rayl";

   
   /**
    * Returns a RaylMetadata instance.
    * 
    */
      public RaylMetadata() {
         // The single parameter is exposed under the name "mode", with default DEFAULT_S and the
         // bound 0<x.
         super( 
              KEY,
              new String[] { "rayleigh" },
              "Rayleigh",
              "Specifies an rayleigh distribution with the entered mode.",
              new FunctionParameterMetadata( "mode", "Mode", 
                     new Double( DEFAULT_S ), 
                     "The mode value",
                     new BoundaryConditions( "0<x" ) ) );
         this.setInformation(
                  "<p>In probability theory and statistics, the Rayleigh " +
                  "distribution is a continuous probability distribution. It " +
                  "usually arises when a two-dimensional vector (e.g. wind " +
                  "velocity) has its two orthogonal components normally and " +
                  "independently distributed. The absolute value (e.g. wind " +
                  "speed) will then have a Rayleigh distribution. The " +
                  "distribution may also arise in the case of random complex " +
                  "numbers whose real and imaginary components are normally " +
                  "and independently distributed. The absolute value of these " +
                  "numbers will then be Rayleigh-distributed.</p>" +
                  "<p>The probability density function is</p>" +
                  "<p><tt>f(x,s) = x/s^2*exp(-1/2*(x/s)^2)" +
                  "</tt></p><p>support [0 &lt;= x &lt;= Inf]</p><br>" );
      }
      
      
      /**
       * Tests parameter values for the Rayleigh distribution.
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
   
   
   public static void main( String[] args ) throws SolverException {
      
      
      // This prints the closed-form estimate, about 0.3446.
      double[] par = new Rayl().mle( new double[] { .1, .3, .6, .7 } );
      
      System.out.println( " [" + par[0] + "]" );
      
      
   }
   
}
