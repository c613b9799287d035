package se.belbezo.math.stat.samp.dist;

import se.belbezo.math.common.BoundaryConditions;
import se.belbezo.math.common.FunctionDistributionMetadata;
import se.belbezo.math.common.FunctionParameterMetadata;
import se.belbezo.math.ode.SolverException;
import se.belbezo.math.stat.Descriptive;
import se.belbezo.math.stat.samp.AbstractContinuousDistribution;

/**
 * Lognormal distribution parameterized by its actual mean and standard deviation.
 * <br>
 * This class uses a Logn2(muprim,sigmaprim) for calculation by calculating mu and sigma prim
 * values on beforehand with less computational cost every time a call is made to the
 * distribution function. See method Logn.setPar() for mu primary calculation.
 */
public class Logn
	extends AbstractContinuousDistribution
	implements ILogNormalDistribution {

	// Begin: mean and sigma primery code
	private double muprim() {
		// Returns NaN until both mean and sd have been stored.
		Double mu = getDouble(PARAM_MU);
		Double sigma = getDouble(PARAM_SIGMA);
		if (mu != null && sigma != null) {
			return muprim(mu.doubleValue(), sigma.doubleValue());
		}
		return Double.NaN;
	}

	private double sigmaprim() {
		Double mu = getDouble(PARAM_MU);
		Double sigma = getDouble(PARAM_SIGMA);
		if (mu != null && sigma != null) {
			return sigmaprim(mu.doubleValue(), sigma.doubleValue());
		}
		return Double.NaN;
	}

	/**
	 * Log of the median of the distribution, mu' = log(mean^2/sqrt(sd^2+mean^2)). With mean 1 and
	 * sd 1 this gives log(1/sqrt(2)), which is about -0.3466.
	 */
	private double muprim(double mu, double sigma) {
		return Math.log(
			Math.pow(mu, 2) / Math.sqrt(Math.pow(sigma, 2) + Math.pow(mu, 2)));
	}

	/**
	 * sd/mean is squared, so mean must be non-zero. With mean 1 and sd 1 this gives sqrt(log 2),
	 * which is about 0.8326.
	 */
	private double sigmaprim(double mu, double sigma) {
		return Math.sqrt(Math.log(1 + Math.pow(sigma / mu, 2)));
	}
	// End: mean and sigma primery code

	/**
	 * Parameter reference to mu.
	 */
	public static final int PARAM_MU = 0;

	/**
	 * Parameter reference to sigma.
	 */
	public static final int PARAM_SIGMA = 1;

	/**
	 * Default value for parameter reference mu.
	 */
	public static final double DEFAULT_MU = 1.0;

	/**
	 * Default value for parameter reference sigma.
	 */
	public static final double DEFAULT_SIGMA = 1.0;

	/**
	 * Metadata structure for Logn-distribution
	 */
	private static final FunctionDistributionMetadata metadata =
		new LognMetadata();

	public Logn(double mean, double sd) {
		super(new Object[] { Double.valueOf(mean), Double.valueOf(sd) });
	}

	public Logn() {
	}

	public Logn(double[] par) {
		this(par[0], par[1]);
	}

	/**
	 * The base class stores the value first, so both values can be read back straight away. Logn2
	 * is updated only once both are present; after only one is set, it keeps its earlier
	 * parameters.
	 */
	public void setPar(Object par, int i) {
		super.setPar(par, i);
		Double mu, sigma;
		try {
			mu = getDouble(PARAM_MU);
			sigma = getDouble(PARAM_SIGMA);
			if (mu != null && sigma != null) {
				getLogn2().setPars(
					new Object[] { Double.valueOf(muprim()), Double.valueOf(sigmaprim())});
			}
		} catch (Exception e) {
			// A failure is printed and not rethrown, so the caller goes on with the previous Logn2
			// parameters.
			e.printStackTrace();
		}
	}

	public FunctionDistributionMetadata getMetadata() {
		return metadata;
	}
	Logn2 logn2;

	/**
	 * Makes a lazily fetch of the Logn2 distribution, initially corresponding to mean 1
	 * and standard deviation 1.
	 * 
	 * @return
	 * 	A logn2 distribution.
	 */
	public Logn2 getLogn2() {
		// The first Logn2 always starts from mean 1 and sd 1, whatever this instance holds. The
		// real values reach it only through setPar.
		if (logn2 == null)
			logn2 = new Logn2(this.muprim(1, 1), this.sigmaprim(1, 1));
		return logn2;
	}

	/**
	 * Probability densities
	 */
	public double[] pdf(double[] x) {
		// All distribution values come from Logn2. They reflect the mu' and sigma' last pushed by
		// setPar.
		return getLogn2().pdf(x);
	}

	/**
	 * Cumulative densities
	 */
	public double[] cdf(double[] x) {
		return getLogn2().cdf(x);
	}

	/**
	 * Inverse cumulative distribution
	 */
	public double[] inv(double[] p) {
		return getLogn2().inv(p);
	}

	/**
	 * Minimum value of the distribution interval.
	 */
	public double min() {
		return getLogn2().min();
	}

	/**
	 * Stated mean value, calculated by <CODE>exp(mu + 0.5*sigma^2)</CODE>.
	 */
	public double mean() {
		return getLogn2().mean();
	}

	/**
	 * Stated variance, calculated by
	 * <CODE> (exp(sigma ^ 2) - 1) * exp(2 * mu + sigma ^ 2)</CODE>.
	 */
	public double var() {
		return getLogn2().var();
	}

	/**
	 * Stated skewness, calculated by 
	 * <CODE>(exp(sigma ^ 2) - 1) * exp(2 * mu + sigma ^ 2)</CODE>.
	 */
	public double skew() {
		return getLogn2().skew();
	}

	/**
	 * Stated kurtosis, calculated by
	 * <CODE> 3 + (exp(6 * sigma^2) - 4 * exp(3 * sigma^2) + 6*exp(sigma^2)-3)
	 * 	/ (exp(4 * mu + 2 * sigma ^ 2)*exp(sigma^2)^4)</CODE>.
	 */
	public double kurt() {
		return getLogn2().kurt();
	}

	/**
	 * Stated mode, calculated by <CODE>exp(mu - sigma^2)</CODE>.
	 */
	public double mode() {
		return getLogn2().mode();
	}

	/**
	 * Maximum Likelihood estimation from data to model mean and std using dist fit.
	 * */
	public double[] mle(double[] x)
		throws SolverException {
		// Zero or negative data has no logarithm, so it is rejected. The fitted log-scale mu and
		// sigma are turned back into mean and sd. For example, mu 0 and sigma 1 give mean e^0.5
		// (about 1.6487) and sd sqrt(e(e-1)) (about 2.1612).
		if (Descriptive.min(x) > 0) {
			double[] pars = getLogn2().mle(x);
			double mu = pars[0];
			double sigma = pars[1];
			// These parameters are the mean and std.
			double[] retPar =
				new double[] {
					Math.exp(mu + Math.pow(sigma, 2) / 2),
					Math.sqrt(
						Math.exp(2 * mu + Math.pow(sigma, 2))
							* (Math.exp(Math.pow(sigma, 2)) - 1))};
			return retPar;
		}
		throw new SolverException(
			"Logn",
			"Maximum Likelihood",
			"Non-positive data cannot be fitted.");
	}

	/**
	 * Method of moments estimator from data to model mean and std.
	 * */
	public double[] mom(double[] x)
		throws SolverException {
		if (Descriptive.min(x) > 0) {
			// In this parameterization the parameters are the actual mean and sd. Moment matching
			// is therefore just the sample mean and std.
			return new double[] { Descriptive.mean(x), Descriptive.std(x)};
		}
		throw new SolverException(
			"Logn",
			"Method of Moments",
			"Non-positive data cannot be fitted.");
	}

	/**
	 * Converting from percentiles to distribution parameters, delegated to the underlying
	 * Logn2 distribution.
	 * 
	 * @param args percentile 1 (in percent), value at percentile 1,
	 *             percentile 2 (in percent), value at percentile 2
	 * @return mu and sigma of the underlying normal distribution
	 */
	public double[] perc2par(double... args) {
		// The result is the log-scale mu and sigma, not mean and sd. It cannot be passed straight
		// to the Logn constructor.
		return getLogn2().perc2par(args);
	}

	public double[] getMuSigma() {
		// Converted from the stored mean and sd. NaN while either is unset.
		return new double[]{muprim(), sigmaprim()};
	}

	public boolean isValidPars(double[] x) {
		// Both values must be strictly positive: sd/mean requires a non-zero mean, and the log
		// needs a positive median.
		return super.isValidPars(x) && 0 < x[PARAM_MU] && 0 < x[PARAM_SIGMA];
	}

	public static class LognMetadata
		extends FunctionDistributionMetadata {
		public static final String KEY = "logn";

		public LognMetadata() {
			super(
				KEY,
				new String[] { "lognormal", "lognorm" },
				"Log-Normal",
				"logn",
				"Log-Normal",
				"Specifies a lognormal distribution with the entered mean and standard deviation. The arguments for this form of the lognormal distribution specify the actual mean and standard deviation of the generated lognormal probability distribution.",
				new FunctionParameterMetadata(
					"mean",
					"Mean",
					new Double(1.0),
					"The mean value",
					new BoundaryConditions("0<x"),
					true),
				new FunctionParameterMetadata(
					"sd",
					"Std. Dev.",
					new Double(1.0),
					"The standard deviation",
					new BoundaryConditions("0<x"),
					true)
			);
			setInformation("<p>"+
				"Specifies a lognormal distribution with the entered mean and standard deviation. The arguments for this form of the lognormal distribution specify the actual mean and standard deviation of the generated lognormal probability distribution."+
				"</p><p>"+
				"<tt>f(x,mu,sigma) = exp(-0.5*((log(x)-mu_h)/sigma_h)^2)/(x*sqrt(2*pi)*sigma_h)<br>" +
				"where<br>" +
				"&nbsp;&nbsp;mu_h = log(mu^2/sqrt(sigma^2+mu^2))<br>" +
				"&nbsp;&nbsp;sigma_h = sqrt(log(1+(sigma/mu)^2))</tt>" +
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
