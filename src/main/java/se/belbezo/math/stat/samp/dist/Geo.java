/*
 * Models the geometric distribution of the number of failures before the first success, with
 * support 0,1,2,... and one success probability p. Every method reads p from the parent's
 * parameter storage at call time, so pdf, cdf, inv and the moment formulas follow the current
 * parameter. The array methods work element by element and return a new array of the input's
 * length. mle turns nonnegative integer data into a one-element parameter array, and the nested
 * metadata class describes the parameter and its bound to the rest of the library.
 */
package se.belbezo.math.stat.samp.dist;

import java.util.Arrays;

import se.belbezo.math.common.BoundaryConditions;
import se.belbezo.math.common.FunctionDistributionMetadata;
import se.belbezo.math.common.FunctionParameterMetadata;
import se.belbezo.math.ode.SolverException;
import se.belbezo.math.stat.Descriptive;
import se.belbezo.math.stat.samp.AbstractDiscreteDistribution;

/**
 * Geometric distribution Class.
 * 
 * 
 */
public class Geo extends AbstractDiscreteDistribution{
	/**
	 * Index of p in the parent's parameter array; the array constructor passes par[0] and every
	 * getDouble call here uses this index.
	 */
	private static final int PARAM_P = 0;
	private static final double DEFAULT_P = 0.5;
	/**
	 * Static, so one metadata object is shared by all instances and getMetadata returns the same
	 * object each time.
	 */
	private static final FunctionDistributionMetadata metadata = new GeoMetadata();

	/**
	 * Create a parameterized instance
	 * 
	 * @param p
	 *            Success probability
	 */
	public Geo(double p) {
		super(p);
	}

	/**
	 * Create an instance with default parameters
	 */
	public Geo() {
	}

	/**
	 * @param par
	 *            Parameter array in the order of the constants PARAM_P.
	 *            Used for convenient scanning.
	 */
	public Geo(double[] par){
		this(par[0]);
	}

	@Override
	public FunctionDistributionMetadata getMetadata() {
		return metadata;
	}

	@Override
	public double[] pdf(double[] x) {
		double[] y = new double[x.length];
		double p = getDouble(PARAM_P);

		for (int i = 0; i < y.length; i++) {
			// Negative or non-integer points have zero mass; comparing with Math.round is the
			// integer test, so 2.0 counts but 2.5 does not.
			if (x[i] >= 0 && x[i] == Math.round(x[i])) {
				// Mass of x failures then one success, e.g. p=0.5, x=2 gives 0.5*0.25=0.125.
				y[i] = p * Math.pow(1 - p, x[i]);
			} else {
				y[i] = 0;
			}

		}
		return y;
	}

	@Override
	public double[] cdf(double[] x) {
		double[] c = new double[x.length];
		double p = getDouble(PARAM_P);

		for (int i = 0; i < c.length; i++) {
			if (x[i] >= 0) {
				// Flooring makes the cdf a step function: x=1.7 with p=0.5 gives 1-0.5^2=0.75, the
				// same as x=1.
				c[i] = 1 - Math.pow(1 - p, Math.floor(x[i]) + 1);
			} else {
				c[i] = 0;
			}
		}
		return c;
	}

	@Override
	public double[] inv(double[] c) {
		double[] r = new double[c.length];

		double p = getDouble(PARAM_P);

		// Check p boundaries
		if (p == 1) {
			// With p=1 the first trial always succeeds, so every quantile is 0; returning here
			// also keeps log(1-p)=log(0) out of the denominator below.
			Arrays.fill(r, 0);
			return r;
		}

		// Small tolerance subtracted before the ceiling, so a quotient that lands on an integer
		// except for rounding noise is not pushed up to the next integer.
		double pepes = Math.sqrt(Math.ulp(1.0));
		// first denominator
		double denom = Math.log(1 - p);

		// Calculate for each elem
		for (int i = 0; i < r.length; i++) {
			if (c[i] < 1 && c[i] > 0) {
				// Smallest integer x with cdf(x) >= c; e.g. p=0.5, c=0.75: log(0.25)/log(0.5)=2,
				// minus 1 gives 1, and cdf(1)=0.75.
				r[i] = Math.ceil(Math.abs(Math.log(1 - c[i]) / denom) - 1 - pepes);
			} else if (c[i] == 1) {
				r[i] = Double.POSITIVE_INFINITY;
			} else if (c[i] == 0) {
				r[i] = 0;
			} else {
				// Probabilities outside [0,1], and NaN, fail every comparison above and give NaN.
				r[i] = Double.NaN;
			}

		}
		return r;
	}

