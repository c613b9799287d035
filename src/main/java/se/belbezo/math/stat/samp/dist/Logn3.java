/*
 * Implements a lognormal distribution stored as mu and the variance sigma^2 of log(x), rather than
 * the standard deviation. Density, distribution function and quantiles convert the variance with a
 * square root and build a fresh Logn2 on every call, so no state is cached between calls. The
 * moment methods evaluate the closed forms in place, while mle and mom take logarithms of positive
 * data and delegate to Norm2. perc2par and getMuSigma translate between this variance form and the
 * (mu, sigma) form.
 */
package se.belbezo.math.stat.samp.dist;

import se.belbezo.math.common.BoundaryConditions;
import se.belbezo.math.common.FunctionDistributionMetadata;
import se.belbezo.math.common.FunctionParameterMetadata;
import se.belbezo.math.ode.SolverException;
import se.belbezo.math.stat.Descriptive;
import se.belbezo.math.stat.samp.AbstractContinuousDistribution;
import se.belbezo.math.stat.samp.DistUtil;

/**
 * Lognormal distribution parameterized by mu and sigma^2, with density
 * f(x)=exp(-0.5*(log(x)-mu)^2/sigma^2)/(x*sqrt(2*pi*sigma^2)).
 */
public class Logn3
	extends AbstractContinuousDistribution
	implements ILogNormalDistribution {

	/**
	 * Parameter reference to mu.
	 */
	private static final int PARAM_MU = 0;

	/**
	 * Parameter reference to sigma^2.
	 */
	private static final int PARAM_SIGMA2 = 1;

	/**
	 * Default value for parameter reference mu.
	 */
	private static final double DEFAULT_MU = 0;

	/**
	 * Default value for parameter reference sigma^2.
	 */
	private static final double DEFAULT_SIGMA2 = 1;

	/**
	 * Metadata structure for Logn3-distribution
	 */
	private static final FunctionDistributionMetadata metadata =
		new Logn3Metadata();

	/**
	 * The second argument is the variance, so it is not square-rooted here; index 1 holds sigma^2.
	 */
	public Logn3(double mu, double sigmaSquared) {
		super(new Object[] { new Double(mu), new Double(sigmaSquared)});
	}

	public Logn3() {
	}

	public Logn3(double[] par) {
		this(par[0], par[1]);
	}

	public FunctionDistributionMetadata getMetadata() {
		return metadata;
	}

	/**
	 * Each call builds a new Logn2 with sigma = sqrt(sigma2); sigma2 = 4 becomes sigma = 2.
	 */
	public double[] pdf(double[] x) {
		double mu = getDouble(PARAM_MU);
		double sigma2 = getDouble(PARAM_SIGMA2);
		return new Logn2(mu, Math.sqrt(sigma2)).pdf(x);
	}

	public double[] cdf(double[] x) {
		double mu = getDouble(PARAM_MU);
		double sigma2 = getDouble(PARAM_SIGMA2);
		return new Logn2(mu, Math.sqrt(sigma2)).cdf(x);
	}

	public double[] inv(double[] p) {
		double mu = getDouble(PARAM_MU);
		double sigma2 = getDouble(PARAM_SIGMA2);
		return new Logn2(mu, Math.sqrt(sigma2)).inv(p);
	}

	/**
	 * Minimum value of the distribution interval.
	 */
	public double min() {
		return 0;
	}

	/**
	 * pow(sqrt(sigma2),2) returns sigma2 up to rounding, so this is exp(mu + sigma2/2); mu=0,
	 * sigma2=1 gives about 1.6487.
	 */
	public double mean() {
		double mu = getDouble(PARAM_MU);
		double sigma2 = getDouble(PARAM_SIGMA2);
		return Math.exp(mu + Math.pow(Math.sqrt(sigma2), 2) / 2);
	}

	public double var() {
		double mu = getDouble(PARAM_MU);
		double sigma2 = getDouble(PARAM_SIGMA2);
		return Math.exp(2 * mu + Math.pow(Math.sqrt(sigma2), 2))
			* (Math.exp(Math.pow(Math.sqrt(sigma2), 2)) - 1);
	}

	/**
	 * The result depends only on sigma2; mu is read but not used.
	 */
	public double skew() {
		double mu = getDouble(PARAM_MU);
		double sigma2 = getDouble(PARAM_SIGMA2);
		return (Math.exp(Math.pow(Math.sqrt(sigma2), 2)) + 2)
			* Math.sqrt(Math.exp(Math.pow(Math.sqrt(sigma2), 2)) - 1);
	}

	/**
	 * Like skew, this uses sigma2 alone.
	 */
	public double kurt() {
		double mu = getDouble(PARAM_MU);
		double sigma2 = getDouble(PARAM_SIGMA2);
		return (Math.exp(6 * Math.pow(Math.sqrt(sigma2), 2))
				- 4 * Math.exp(3 * Math.pow(Math.sqrt(sigma2), 2))
				+ 6 * Math.exp(Math.pow(Math.sqrt(sigma2), 2))
				- 3)
				/ Math.pow(Math.exp(Math.pow(Math.sqrt(sigma2), 2)) - 1, 2);
	}

	/**
	 * exp(mu - sigma2); for mu=0, sigma2=1 the peak is near 0.368.
	 */
	public double mode() {
		double mu = getDouble(PARAM_MU);
		double sigma2 = getDouble(PARAM_SIGMA2);
		return Math.exp(mu - Math.pow(Math.sqrt(sigma2), 2));
	}

	/**
	 * Entropy of the underlying normal with variance sigma2, plus mu.
	 */
	public double entropy() {
		double mu = getDouble(PARAM_MU);
		double sigma2 = getDouble(PARAM_SIGMA2);
		return 0.5 + 0.5 * Math.log(2 * Math.PI * Math.pow(Math.sqrt(sigma2), 2))
			+ mu;
	}

	// Mean and variance of the logarithms of the data.
	public double[] fit(double[] x) {
		// Unlike mle and mom, no positivity check is made; Math.log gives -Infinity for 0 and NaN
		// for negatives, and these flow into the results.
		double[] xlog = new double[x.length];
		for (int i = 0; i < x.length; i++) {
			xlog[i] = Math.log(x[i]);
		}
		// Returns values in this class's own order, mu then variance, so they can serve directly
		// as parameters.
		return new double[] { Descriptive.mean(xlog), Descriptive.var(xlog)};
	}

	/*
	 * Solves mu and sigma^2 from two percentiles (given in percent) and their values.
	 */
	public double[] perc2par(double... args) {
		// Arguments are percentile 1 in percent, its value, percentile 2 in percent, its value.
		double p1 = args[0];
		double x1 = args[1];
		double p2 = args[2];
		double x2 = args[3];

		double tL = -DistUtil.getInvCDF(p1 / 100, true);
		double tU = DistUtil.getInvCDF(p2 / 100, true);

		// Same solution as in Logn2: the log range between the two points divided by the summed
		// standard distances.
		double sigma = (Math.log(x2) - Math.log(x1)) / (tL + tU);
		double mu = Math.log(x1) + tL * sigma;
		// The standard deviation is squared so the pair matches this class's variance parameter.
		return new double[] { mu, Math.pow(sigma, 2) };
	}

	/**
	 * Converts the stored variance back to a standard deviation, giving the (mu, sigma) form Logn2
	 * stores.
	 */
	public double[] getMuSigma() {
		return new double[]{getDouble(PARAM_MU), Math.sqrt(getDouble(PARAM_SIGMA2))};
	}
	
	/**
	 * Data must be strictly positive so every value has a logarithm; the fit of the logs comes
	 * from Norm2.
	 */
	public double[] mle(double[] x)
	throws SolverException {
	if (Descriptive.min(x) <= 0) {
		throw new SolverException(
			"Logn3",
			"Maximum Likelihood",
			"Non-positive data cannot be fitted.");
	}
	double[] xlog = new double[x.length];
	for (int i = 0; i < x.length; i++) {
		xlog[i] = Math.log(x[i]);
	}
	return new Norm2().mle(xlog);
}

	/**
	 * Same positivity rule, using the moment estimator of Norm2 on the logarithms.
	 */
	public double[] mom(double[] x)
	throws SolverException {
	if (Descriptive.min(x) <= 0) {
		throw new SolverException(
			"Logn3",
			"Method of Moments",
			"Non-positive data cannot be fitted.");
	}
	double[] xlog2 = new double[x.length];
	for (int i = 0; i < x.length; i++) {
		xlog2[i] = Math.log(x[i]);
	}
	return new Norm2().mom(xlog2);
}

	public static class Logn3Metadata
		extends FunctionDistributionMetadata {
		public static final String KEY = "logn3";

		/**
		 * The second parameter carries the 0<x boundary condition, matching isValidPars-style
		 * limits on the variance.
		 */
		public Logn3Metadata() {
			super(
				KEY,
				new String[] { "lognormal3", "lognorm3" },
				"Log-Normal3",
				"logn",
				"Log-Normal",
				"Specifies a lognormal distribution with location parameter mu and scale parameter sigma^2, where mu and sigma^2 are the mean and variance of the underlying normal distribution. If X follows Log-Normal(mu,sigma^2) then Y=ln(X) is normally distributed with mean mu and variance sigma^2.",
				new FunctionParameterMetadata(
					"mu",
					"Location",
					new Double(0),
					"The variance of the underlying normal distribution"),
				new FunctionParameterMetadata(
					"sigma2",
					"Scale",
					new Double(1),
					"The scale",
					new BoundaryConditions("0<x")));
			setInformation("<p>"+
				"In probability and statistics, the log-normal distribution is the single-tailed probability distribution of any random variable whose logarithm is normally distributed. If Y is a random variable with a normal distribution, then X = exp(Y) has a log-normal distribution; likewise, if X is log-normally distributed, then log(X) is normally distributed."+
				"</p><p>"+
				"A variable might be modeled as log-normal if it can be thought of as the multiplicative product of many small independent factors. For example the long-term return rate on a stock investment can be considered to be the product of the daily return rates."+
				"</p><p>"+
				"<tt>f(x,mu,sigma^2) = exp(-0.5*((log(x)-mu)^2/sigma^2)/(x*sqrt(2*pi*sigma^2)</tt>" +
				"</p><p>" +
				"support [0 &lt;= x &lt;= Inf]" +
				"</p><br>");
		}

		/**
   *	Throw {@link IllegalArgumentException} if <CODE>parameterValues</CODE>
   *  is not valid parameter values for this distribution.
   */
		public void test(Object... parameterValues)
			throws IllegalArgumentException {
			super.test(parameterValues);
		}
	}

}
