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
 * This class class implements the symmetric quadratic distribution. 
 * 
 */
public class Quad extends AbstractContinuousDistribution {

	
   /**
    * Parameter identifier for the t parameter.
    */
   private static final int PARAM_T = 0;
   /**
    * Parameter identifier for the s parameter.
    */
   private static final int PARAM_S = 1;
   /**
    * Default the t parameter value.
    */
   private static final double DEFAULT_T = 0d;
   /**
    * Default the s parameter value.
    */
   private static final double DEFAULT_S = 1d;
   
   
   /**
    * Metadata data.
    */
   private static final FunctionDistributionMetadata metadata =    
      new QuadMetadata();
   
   
   /**
    * Creates a symmetric quadratic distribution with t and s.
    *
    * @param t
    *           Location parameter. typical value is 0.
    * @param s
    *           Scale parameter. typical value is 1.
    */
   public Quad( double t, double s ) {
      super( t, s );
   }

   
   /**
    * Creates a symmetric quadratic distribution with t and s. The parameters 
    * are initialized to their default values (see constants). 
    */
   public Quad() {
      super();
   }

   
   /**
    * Creates a symmetric quadratic distribution with the supplied parameters. 
    * Using this constructor is equivalent with Quad(par[0],par[1]).
    *
    * @param par
    *              location and scale parameter. 
    */
   public Quad( double[] par ) {
      this( par[PARAM_T], par[PARAM_S] );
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
      
      double t = getDouble( PARAM_T );
      double s = getDouble( PARAM_S );
      
      for ( int i = 0; i < y.length; i++ ) {
         // Both ends are included, and the density is zero there anyway since 1-z^2=0. With the
         // defaults the peak is 0.75 at x=t.
         if ( x[i] >= t - s && x[i] <= t + s ) {
            y[i] = 3 / ( 4 * s ) * ( 1 - Math.pow( ( x[i] - t ) / s, 2 ) );
         } else {
            y[i] = 0d;
         }
      }
      
      return y;

   }

   
   /**
    * @see AbstractContinuousDistribution#cdf(double[])
    */
   public double[] cdf( double[] x ) {
      
      double[] p = new double[x.length];
      
      double t = getDouble( PARAM_T );
      double s = getDouble( PARAM_S );
      
      for ( int i = 0; i < p.length; i++ ) {
         if ( x[i] >= t - s && x[i] <= t + s ) {
            // With z=(x-t)/s, this gives 0 at z=-1, 0.5 at z=0 and 1 at z=1.
            p[i] = 0.5 + 0.75 * ( x[i] - t ) / s - 
                     0.25 * Math.pow( ( x[i] - t ) / s, 3 );
         } else if( x[i] > t + s ) {
            p[i] = 1d;
         } else {
            p[i] = 0d;
         }
      }
      
      return p;

   }
   
   
   /**
    * @see AbstractContinuousDistribution#inv(double[])
    */
   public double[] inv( double[] p ) {
      
      double[] r = new double[p.length];
      
      double t = getDouble( PARAM_T );
      double s = getDouble( PARAM_S );

      for ( int i = 0; i < r.length; i++ ) {
         if ( p[i] < 1 && p[i] > 0 ) {
            // Setting cdf=p gives the cubic z^3-3z+4p-2=0. Substituting z=2sin(theta) turns it
            // into sin(3*theta)=2p-1, and dividing the asin by 3 picks the root in [-1,1]. For
            // example, p=0.75 gives z of about 0.347.
            r[i] = t + s * 2 * Math.sin( 1d / 3 * Math.asin( 2 * p[i] - 1 ) );
         } else if( p[i] == 0d ) {
            // The ends are returned exactly instead of through the formula's rounding. Any p
            // outside [0,1], NaN included, gives NaN.
            r[i] = t - s;
         } else if( p[i] == 1d ) {
            r[i] = t + s;
         } else {
            r[i] = Double.NaN;
         }
      }
      
      return r;

   }
   

   /**
    * @see AbstractContinuousDistribution#max()
    */
   public double max() {
     
      double t = getDouble( PARAM_T );
      double s = getDouble( PARAM_S );

      return t + s;
      
   }
   
   
   /**
    * @see AbstractContinuousDistribution#min()
    */
   public double min() { 
      
      double t = getDouble( PARAM_T );
      double s = getDouble( PARAM_S );

      return t - s;
   }

   
   /**
    * @see AbstractContinuousDistribution#mean()
    */
   public double mean() { 
      
      double t = getDouble( PARAM_T );

      return t;
      
   }

   
   /**
    * @see AbstractContinuousDistribution#var()
    */
   public double var() {

      double s = getDouble( PARAM_S );

      // The defaults give 0.2.
      return Math.pow( s, 2 ) / 5;
      
   }

   
   /**
    * @see AbstractContinuousDistribution#skew()
    */
   public double skew() {
   
      // The density is symmetric about t.
      return 0d;
      
   }
   
   
   /**
    * @see AbstractContinuousDistribution#mode()
    */
   public double mode() {
      
      double t = getDouble( PARAM_T );

      return t;
      
   }  
   
   
   /**
    * @see AbstractContinuousDistribution#mle(double[])
    */
   public double[] mle( double[] x ) throws SolverException {

      double m = Descriptive.mean( x );
      double max = Descriptive.max( x );
      double min = Descriptive.min( x );
      // The location starts at the sample mean. The scale starts at the farthest sample distance
      // from the mean plus 1, so every sample lies strictly inside [t-s,t+s], where the density is
      // positive. The data {0,1,4} give t=5/3 and s=10/3.
      double[] start = new double[] { m, 
            Math.max( m - min, max - m ) + 1 };
      // Only the scale has a bound, at zero; the location is free.
      double[] lb = new double[] { Double.NEGATIVE_INFINITY, 0 };
      return MLE.fit( this, x, start, lb );
   
   }
   
   
   /**
    * @see AbstractContinuousDistribution#mom(double[])
    */
   public double[] mom( double[] x ) throws SolverException {

      double m = Descriptive.mean( x );
      double max = Descriptive.max( x );
      double min = Descriptive.min( x );
      // This uses the same start and bounds as mle.
      double[] start = new double[] { m, 
            Math.max( m - min, max - m ) + 1 };
      double[] lb = new double[] { Double.NEGATIVE_INFINITY, 0 };
      return MoM.fit( this, x, start, lb );
   
   }
   
   
   
   /**
    * Quadratic metadata.
    *
    */
   public static class QuadMetadata extends FunctionDistributionMetadata {
      
      /**
       * Defined "quad".
       */
      public static final String KEY = "quad";

   
   /**
    * Returns a QuadMetadata instance.
    * 
    */
      public QuadMetadata() {
         super( 
              KEY,
              new String[] { "quadratic" },
              "Quadratic",
              "Specifies a quadratic distribution with location t and scale s.",
              new FunctionParameterMetadata( "t", "Location", 
                     new Double( DEFAULT_T ), 
                     "The location parameter" ),
              new FunctionParameterMetadata( "s", "Scale", 
                     new Double( DEFAULT_S ), 
                     "The scale parameter",
                     new BoundaryConditions( "0<x" ) ) );
      }
      
      
      /**
       * Tests parameter values for the quad distribution.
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
