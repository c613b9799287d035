/*
 * Implements the normal distribution with parameters mu and variance sigma^2. pdf, cdf, inv and
 * entropy build a fresh Norm with the standard deviation sqrt(sigma^2) and delegate to it. mle and
 * mom run Norm's estimators and square the spread estimate. getMuSigma converts the variance back
 * to a standard deviation.
 */
package se.belbezo.math.stat.samp.dist;

import se.belbezo.math.common.BoundaryConditions;
import se.belbezo.math.common.FunctionDistributionMetadata;
import se.belbezo.math.common.FunctionParameterMetadata;
import se.belbezo.math.ode.SolverException;
import se.belbezo.math.stat.samp.AbstractContinuousDistribution;

/**
 * Normal distribution parameterized by mu and sigma^2, with density
 * f(x)=exp(-0.5*(x-mu)^2/sigma^2)/sqrt(2*pi*sigma^2).
 */
public class Norm2 extends AbstractContinuousDistribution implements INormalDistribution {

	private static final int PARAM_MU = 0;
	private static final int PARAM_SIGMA2 = 1;

	private static final FunctionDistributionMetadata metadata = new Norm2Metadata();

	public Norm2(double mu, double sigmaSquared) {
		super(Double.valueOf(mu), Double.valueOf(sigmaSquared));
	}

	public Norm2() {
	}

	public Norm2(double[] par) {
		this(par[0], par[1]);
	}

	@Override
	public FunctionDistributionMetadata getMetadata() {
		return metadata;
	}

	/**
	 * The equivalent normal distribution parameterized by mean and standard deviation.
	 */
	private Norm norm() {
		// A new Norm is built on every call, so it always reflects the current parameters. For
		// sigma2=4 it uses standard deviation 2.
		return new Norm(getDouble(PARAM_MU), Math.sqrt(getDouble(PARAM_SIGMA2)));
	}

	@Override
	public double[] pdf(double[] x) {
		return norm().pdf(x);
	}

	@Override
	public double[] cdf(double[] x) {
		return norm().cdf(x);
	}

	@Override
	public double[] inv(double[] p) {
		return norm().inv(p);
	}

	@Override
	public double mean() {
		return getDouble(PARAM_MU);
	}

	@Override
	public double var() {
		return getDouble(PARAM_SIGMA2);
	}

	@Override
	public double skew() {
		return 0;
	}

	@Override
	public double kurt() {
		return 3;
	}

	@Override
	public double mode() {
		return getDouble(PARAM_MU);
	}

	@Override
	public double entropy() {
		return norm().entropy();
	}

	/**
	 * Maximum likelihood estimates of mu and sigma^2.
	 */
	@Override
	public double[] mle(double[] x) throws SolverException {
		double[] par = new Norm().mle(x);
		// Squares Norm's standard-deviation estimate. For x={1,3}, Norm gives (2,1), so this
		// returns (2,1).
		return new double[] { par[0], par[1] * par[1] };
	}

	/**
	 * Method of moments estimates of mu and sigma^2.
	 */
	@Override
	public double[] mom(double[] x) throws SolverException {
		double[] par = new Norm().mom(x);
		// Squares the method-of-moments standard deviation to get a variance.
		return new double[] { par[0], par[1] * par[1] };
	}

	@Override
	public double[] getMuSigma() {
		// Converts the stored variance back to a standard deviation for callers that expect mean
		// and sd.
		return new double[] { getDouble(PARAM_MU), Math.sqrt(getDouble(PARAM_SIGMA2)) };
	}

	@Override
	public boolean isValidPars(double[] x) {
		// A variance of zero or below is rejected.
		return super.isValidPars(x) && 0 < x[PARAM_SIGMA2];
	}

	public static class Norm2Metadata extends FunctionDistributionMetadata {
		public static final String KEY = "norm2";

		public Norm2Metadata() {
			super(KEY, new String[] { "normal2" }, "Normal2", "norm", "Normal",
					"Specifies a normal distribution with the entered mean mu and variance sigma^2.",
					new FunctionParameterMetadata("mu", "Mean", new Double(0), "The mean value"),
					new FunctionParameterMetadata("sigma2", "Variance", new Double(1), "The variance", new BoundaryConditions("0<x")));
			setInformation("<p>The normal (Gaussian) distribution with mean <b>mu</b> and variance <b>sigma^2</b>.</p>"
					+ "<p><tt>f(x,mu,sigma^2) = exp(-0.5*(x-mu)^2/sigma^2)/sqrt(2*pi*sigma^2)</tt></p>"
					+ "<p>support [-Inf &lt;= x &lt;= Inf]</p><br>");
		}

		@Override
		public void test(Object... parameterValues) throws IllegalArgumentException {
			super.test(parameterValues);
		}
	}
}