	@Override
	public double min() {
		return 0;
	}

	@Override
	public double mean() {
		double p = getDouble(PARAM_P);
		// Mean number of failures, e.g. p=0.5 gives 1.
		return (1 / p) - 1;
	}

	@Override
	public double var() {
		double p = getDouble(PARAM_P);
		return (1 - p) / Math.pow(p, 2);
	}

	@Override
	public double skew() {
		double p = getDouble(PARAM_P);
		return (2 - p) / Math.sqrt(1 - p);
	}

	@Override
	public double kurt() {
		double p = getDouble(PARAM_P);
		return 9 + Math.pow(p, 2) / (1 - p);
	}

	@Override
	public double mode() {
		return 0;
	}

	@Override
	public double entropy() {
		double p = getDouble(PARAM_P);
		return (-(1 - p) / p) * Math.log(1 - p) - Math.log(p);
	}
	
	@Override
	public double[] mle(double[] x) throws SolverException {
		// The integer check runs before the sign check, so negative non-integer data reports the
		// integer message.
		if(!isdiscrete(x)) throw new SolverException("Geometric", "Maximum Likelihood","Only integer data can be fitted.");  
		if(Descriptive.min(x)>=0)
			return new double[] {1/(1+Descriptive.mean(x))};
		throw new SolverException("Geometric", "Maximum Likelihood","Negative data cannot be fitted.");
	}

	

	/**
	 * Geometric Metadata
	 */
	public static class GeoMetadata extends FunctionDistributionMetadata {
		/** Map key */
		public static final String KEY = "geo";

		/**
		 * Constructor
		 */
		public GeoMetadata() {
			// Create the discrete distribution document
			super(
					KEY,
					new String[] { "geometric" },
					"Geometric",
					"Specifies an geometric distribution with the entered success probability p.",
					new FunctionParameterMetadata("P","Probability",new Double(DEFAULT_P),"Success probability",new BoundaryConditions("0<x<=1")).altKeys("p")
					);
			setInformation("<p>In probability theory and statistics, the geometric distribution is either of two discrete probability distributions:</p>"
					+ "<ul><li>the probability distribution of the number X of Bernoulli trials needed to get one success, supported on the set { 1, 2, 3,...}, or</li>"
					+ "<li>the probability distribution of the number Y = X-1 of failures before the first success, supported on the set { 0, 1, 2, 3,...}.</li></ul>"
					+ "<p>Which of these one calls \"the\" geometric distribution is a matter of convention and convenience.</p><p>These two different geometric distributions should not be confused with each other. Often, the name shifted geometric distribution is adopted for the latter one (distribution of the number Y);"
					+ " however, to avoid ambiguity, it is considered wise to indicate which is intended, by mentioning the range explicitly.</p>"
					+ "<p>We use the latter definition and its probability mass function is:</p>"
					+ "<p><tt>f(x,p) = (1-p)^(x-1)*p</tt></p>" + 
					"<p>support [x = 0,1,2,3,4,5,...]</p><br>");
		}

		
		/**
		 * IllegalArgumentException is thrown if parameter values are missing or
		 * inconsistent with the definition of the distribution
		 */
		@Override
		public void test(Object... parameterValues) throws IllegalArgumentException {
			// Adds no checks beyond the parent's test.
			super.test(parameterValues);
			
		}

	}

}
