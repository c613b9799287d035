/*
 * Evaluates a two-parameter Polya count distribution on 0, 1, 2, ..., a negative binomial form
 * with mean alpha * beta whose point probabilities come from a log-gamma formula. pdf keeps only
 * nonnegative integer points, cdf sums point probabilities upward from 0, and inv and mode walk
 * upward through the single-value pdf until a stopping condition holds. mom solves the sample mean
 * and variance for alpha and beta in closed form, and mle passes that solution to MLE.fit as its
 * starting point.
 */
package se.belbezo.math.stat.samp.dist;

import se.belbezo.math.common.BoundaryConditions;
import se.belbezo.math.common.FunctionDistributionMetadata;
import se.belbezo.math.common.FunctionParameterMetadata;
import se.belbezo.math.fit.MLE;
import se.belbezo.math.ode.SolverException;
import se.belbezo.math.stat.Descriptive;
import se.belbezo.math.stat.samp.AbstractDiscreteDistribution;
import se.belbezo.math.stat.samp.DistUtil;

/**
 * Polya distribution.
 *
 */
public class Polya extends AbstractDiscreteDistribution {

	  /**
	   * Positions of alpha and beta in the inherited parameter array, matching the constructor
	   * order.
	   */
	  private static final int PARAM_ALPHA = 0;
	  private static final int PARAM_BETA = 1;
	  
	  private static final double DEFAULT_ALPHA = 2d;
	  private static final double DEFAULT_BETA = 2.5d;
	  
	  private static final FunctionDistributionMetadata metadata = new PolyaMetadata();
	  
	  public Polya (double alpha, double beta) {
	    super( new Object[] { new Double( alpha), new Double(beta) });
	  }

	  public Polya () { super(); }
	  
	  public Polya( double[] par ) {
	    this(par[0], par[1]);
	  }
	  public FunctionDistributionMetadata getMetadata(){
		return metadata;
	  }
	  
	  /**
	   * Works in log space so the gamma terms can be large without overflowing: x log beta +
	   * lgamma(alpha + x) - lgamma(alpha) - lgamma(x + 1) - (alpha + x) log(1 + beta). At x = 0
	   * this reduces to (1 + beta)^-alpha, which is 3.5^-2 = 0.0816 with the defaults.
	   */
	  private double pfunc( double x,double alpha,double beta )
	  {
	    return Math.exp( x * Math.log( beta ) + DistUtil.lgammafn( alpha + x ) -
	    		 DistUtil.lgammafn( alpha ) - DistUtil.lgammafn( x + 1 ) - ( alpha + x ) * Math.log1p( beta ) );
	  }

	  public double[] pdf( double[] x ) {
	    double[] y = new double[ x.length ];
	    double alpha = getDouble(PARAM_ALPHA);
	    double beta = getDouble(PARAM_BETA);

	    for ( int i = 0; i < y.length; i++ ) {

	      // Comparing with Math.round is the integer test; negative or fractional points get
	      // probability 0.
	      if ( ( x[i] >= 0 ) && x[i] == Math.round ( x[i] ) ) {
	        y[i] = pfunc ( x[i], alpha, beta );
	      } else {
	        y[i] = 0;
	      }

	    }
	    return y;
	  }

	  public double[] cdf( double[] x ) {
	    double[] c = new double[ x.length ];
	    double alpha = getDouble(PARAM_ALPHA);
	    double beta = getDouble(PARAM_BETA);
	    
	    for (int i = 0; i < x.length; i++ ) {

	      // Positive infinity is caught first because the summing loop below would never end for
	      // it.
	      if (x[i] == Double.POSITIVE_INFINITY) {
	        c[i] = 1;
	      } else if (x[i] >= 0) {
	        // Sums point probabilities for 0 to floor(x), starting from the array's zero value, so
	        // the work grows with x; x = 1.7 with the defaults gives 0.0816 + 0.1166 = 0.198.
	        for (int j = 0; j <= Math.floor( x[i] ); j++) {
	          c[i] += pfunc ( j,alpha,beta );
	        }
	      } else {
	        c[i] = 0;
	      }

	    }
	    return c;
	  }

	  public double[] inv(double[] p) {
	    double[] r = new double[ p.length ];
	    for( int i = 0; i < r.length; i++ ){
	      // Adds pdf(0), pdf(1), ... until the running total reaches p, counting steps in r[i].
	      // With the defaults p = 0.05 gives 0 because pdf(0) = 0.0816 already covers it, and p =
	      // 0.1 gives 1 since 0.0816 + 0.1166 = 0.198.
	      if( ( p[i] >= 0 ) && ( p[i] < 1 ) ) {
	        double pdfx = pdf(0);
	        int j = 1;
	        while( pdfx < p[i] ) {
	          r[i]++;
	          pdfx += pdf(j);
	          j++;
	        }
	      }else{
	        // p equal to 1 maps to infinity; negative p, p above 1 and NaN become NaN.
	        if( p[i] == 1){
	          r[i] = Double.POSITIVE_INFINITY;
	        }else{
	          r[i] = Double.NaN;
	        }
	      }
	    }
	    return r;
	  }

