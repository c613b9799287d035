/*
 * Implements a normal distribution given by two percentiles instead of a mean and spread.
 * getMuSigma solves for mean and standard deviation from the two standard normal quantiles. Every
 * other method calls it again, either directly or through a Norm built by norm(). isValidPars
 * keeps the percentile pairs ordered, so the solved sigma is positive.
 */
package se.belbezo.math.stat.samp.dist;

import se.belbezo.math.common.BoundaryConditions;
import se.belbezo.math.common.FunctionDistributionMetadata;
import se.belbezo.math.common.FunctionParameterMetadata;
import se.belbezo.math.stat.samp.AbstractContinuousDistribution;
import se.belbezo.math.stat.samp.DistUtil;

/**
 * Normal distribution specified by two percentiles: p1 percent of the values lie
 * below x1 and p2 percent below x2.
 */
public class Norm3 extends AbstractContinuousDistribution implements INormalDistribution {

	private static final int PARAM_P1 = 0;
	private static final int PARAM_X1 = 1;
	private static final int PARAM_P2 = 2;
	private static final int PARAM_X2 = 3;

	private static final FunctionDistributionMetadata metadata = new Norm3Metadata();

	/**
	 * @param p1 the percentage of values below the lower percentile
	 * @param x1 the lower percentile
	 * @param p2 the percentage of values below the upper percentile
	 * @param x2 the upper percentile
	 */
	public Norm3(double p1, double x1, double p2, double x2) {
		super(Double.valueOf(p1), Double.valueOf(x1), Double.valueOf(p2), Double.valueOf(x2));
	}

	public Norm3() {
	}

	public Norm3(double[] par) {
		this(par[0], par[1], par[2], par[3]);
	}

	@Override
	public FunctionDistributionMetadata getMetadata() {
		return metadata;
	}

	/**
	 * The equivalent normal distribution, with mean and standard deviation solved from the percentiles.
	 */
	private Norm norm() {
		// Solves mu and sigma from the current percentiles on every call, with no caching.
		double[] musigma = getMuSigma();
		return new Norm(musigma[0], musigma[1]);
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
		// Recomputes the solution each time; only the mean is used.
		return getMuSigma()[0];
	}

	@Override
	public double var() {
		return Math.pow(getMuSigma()[1], 2);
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
		return getMuSigma()[0];
	}

	@Override
	public double entropy() {
		return norm().entropy();
	}

	@Override
	public double[] getMuSigma() {
		// Percentages are divided by 100 before taking the standard normal quantile.
		double zL = DistUtil.getInvCDF(getDouble(PARAM_P1) / 100, true);
		double zU = DistUtil.getInvCDF(getDouble(PARAM_P2) / 100, true);
		// Two equations x1=mu+zL*sigma and x2=mu+zU*sigma are subtracted to give sigma. With the
		// defaults p1=5, x1=-1, p2=95, x2=1: zL≈-1.645, zU≈1.645, so sigma≈2/3.29≈0.608.
		double sigma = (getDouble(PARAM_X2) - getDouble(PARAM_X1)) / (zU - zL);
		// Back-substitutes into the first equation. With the defaults, mu=-1+1.645*0.608≈0.
		return new double[] { getDouble(PARAM_X1) - zL * sigma, sigma };
	}

	@Override
	public boolean isValidPars(double[] x) {
		// Requiring 0<p1<p2<100 keeps both quantiles finite with zU>zL. Together with x1<x2, this
		// makes sigma positive and avoids division by zero.
		return super.isValidPars(x) && 0 < x[PARAM_P1] && x[PARAM_P1] < x[PARAM_P2] && x[PARAM_P2] < 100
				&& x[PARAM_X1] < x[PARAM_X2];
	}

	public static class Norm3Metadata extends FunctionDistributionMetadata {
		public static final String KEY = "norm3";

		public Norm3Metadata() {
			super(KEY, new String[] { "normal3" }, "Normal3", "norm", "Normal",
					"Specifies a normal distribution with two percentiles specified.",
					new FunctionParameterMetadata("p1", "% Lower", new Double(5), "The percentage of values below the lower percentile",
							new BoundaryConditions("0<x<100")),
					new FunctionParameterMetadata("x1", "Lower Percentile", new Double(-1), "The lower percentile"),
					new FunctionParameterMetadata("p2", "% Upper", new Double(95), "The percentage of values below the upper percentile",
							new BoundaryConditions("0<x<100")),
					new FunctionParameterMetadata("x2", "Upper Percentile", new Double(1), "The upper percentile"));
			setInformation("<p>The normal (Gaussian) distribution through two percentiles: <b>p1</b> % of the values lie below <b>x1</b> "
					+ "and <b>p2</b> % below <b>x2</b>.</p>"
					+ "<p><tt>f(x,mu,sigma) = exp(-0.5*((x-mu)/sigma)^2)/(sqrt(2*pi)*sigma)<br>"
					+ "where<br>&nbsp;&nbsp;sigma = (x2-x1)/(z(p2)-z(p1)), mu = x1-z(p1)*sigma, z the standard normal inverse</tt></p>"
					+ "<p>support [-Inf &lt;= x &lt;= Inf]</p><br>");
		}

		@Override
		public void test(Object... parameterValues) throws IllegalArgumentException {
			super.test(parameterValues);
		}
	}
}
