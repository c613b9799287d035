/*
 * Implements a lognormal distribution whose two stored parameters are the mean mu and standard
 * deviation sigma of log(x). The density, distribution function, quantiles and summary moments are
 * computed directly from those two values, read through getDouble on each call, so both must be
 * set before any of these methods runs. Fitting methods (mle, mom) take logarithms of strictly
 * positive data and hand them to Norm, and perc2par solves the two parameters from a pair of
 * percentile points.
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
 * Lognormal distribution with density 
 * f(x)=exp(-0.5*((log(x)-mu)/sigma)^2)/(x*sqrt(2*pi)*sigma).
 */
public class Logn2
	extends AbstractContinuousDistribution
	implements ILogNormalDistribution {

	/**
	 * Parameter reference to mu.
	 */
	private static final int PARAM_MU = 0;

	/**
	 * Parameter reference to sigma.
	 */
	private static final int PARAM_SIGMA = 1;

	/**
	 * Default value for parameter reference mu.
	 */
	private static final double DEFAULT_MU = 0;

	/**
	 * Default value for parameter reference sigma.
	 */
	private static final double DEFAULT_SIGMA = 1;

	/**
	 * Metadata structure for Logn2-distribution
	 */
	private static final FunctionDistributionMetadata metadata =
		new Logn2Metadata();

	/**
	 * Parameters are stored in index order, mu at 0 and sigma at 1.
	 */
	public Logn2(double mu, double sigma) {
		super(new Object[] { new Double(mu), new Double(sigma)});
	}

	/**
	 * Sets no parameters; mle, as used in main, reads none of them, but pdf, cdf and the moment
	 * methods unbox both values and need them set first.
	 */
	public Logn2() {
	}

	public Logn2(double[] par) {
		this(par[0], par[1]);
	}

	public FunctionDistributionMetadata getMetadata() {
		return metadata;
	}

	public double[] pdf(double[] x) {
		double[] y = new double[x.length];
		double mu = getDouble(PARAM_MU);
		double sigma = getDouble(PARAM_SIGMA);

		for (int i = 0; i < y.length; i++) {
			// log(x) is undefined for x <= 0, so the density there is set to 0, matching the
			// support starting at 0.
			if (x[i] <= 0) {
				y[i] = 0;
			} else {
				// Normal density of log(x) divided by x; for example mu=0, sigma=1, x=1 gives
				// 1/sqrt(2*pi), about 0.399.
				y[i] =
					Math.exp(-0.5 * Math.pow((Math.log(x[i]) - mu) / sigma, 2))
						/ (x[i] * Math.sqrt(Math.PI * 2) * sigma);
			}
		}
		return y;
	}

	public double[] cdf(double[] x) {
		double[] p = new double[x.length];
		double mu = getDouble(PARAM_MU);
		double sigma = getDouble(PARAM_SIGMA);

		for (int i = 0; i < p.length; i++) {
			if (x[i] <= 0) {
				p[i] = 0;
			} else {
				// Standard normal distribution function of z=(log(x)-mu)/sigma written through
				// erfc; at x=exp(mu), z=0 and erfc(0)=1 gives 0.5, the median.
				p[i] =
					0.5
						* (DistUtil.erfc(
							-((Math.log(x[i]) - mu) / sigma) / Math.sqrt(2.0)));
			}
		}
		return p;
	}

	public double[] inv(double[] p) {
		double[] r = new double[p.length];
		double mu = getDouble(PARAM_MU);
		double sigma = getDouble(PARAM_SIGMA);
		for (int i = 0; i < r.length; i++) {
			// For p in [0,1), the standard quantile is scaled by sigma, shifted by mu and
			// exponentiated back to the x scale.
			if (p[i] < 1 && p[i] >= 0) {
				r[i] = Math.exp(DistUtil.getInvCDF(p[i], Boolean.TRUE) * sigma + mu);
			} else if (p[i] == 1) {
				// p exactly 1 maps to positive infinity; any p outside [0,1] gives NaN.
				r[i] = Float.POSITIVE_INFINITY;
			} else {
				r[i] = Double.NaN;
			}
		}
		return r;
	}

	/**
	 * Minimum value of the distribution interval.
	 */
	public double min() {
		return 0;
	}

	/**
	 * exp(mu + sigma^2/2); for mu=0, sigma=1 this is about 1.6487.
	 */
	public double mean() {
		double mu = getDouble(PARAM_MU);
		double sigma = getDouble(PARAM_SIGMA);
		return Math.exp(mu + Math.pow(sigma, 2) / 2);
	}

	/**
	 * exp(2*mu + sigma^2)*(exp(sigma^2)-1); for mu=0, sigma=1 this is e*(e-1), about 4.67.
	 */
	public double var() {
		double mu = getDouble(PARAM_MU);
		double sigma = getDouble(PARAM_SIGMA);
		return Math.exp(2 * mu + Math.pow(sigma, 2))
			* (Math.exp(Math.pow(sigma, 2)) - 1);
	}

	/**
	 * The result depends only on sigma; mu is read but not used.
	 */
	public double skew() {
		double mu = getDouble(PARAM_MU);
		double sigma = getDouble(PARAM_SIGMA);
		return (Math.exp(Math.pow(sigma, 2)) + 2)
			* Math.sqrt(Math.exp(Math.pow(sigma, 2)) - 1);
	}

	/**
	 * Like skew, this depends on sigma alone.
	 */
	public double kurt() {
		double mu = getDouble(PARAM_MU);
		double sigma = getDouble(PARAM_SIGMA);
		return (Math.exp(6 * Math.pow(sigma, 2))
				- 4 * Math.exp(3 * Math.pow(sigma, 2))
				+ 6 * Math.exp(Math.pow(sigma, 2))
				- 3)
				/ Math.pow(Math.exp(Math.pow(sigma, 2)) - 1, 2);
	}

	/**
	 * exp(mu - sigma^2); for mu=0, sigma=1 the peak sits at about 0.368.
	 */
	public double mode() {
		double mu = getDouble(PARAM_MU);
		double sigma = getDouble(PARAM_SIGMA);
		return Math.exp(mu - Math.pow(sigma, 2));
	}

	/**
	 * Entropy of the underlying normal plus mu.
	 */
	public double entropy() {
		double mu = getDouble(PARAM_MU);
		double sigma = getDouble(PARAM_SIGMA);
		return 0.5 + 0.5 * Math.log(2 * Math.PI * Math.pow(sigma, 2)) + mu;
	}

	/**
	 * Rejects data whose minimum is not strictly positive, since every value must have a
	 * logarithm.
	 */
	public double[] mle(double[] x)
		throws SolverException {
		if (Descriptive.min(x) <= 0) {
			throw new SolverException(
				"Logn2",
				"Maximum Likelihood",
				"Non-positive data cannot be fitted.");
		}
		double[] xlog = new double[x.length];
		for (int i = 0; i < x.length; i++) {
			xlog[i] = Math.log(x[i]);
		}
		// The normal fit of log(x) yields the lognormal mu and sigma directly.
		return new Norm().mle(xlog);
	}

	/**
	 * Same positivity rule as mle, with the moment estimator of Norm applied to the logarithms.
	 */
	public double[] mom(double[] x)
		throws SolverException {
		if (Descriptive.min(x) <= 0) {
			throw new SolverException(
				"Logn2",
				"Method of Moments",
				"Non-positive data cannot be fitted.");
		}
		double[] xlog2 = new double[x.length];
		for (int i = 0; i < x.length; i++) {
			xlog2[i] = Math.log(x[i]);
		}
		return new Norm().mom(xlog2);
	}

	/*
	 * Solves mu and sigma from two percentiles (given in percent) and their values.
	 */
	public double[] perc2par(double... args) {
		double p1 = args[0];
		double x1 = args[1];
		double p2 = args[2];
		double x2 = args[3];

		// tL and tU act as distances below and above mu in units of sigma, so x1 = exp(mu -
		// tL*sigma) and x2 = exp(mu + tU*sigma).
		double tL = -DistUtil.getInvCDF(p1 / 100, true);
		double tU = DistUtil.getInvCDF(p2 / 100, true);

		// Subtracting the two log equations gives sigma; for p1=5, p2=95 both distances are about
		// 1.645, so x1=1 and x2 about 26.8 give sigma about 1 and mu about 1.645.
		double sigma = (Math.log(x2) - Math.log(x1)) / (tL + tU);
		double mu = Math.log(x1) + tL * sigma;
		return new double[] { mu, sigma };
	}

	/**
	 * Returns the stored parameters unchanged, in the same (mu, sigma) form that Logn3 produces
	 * after its square root.
	 */
	public double[] getMuSigma() {
		return new double[]{getDouble(PARAM_MU), getDouble(PARAM_SIGMA)};
	}

	/**
	 * Only sigma must be positive; mu may take any value.
	 */
	public boolean isValidPars(double[] x) {
		return super.isValidPars(x) && 0 < x[PARAM_SIGMA];
	}

	public static class Logn2Metadata
		extends FunctionDistributionMetadata {
		public static final String KEY = "logn2";

		/**
		 * The sigma parameter carries the 0<x boundary condition, while mu has none.
		 */
		public Logn2Metadata() {
			super(
				KEY,
				new String[] { "lognormal2", "lognorm2" },
				"Log-Normal2",
				"logn",
				"Log-Normal",
				"Specifies a lognormal distribution with location parameter mu and scale parameter sigma, where mu and sigma are the mean and standard deviation of the underlying normal distribution. If X follows Log-Normal(mu,sigma) then Y=ln(X) is normally distributed with mean mu and standard deviation sigma.",
				new FunctionParameterMetadata(
					"mu",
					"Location",
					new Double(0),
					"The mean of the underlying normal distribution"),
				new FunctionParameterMetadata(
					"sigma",
					"Scale",
					new Double(1),
					"The standard deviation of the underlying normal distribution",
					new BoundaryConditions("0<x")));
			setInformation("<p>"+
				"In probability and statistics, the log-normal distribution is the single-tailed probability distribution of any random variable whose logarithm is normally distributed. If Y is a random variable with a normal distribution, then X = exp(Y) has a log-normal distribution; likewise, if X is log-normally distributed, then log(X) is normally distributed."+
				"</p><p>"+
				"A variable might be modeled as log-normal if it can be thought of as the multiplicative product of many small independent factors. For example the long-term return rate on a stock investment can be considered to be the product of the daily return rates."+
				"</p><p>"+
				"<tt>f(x,mu,sigma) = exp(-0.5*((log(x)-mu)/sigma)^2)/(x*sqrt(2*pi)*sigma)</tt>" +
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

	/**
	 * Fits four positive sample values by maximum likelihood and prints the resulting mu and
	 * sigma.
	 */
	public static void main(String[] args)
		throws SolverException {

		double[] x = new double[] { 0.10, 0.30, 0.60, 0.70};
		Logn2 d = new Logn2();
		double[] par = d.mle(x);
		System.out.println(" [" + par[0] + "," + par[1] + "]");
	}
}
