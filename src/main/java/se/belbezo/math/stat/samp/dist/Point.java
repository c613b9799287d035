/*
 * Represents a distribution that puts all its mass on one constant. The constant is kept both as
 * the only base-class parameter and in a cached field. setPar refreshes the cache whenever the
 * parameter is set, and each evaluation method reads the cached field. The CDF is a unit step at
 * the value, the mass function is 1 only on exact equality, and the quantile is the value for
 * every probability.
 */
package se.belbezo.math.stat.samp.dist;

import se.belbezo.math.common.FunctionDistributionMetadata;
import se.belbezo.math.common.FunctionParameterMetadata;
import se.belbezo.math.stat.samp.AbstractDiscreteDistribution;

public class Point extends AbstractDiscreteDistribution {
	
	 /**
	  * Cached copy of parameter PARAM_VALUE, rewritten by setPar and read by cdf, inv, pdf, min,
	  * mean and mode.
	  */
	 Double value;
	 
	 private static final int PARAM_VALUE = 0;
	 private static final double DEFAULT_VALUE = 0.5;

	 private static final FunctionDistributionMetadata metadata = new PointMetadata();
  	 
	    public Point (double value) {
				super( new Object[] { new Double(value) } );
		}
	    
	    public Point () { this(DEFAULT_VALUE); }

	    @Override
	    public void setPar(Object par, int i) {
	    	// The superclass stores the parameter first, so getDouble reads the new value;
	    	// swapping the two lines would cache the previous one.
	    	super.setPar(par, i);
	    	value = getDouble(PARAM_VALUE);
	    }
	    
	    public Point( double[] par ) {
	    	// Only the first element is used.
	    	this(par[0]);
	    }
	    
	    public FunctionDistributionMetadata getMetadata(){
			return metadata;
		}
	    
		public double[] cdf( double[] x ) {
		    double[] y = new double[x.length];
		    for( int k = 0; k < x.length; k++ ) {
		        // The step is right-continuous, so x equal to the value already gives 1; for value
		        // 0.5, x = 0.49 gives 0 and x = 0.5 gives 1.
		        y[k] = ( ( x[k] < value ) ? 0d : 1d );
		    }
		    return y;
		}
	    
	    public double[] inv (double[] p) {

		    double[] y = new double[p.length];
		    for (int k = 0; k < p.length; k++) {
		      // Every probability, including 0, 1 and out-of-range input, maps to the value.
		      y[k] = value;
		    }
		    return y;
	    }
	    
	    public double[] pdf( double[] x ) {
		    double[] y = new double[x.length];
		    for( int k = 0; k < x.length; k++ ) {
		        // The Double is unboxed and compared numerically. Only exact equality gives 1, so
		        // an input off by rounding gets 0, and so does NaN.
		        y[k] = ( ( x[k] != value ) ? 0d : 1d );
		    }
		    return y;

	    }
	    
	    public double min(){
	      return value;
	    }

	    public double mean () {
		    return value;
	    }
	    
	    public double var () {
		    // All mass sits on one point, so there is no spread.
		    return 0d;
	    }

	    public double mode () {
	        return value;
	    }
	    
	    /**
	     * Metadata description
	     */
	    public static class PointMetadata extends FunctionDistributionMetadata {

			public static final String KEY = "Point";
			
			public PointMetadata() {
		           super(
		        		   KEY, 
		        		   new String[] { "Point" }, 
		                   "Point",
		                   "Specifies an point distribution.",
		                   new FunctionParameterMetadata(
		                       "value", 
		                       "Constant value", 
		                       new Double(DEFAULT_VALUE), 
		                       "Constant value")
		                   );
		           setInformation(
		                   "A constant value. " +
		                   "A constant value can be used for parameters which are completely known.<br>"); 
			}
			
		    /**
		     * Adds no check of its own beyond the superclass validation.
		     */
		    public void test(Object... parameterValues) throws IllegalArgumentException {
		    	super.test(parameterValues);
		    }


		}
	    
	    
}
