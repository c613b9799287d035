/*
 * Implements the normal distribution with parameters mean and standard deviation. pdf and inv use
 * closed forms, and cdf goes through DistUtil.erfc. inv scales a standard normal quantile from
 * DistUtil. Norm2 and Norm3 create Norm instances to reuse these methods. Jsu uses one lazily
 * created instance.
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
 * Normal distribution parameterized by its mean and standard deviation, with density
 * f(x)=exp(-0.5*((x-mu)/sigma)^2)/(sqrt(2*pi)*sigma).
 */
public class Norm extends AbstractContinuousDistribution implements INormalDistribution {

	/**
	 * Parameter reference to the mean.
	 */
	public static final int PARAM_MU = 0;

	/**
	 * Parameter reference to the standard deviation.
	 */
	public static final int PARAM_SIGMA = 1;

	private static final double DEFAULT_MU = 0.0;
	private static final double DEFAULT_SIGMA = 1.0;

	/**
	 * Metadata structure for Norm-distribution
	 */
	private static final FunctionDistributionMetadata metadata = new NormMetadata();

	public Norm(double mean, double sd) {
		super(Double.valueOf(mean), Double.valueOf(sd));
	}

	public Norm() {
	}

	public Norm(double[] par) {
		this(par[0], par[1]);
	}

	@Override
	public FunctionDistributionMetadata getMetadata() {
		return metadata;
	}

	@Override
	public double[] pdf(double[] x) {
		double[] y = new double[x.length];
		double mu = getDouble(PARAM_MU);
		double sigma = getDouble(PARAM_SIGMA);
		for (int i = 0; i < y.length; i++) {
			// Standardizes x, applies the Gaussian kernel, and divides by sqrt(2*pi)*sigma.
			y[i] = Math.exp(-0.5 * Math.pow((x[i] - mu) / sigma, 2)) / (Math.sqrt(2 * Math.PI) * sigma);
		}
		return y;
	}

	@Override
	public double[] cdf(double[] x) {
		double[] p = new double[x.length];
		double mu = getDouble(PARAM_MU);
		double sigma = getDouble(PARAM_SIGMA);
		for (int i = 0; i < p.length; i++) {
			// Uses Phi(z)=0.5*erfc(-z/sqrt(2)). At x=mu, erfc(0)=1, so p=0.5.
			p[i] = 0.5 * DistUtil.erfc(-((x[i] - mu) / sigma) / Math.sqrt(2.0));
		}
		return p;
	}

	@Override
	public double[] inv(double[] p) {
		double[] r = new double[p.length];
		double mu = getDouble(PARAM_MU);
		double sigma = getDouble(PARAM_SIGMA);
		for (int i = 0; i < r.length; i++) {
			// The standard normal quantile is scaled by sigma and shifted by mu. For p=0.975 the
			// quantile is about 1.96, so r≈mu+1.96*sigma.
			r[i] = DistUtil.getInvCDF(p[i], true) * sigma + mu;
		}
		return r;
	}

	@Override
	public double mean() {
		return getDouble(PARAM_MU);
	}

	@Override
	public double var() {
		return Math.pow(getDouble(PARAM_SIGMA), 2);
	}

	@Override
	public double skew() {
		return 0;
	}

	@Override
	public double kurt() {
		// Plain kurtosis of the normal, not the excess.
		return 3;
	}

	@Override
	public double mode() {
		return getDouble(PARAM_MU);
	}

	@Override
	public double entropy() {
		// Equals 0.5*ln(2*pi*e*sigma^2) in nats.
		return 0.5 + 0.5 * Math.log(2 * Math.PI * var());
	}

	/**
	 * Maximum likelihood estimates of the mean and standard deviation.
	 */
	@Override
	public double[] mle(double[] x) throws SolverException {
		// The factor sqrt((n-1)/n) turns a standard deviation with divisor n-1 into one with
		// divisor n. For x={1,3}: mean 2, sample std sqrt(2), times sqrt(1/2), gives 1. For n=1
		// the factor is 0.
		return new double[] { Descriptive.mean(x), Descriptive.std(x) * Math.sqrt((x.length - 1.0) / x.length) };
	}

	/**
	 * Method of moments estimates of the mean and standard deviation.
	 */
	@Override
	public double[] mom(double[] x) throws SolverException {
		// Returns the sample mean and std without rescaling.
		return new double[] { Descriptive.mean(x), Descriptive.std(x) };
	}

	@Override
	public double[] getMuSigma() {
		// The parameters are already mean and standard deviation, so they are returned as stored.
		return new double[] { getDouble(PARAM_MU), getDouble(PARAM_SIGMA) };
	}

	@Override
	public boolean isValidPars(double[] x) {
		// Rejects a non-positive standard deviation.
		return super.isValidPars(x) && 0 < x[PARAM_SIGMA];
	}

	public static class NormMetadata extends FunctionDistributionMetadata {
		public static final String KEY = "norm";

		public NormMetadata() {
			// Registers aliases "mu" and "sigma" for the two parameters and takes the defaults
			// from DEFAULT_MU and DEFAULT_SIGMA.
			super(KEY, new String[] { "normal", "gaussian" }, "Normal", "norm", "Normal",
					"Specifies a normal distribution with the entered mean and standard deviation.",
					new FunctionParameterMetadata("mean", new String[] { "mu" }, "Mean", new Double(DEFAULT_MU), "The mean value", true),
					new FunctionParameterMetadata("sd", new String[] { "sigma" }, "Std. Dev.", new Double(DEFAULT_SIGMA),
							"The standard deviation", new BoundaryConditions("0<x"), true));
			setInformation("<p>The normal (Gaussian) distribution with mean <b>mu</b> and standard deviation <b>sigma</b>.</p>"
					+ "<p><tt>f(x,mu,sigma) = exp(-0.5*((x-mu)/sigma)^2)/(sqrt(2*pi)*sigma)</tt></p>"
					+ "<p>support [-Inf &lt;= x &lt;= Inf]</p><br>");
		}

		@Override
		public void test(Object... parameterValues) throws IllegalArgumentException {
			super.test(parameterValues);
		}
	}
}
