/*
 * Implements the Laplace distribution with location mu and scale b. The pdf, piecewise cdf and
 * piecewise quantile are closed forms split at mu. The moments and entropy are constants or simple
 * functions of b. Parameter estimates need no solver: mle uses the median and the mean absolute
 * deviation, and mom uses the sample mean and a scaled standard deviation.
 */
package se.belbezo.math.stat.samp.dist;

import se.belbezo.math.common.BoundaryConditions;
import se.belbezo.math.common.FunctionDistributionMetadata;
import se.belbezo.math.common.FunctionParameterMetadata;
import se.belbezo.math.ode.SolverException;
import se.belbezo.math.stat.Descriptive;
import se.belbezo.math.stat.samp.AbstractContinuousDistribution;

/**
 * Laplace (double exponential) distribution with location mu and scale b, with density
 * f(x)=exp(-abs(x-mu)/b)/(2*b).
 */
public class Laplace extends AbstractContinuousDistribution {

	private static final int PARAM_MU = 0;
	private static final int PARAM_B = 1;

	private static final FunctionDistributionMetadata metadata = new LaplaceMetadata();

	public Laplace(double mu, double b) {
		super(Double.valueOf(mu), Double.valueOf(b));
	}

	public Laplace() {
	}

	public Laplace(double[] par) {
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
		double b = getDouble(PARAM_B);
		for (int i = 0; i < y.length; i++) {
			y[i] = Math.exp(-Math.abs(x[i] - mu) / b) / (2 * b);
		}
		return y;
	}

	@Override
	public double[] cdf(double[] x) {
		double[] p = new double[x.length];
		double mu = getDouble(PARAM_MU);
		double b = getDouble(PARAM_B);
		for (int i = 0; i < p.length; i++) {
			if (x[i] <= mu) {
				// Left half of the cdf, which reaches 0.5 at x=mu. For mu=0, b=1 and x=-1 it gives
				// 0.5*e^-1≈0.184.
				p[i] = 0.5 * Math.exp((x[i] - mu) / b);
			} else {
				p[i] = 1 - 0.5 * Math.exp(-(x[i] - mu) / b);
			}
		}
		return p;
	}

	@Override
	public double[] inv(double[] p) {
		double[] r = new double[p.length];
		double mu = getDouble(PARAM_MU);
		double b = getDouble(PARAM_B);
		for (int i = 0; i < r.length; i++) {
			// For p<=0.5 the left cdf branch is inverted. p=0 gives log(0), so the result is
			// negative infinity; p=0.25 with b=1 gives mu+log(0.5)≈mu-0.693.
			if (p[i] >= 0 && p[i] <= 0.5) {
				r[i] = mu + b * Math.log(2 * p[i]);
			} else if (p[i] > 0.5 && p[i] <= 1) {
				// For p>0.5 the right branch is inverted; p=1 gives positive infinity. Anything
				// outside [0,1] yields NaN.
				r[i] = mu - b * Math.log(2 * (1 - p[i]));
			} else {
				r[i] = Double.NaN;
			}
		}
		return r;
	}

	@Override
	public double mean() {
		return getDouble(PARAM_MU);
	}

	@Override
	public double var() {
		return 2 * Math.pow(getDouble(PARAM_B), 2);
	}

	@Override
	public double skew() {
		return 0;
	}

	@Override
	public double kurt() {
		// Plain kurtosis (central fourth moment over var^2), not the excess.
		return 6;
	}

	@Override
	public double mode() {
		return getDouble(PARAM_MU);
	}

	@Override
	public double entropy() {
		// Entropy in nats, 1+ln(2b).
		return 1 + Math.log(2 * getDouble(PARAM_B));
	}

	/**
	 * Maximum likelihood estimates: the median and the mean absolute deviation from it.
	 */
	@Override
	public double[] mle(double[] x) throws SolverException {
		double mu = Descriptive.median(x);
		double b = 0;
		for (int i = 0; i < x.length; i++) {
			// Each term is divided by n as it is added. For x={1,2,6}: the median is 2, so
			// b=(1+0+4)/3≈1.667.
			b += Math.abs(x[i] - mu) / x.length;
		}
		return new double[] { mu, b };
	}

	@Override
	public double[] mom(double[] x) throws SolverException {
		// The variance is 2*b^2, so b is the sample standard deviation divided by sqrt(2).
		return new double[] { Descriptive.mean(x), Descriptive.std(x) / Math.sqrt(2) };
	}

	@Override
	public boolean isValidPars(double[] x) {
		// Rejects a non-positive scale.
		return super.isValidPars(x) && 0 < x[PARAM_B];
	}

	public static class LaplaceMetadata extends FunctionDistributionMetadata {
		public static final String KEY = "laplace";

		public LaplaceMetadata() {
			super(KEY, new String[] { "doubleexponential" }, "Laplace",
					"Specifies a Laplace (double exponential) distribution with location mu and scale b.",
					new FunctionParameterMetadata("mu", "Location", new Double(0), "The location parameter"),
					new FunctionParameterMetadata("b", "Scale", new Double(1), "The scale parameter", new BoundaryConditions("0<x")));
			setInformation("<p>The Laplace distribution is the distribution of the difference of two independent, identically "
					+ "exponentially distributed variables.</p>"
					+ "<p><tt>f(x,mu,b) = exp(-abs(x-mu)/b)/(2*b)</tt></p>"
					+ "<p>support [-Inf &lt;= x &lt;= Inf]</p><br>");
		}

		@Override
		public void test(Object... parameterValues) throws IllegalArgumentException {
			super.test(parameterValues);
		}
	}
}