	  /**
	   * Lower end of the support.
	   */
	  public double min () {return 0;}
	  
	  public double mode() {

	    double alpha = getDouble(PARAM_ALPHA);

	    // With alpha <= 1, pdf(1) / pdf(0) = alpha * beta / (1 + beta) is below 1 and the
	    // probabilities fall from x = 0, so 0 is the mode.
	    if (alpha <= 1) {
	      return (0);
	    } else {
	      // Climbs while each probability exceeds the previous one and returns the last point
	      // before the first non-increase. With the defaults the values are 0.0816, 0.1166,
	      // 0.1249, 0.1190, so the loop stops at i = 3 and returns 2.
	      double pdf_old = pdf(0);
	      double pdf;
	      int i = 1;
	      while (true) {
	        pdf = this.pdf(i);
	        if (pdf > pdf_old)
	          pdf_old = pdf;
	        else
	          break;
	        i++;
	      }
	      return (i - 1);
	    }
	  }

	  public double mean () {

	    double alpha = getDouble(PARAM_ALPHA);
	    double beta = getDouble(PARAM_BETA);    		

	    return (alpha * beta);

	  }

	  public double var () {

	    double alpha = getDouble(PARAM_ALPHA);
	    double beta = getDouble(PARAM_BETA);
	    
	    return (alpha * beta * ( 1 + beta));
	  }

	  public double skew () {

	    double alpha = getDouble(PARAM_ALPHA);
	    double beta = getDouble(PARAM_BETA);

	    return ( (1 + 2 * beta ) / Math.sqrt(( 1 + beta ) * alpha * beta ));
	  }

	  public double kurt () {

	    double alpha = getDouble(PARAM_ALPHA);
	    double beta = getDouble(PARAM_BETA);

	    // With the defaults this gives 3 + 3 + 1 / (3.5 * 5), about 6.057.
	    return ( 3 + (double) 6 / alpha + ( 1 / (( 1 + beta) * alpha * beta)));
	  }

	  public double[] mle (double[] data) throws SolverException {
	    // Rejects data that the inherited isdiscrete check flags and any negative values. It then
	    // refines the moment estimates by maximum likelihood, with both parameters bounded below
	    // by 0.
	    if(!isdiscrete(data))
	      throw new SolverException("Polya","Maximum Likelihood","Only integer data can be fitted.");
	    if(Descriptive.min(data) >= 0){
	      double[] lb = new double[] {0, 0};
	      return MLE.fit( this, data, mom(data), lb );
	    }
	    throw new SolverException("Polya","Maximum Likelihood","Negative data cannot be fitted.");
	  }

	  public double[] mom (double[] data) throws SolverException {
	    if(!isdiscrete(data))
	      throw new SolverException("Polya","Method of Moments","Only integer data can be fitted.");
	    if(Descriptive.min(data) >= 0) {
	      double m = Descriptive.mean(data);
	      double v = Descriptive.var(data);
	      // Mean alpha * beta and variance alpha * beta * (1 + beta) give beta = v / m - 1, which
	      // is positive only when v exceeds m.
	      if (v <= m)
	        throw new SolverException("Polya","Method of Moments","The sample variance must exceed the sample mean.");
	      // Equivalent to alpha = m^2 / (v - m) and beta = (v - m) / m; m = 2 and v = 6 give alpha
	      // = 1 and beta = 2.
	      return new double[] { - ( m * m ) / ( m - v ), -(m - v ) / m};
	    }
	    throw new SolverException("Polya","Method of Moments","Negative data cannot be fitted.");
	  }
	  

	    /**
	     * Metadata description
	     */
	    public static class PolyaMetadata extends FunctionDistributionMetadata {

			public static final String KEY = "polya";
			
			/**
			 * Declares both shapes with the bound 0<x and the defaults 2 and 2.5; the information
			 * text gives the support as starting at 0.
			 */
			public PolyaMetadata() {
		           super(
		        		   KEY, 
		        		   new String[] { "polya" }, 
		                   "Polya",
		                   "Specifies a Polya distribution with the entered shape parameters alpha and beta.",
			                   new FunctionParameterMetadata(
			                       "alpha", 
			                       "First shape", 
			                       new Double(DEFAULT_ALPHA), 
			                       "Shape",
			                       new BoundaryConditions("0<x"),
			                       new Double[] { } ),
			                   new FunctionParameterMetadata(
			                       "beta", 
			                       "Second shape", 
			                       new Double(DEFAULT_BETA), 
			                       "Shape",
			                       new BoundaryConditions("0<x"),
			                       new Double[] { } ));
		           
			    setInformation(
			      		"<p>" +
			    		"support [x = 0,...]" +
			    		"</p>" +
			    		"<br>");  
			  }

		    /**
		     * Adds nothing to the inherited parameter check.
		     */
		    public void test(Object... parameterValues) throws IllegalArgumentException {
		    	super.test(parameterValues);
		    }


		}
}
