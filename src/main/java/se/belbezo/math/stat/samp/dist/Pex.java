/*
 * Evaluates a three-parameter exponential power distribution with location mu, scale sigma and
 * shape beta, read from the inherited parameter array through the index constants below. The
 * density, distribution and quantile functions all work on the standardized value z = (x - mu) /
 * sigma and treat z <= 0 as outside the support. Mean, variance, skewness and kurtosis come from
 * the inherited moment routine. Both fitting methods hand the sample, a starting guess and lower
 * bounds to MoM.fit, and the nested metadata class supplies the key, parameter names, defaults and
 * positivity bounds.
 */
package se.belbezo.math.stat.samp.dist;

import se.belbezo.math.common.BoundaryConditions;
import se.belbezo.math.common.FunctionDistributionMetadata;
import se.belbezo.math.common.FunctionParameterMetadata;
import se.belbezo.math.fit.MoM;
import se.belbezo.math.ode.SolverException;
import se.belbezo.math.stat.Descriptive;
import se.belbezo.math.stat.samp.AbstractContinuousDistribution;

/**
 * Exponential power distribution.
 *
 */
public class Pex extends AbstractContinuousDistribution {
		
		/**
		 * Positions of mu, sigma and beta in the parameter array held by the superclass; the
		 * constructors store the values in this order.
		 */
		private static final int PARAM_MU = 0;
		private static final int PARAM_SIGMA = 1;
		private static final int PARAM_BETA = 2;
		
		private static final double DEFAULT_MU = 1d;
		private static final double DEFAULT_SIGMA = 1d;
		private static final double DEFAULT_BETA = 5d;
		
		private static final FunctionDistributionMetadata metadata = new PexMetadata();
  	 
	    /**
	     * Boxes the three values in mu, sigma, beta order so that getDouble with the index
	     * constants reads them back.
	     */
	    public Pex (double _mu, double _sigma, double _beta) {
				super( new Object[] { new Double(_mu), new Double(_sigma), new Double(_beta) } );
		}
	    
	    public Pex () { super(); }
	    
	    /**
	     * Expects at least three entries; the first three are taken as mu, sigma and beta.
	     */
	    public Pex( double[] par ) {
	    	this( (double) par[0], (double) par[1], (double) par[2]);
	    }
	    
	    public FunctionDistributionMetadata getMetadata(){
			return metadata;
		}
	    
	    public double[] pdf( double[] x ) {
	    	double[] y = new double[x.length];
	    	double mu = getDouble(PARAM_MU);
	    	double sigma = getDouble(PARAM_SIGMA);
	    	double beta = getDouble(PARAM_BETA);

	    	for (int i=0; i < y.length; i++) {
	    		// Each density value is beta * z^(beta-1) * exp(z^beta) * exp(1 - exp(z^beta)) /
	    		// sigma; for z <= 0 it is 0, so the support starts just above mu.
	    		double z = (x[i] - mu) / sigma;
	    		if (z > 0d) {
	    			y[i] = beta * 
	    			       Math.pow( z, beta-1d ) * 
	    			       Math.exp( Math.pow( z, beta ) ) * 
	    			       Math.exp( 1d - Math.exp( Math.pow(z,beta) ) ) / sigma; 
	    		} else { 
	    			y[i] = 0d;
	    		}
	    	}

	    	return y;
	    }
	    
	    public double[] cdf(double[] x) {
	    	double[] p = new double[x.length];
	    	double mu = getDouble(PARAM_MU);
	    	double sigma = getDouble(PARAM_SIGMA);
	    	double beta = getDouble(PARAM_BETA);
	    	
			for (int i = 0; i < x.length; i++) {
				double z = (x[i] - mu) / sigma;
				// Closed form 1 - exp(1 - exp(z^beta)); at z = 1 this is 1 - exp(1 - e), about
				// 0.821, whatever beta is.
				if (z > 0d) {
					p[i] = 1d - Math
							.exp((1d - Math.exp(Math.pow(z, beta))));
				} else {
					p[i] = 0d;
				}
			}
			
			return p;        
	        
	    }
	    
	    public double[] inv(double[] p) {
	    	double[] x = new double[p.length];
	    	double mu = getDouble(PARAM_MU);
	    	double sigma = getDouble(PARAM_SIGMA);
	    	double beta = getDouble(PARAM_BETA);

			for (int i = 0; i < x.length; i++) {
				if (p[i] < 1d && p[i] > 0d) {
					// Inverts the cdf: 1 - p = exp(1 - exp(z^beta)) gives z^beta = log(1 - log(1 -
					// p)), then x = mu + sigma * z. Only 0 < p < 1 reaches this formula.
					x[i] = mu + Math.pow(Math.log(1d - Math.log(1d - p[i])), 1d / beta) * sigma;
				} else {
					// p of exactly 0 or 1 maps to an infinity; any other value, NaN included,
					// fails every test and becomes NaN.
					if (p[i] == 0d) {
						x[i] = Double.NEGATIVE_INFINITY;
					} else if (p[i] == 1d) {
						x[i] = Double.POSITIVE_INFINITY;
					} else {
						x[i] = Double.NaN;
					}
				}
			}
    	
			return x;
	    	
	    }

	    public double mean () {
	    	return moment(1);
	    }
	    
	    public double var () {
	    	return moment(2);
	    }
	    
	    public double skew () {
	    	// Divides the third value from the inherited moment routine by the cube of std().
	    	return moment(3) / Math.pow(std(), 3); 
	    }

	    public double kurt () {
	    	return moment(4) / Math.pow(var(), 2);
	    }
	    
	    public double mode () {
	    	double beta = getDouble(PARAM_BETA);
	    	// For beta <= 1 the density is largest as z approaches 0 from above, so the location
	    	// mu itself is returned.
	    	if (beta <= 1d) {
	    		return getDouble(PARAM_MU);
	    	}
	    	// the density peaks where t * (exp(t) - 1) = 1 - 1 / beta, with t = ((x - mu) / sigma)^beta
	    	double t = 1d;
	    	for (int i = 0; i < 50; i++) {
	    		// Newton step on f(t) = t(exp(t) - 1) - 1 + 1/beta with derivative (1 + t)exp(t) -
	    		// 1, run a fixed 50 times from t = 1 with no convergence test. For beta = 5 the
	    		// root is about t = 0.735, so with mu = sigma = 1 the mode is about 1 + 0.735^0.2
	    		// = 1.94.
	    		t -= (t * (Math.exp(t) - 1d) - 1d + 1d / beta) / ((1d + t) * Math.exp(t) - 1d);
	    	}
	        return getDouble(PARAM_MU) + getDouble(PARAM_SIGMA) * Math.pow(t, 1d / beta);
	    }
	    
		public double[] mle (double[] x) throws SolverException {

			// Leaves mu unbounded and keeps sigma and beta at or above 0.
			double[] lb = { Double.NEGATIVE_INFINITY, 0d, 0d };
			
	        // Starts from the sample mean, a scale of 6 * std / pi (about 1.91 standard
	        // deviations) and shape 1, the same inputs mom passes, so both methods return the same
	        // fit.
	        return MoM.fit( this, 
	        		x,
	        		new double[] { Descriptive.mean(x), (Descriptive.std(x) / Math.PI) * 6, 1d}, 
	        		lb );

		}
		
		public double[] mom (double[] x) throws SolverException {

			double[] lb = { Double.NEGATIVE_INFINITY, 0d, 0d };
			
	        return MoM.fit( this, 
	        		x,
	        		new double[] { Descriptive.mean(x), (Descriptive.std(x) / Math.PI) * 6, 1d}, 
	        		lb );

		}
		
	    /**
	     * Metadata description
	     */
	    public static class PexMetadata extends FunctionDistributionMetadata {

			/**
			 * Identifier passed to the superclass together with the alias "exponentialpower".
			 */
			public static final String KEY = "pex";
			
			/**
			 * Declares mu with no bound and sigma and beta with the bound 0<x, using the defaults
			 * 1, 1 and 5 defined above.
			 */
			public PexMetadata() {
		           super(
		        		   KEY, 
		        		   new String[] { "exponentialpower" }, 
		                   "Exponential power",
		                   "specifies a exponential power distribution with location parameter mu, scale parameter sigma and shape parameter k.",
		                   new FunctionParameterMetadata(
		                       "mu", 
		                       "Location", 
		                       new Double(DEFAULT_MU), 
		                       "The location parameter"),
		                   new FunctionParameterMetadata(
		                       "sigma", 
		                       "Scale", 
		                       new Double(DEFAULT_SIGMA), 
		                       "The scale parameter",
		                       new BoundaryConditions("0<x"), new Double[] {}),
		                   new FunctionParameterMetadata(
		                       "beta", 
		                       "Shape", 
		                       new Double(DEFAULT_BETA), 
		                       "The shape parameter",
		                       new BoundaryConditions("0<x"), new Double[] {})
		                   );
		           setInformation(
		                   "<br>"); 
			}
			
		    /**
		     * Adds nothing to the inherited parameter check.
		     */
		    public void test(Object... parameterValues) throws IllegalArgumentException {
		    	super.test(parameterValues);
		    }


		}
	    
		/**
		 * Fits a four-point sample through mle and prints the estimated mu, sigma and beta in that
		 * order.
		 */
		public static void main(String[] args) throws SolverException {
	    
			double[] par = new Pex().mle(new double[] {0.1d,0.3d,0.6d,0.7d});
			System.out.println(" [" + (double) par[0] + "," + (double) par[1] + "," + (double) par[2] + "]" );
			
		}
	    
}
