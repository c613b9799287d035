/*
 * Evaluates an asymmetric Laplace distribution with location mu, scale sigma and skew p in (0,1).
 * Every formula splits at x = mu, where the cdf equals p. Left of mu the density rises at rate
 * (1-p)/sigma and right of mu it decays at rate p/sigma, and inv inverts each cdf branch
 * separately. Closed forms give the mean, variance, skewness and kurtosis. mle and mom pass the
 * same start point and box bounds, with p capped at 1, to MLE.fit and MoM.fit, and AldMetadata
 * registers the skew parameter under the key skew with p as an alternative key.
 */
package se.belbezo.math.stat.samp.dist;

import se.belbezo.math.common.BoundaryConditions;
import se.belbezo.math.common.FunctionDistributionMetadata;
import se.belbezo.math.common.FunctionParameterMetadata;
import se.belbezo.math.fit.MLE;
import se.belbezo.math.fit.MoM;
import se.belbezo.math.ode.SolverException;
import se.belbezo.math.stat.Descriptive;
import se.belbezo.math.stat.samp.AbstractContinuousDistribution;

public class Ald extends AbstractContinuousDistribution {
	private static final int PARAM_MU = 0;
	private static final int PARAM_SIGMA = 1;
	private static final int PARAM_P = 2;
	private static final double DEFAULT_MU = 0D;
	private static final double DEFAULT_SIGMA = 1D;
	private static final double DEFAULT_P = 0.5D;

	/**
	 * Arguments are stored positionally as mu, sigma, p, matching PARAM_MU, PARAM_SIGMA and
	 * PARAM_P, whatever the argument names say.
	 */
	public Ald(double phi, double sigma, double kappa) {
		super(new Double[] { phi, sigma, kappa });
	}

	public Ald() {
		super();
	}

	public Ald(double[] par) {
		this(par[0], par[1], par[2]);
	}

	private static final FunctionDistributionMetadata metadata = new AldMetadata();

	@Override
	public FunctionDistributionMetadata getMetadata() {
		return metadata;
	}

	@Override
	public double[] pdf(double[] x) {
		double[] y = new double[x.length];

		double mu = getDouble(PARAM_MU);
		double sigma = getDouble(PARAM_SIGMA);
		double p = getDouble(PARAM_P);

		for (int i = 0; i < y.length; i++)
		{
			if (x[i] <= mu)
			{
				// Both branches share the factor p(1-p)/sigma, which is the density at mu; with p
				// = 0.5 and sigma = 1 that is 0.25. For x <= mu the exponent -(x-mu)(p-1)/sigma is
				// never positive.
				y[i] = p * (1 - p) / sigma * Math.exp(-(x[i] - mu) / sigma * (p - 1));
			}
			else
			{
				y[i] = p * (1 - p) / sigma * Math.exp(-(x[i] - mu) / sigma * (p));
			}
		}

		return y;
	}

	@Override
	public double[] cdf(double[] x) {
		double[] p = new double[x.length];

		double mu = getDouble(PARAM_MU);
		double sigma = getDouble(PARAM_SIGMA);
		double P = getDouble(PARAM_P);

		for (int i = 0; i < p.length; i++)
		{
			if (x[i] == Double.POSITIVE_INFINITY)
			{
				p[i] = 1.0;
			}
			else if (x[i] == Double.NEGATIVE_INFINITY)
			{
				p[i] = 0.0;
			}
			else if (x[i] <= mu)
			{
				// The left branch gives P at x = mu, and so does the right branch as 1 - (1 - P),
				// so the cdf is continuous at the split.
				p[i] = P * Math.exp((1 - P) / sigma * (x[i] - mu));
			}
			else
			{
				p[i] = 1 - (1 - P) * Math.exp(-P / sigma * (x[i] - mu));
			}
		}

		return p;
	}

	@Override
	public double[] inv(double[] p) {
		double[] x = new double[p.length];

		double mu = getDouble(PARAM_MU);
		double sigma = getDouble(PARAM_SIGMA);
		double P = getDouble(PARAM_P);

		for (int i = 0; i < x.length; i++)
		{
			// p = 0 is allowed here because log(0) is -infinity, which makes the result -infinity;
			// likewise p = 1 in the next branch yields +infinity. Example with mu = 0, sigma = 1
			// and P = 0.5: p = 0.25 gives 2*ln(0.5) ≈ -1.386.
			if (p[i] >= 0 && p[i] <= P)
			{
				x[i] = mu + sigma / (1 - P) * Math.log(p[i] / P);
			}
			else if (p[i] > P && p[i] <= 1.0)
			{
				x[i] = mu - sigma / P * Math.log((1 - p[i]) / (1 - P));
			}
			else
			{
				x[i] = Double.NaN;
			}
		}

		return x;
	}


	@Override
	public double mode() {
		return getDouble(PARAM_MU);
	}

	@Override
	public double mean() {
		double mu = getDouble(PARAM_MU);
		double sigma = getDouble(PARAM_SIGMA);
		double p = getDouble(PARAM_P);
		// With p = 0.5 the shift term vanishes and the mean is mu; p below 0.5 moves the mean to
		// the right of mu.
		return mu + sigma * (1 - 2 * p) / (p * (1 - p));
	}

	@Override
	public double var() {
		double sigma = getDouble(PARAM_SIGMA);
		double p = getDouble(PARAM_P);
		// Depends only on sigma and p; for sigma = 1 and p = 0.5 it is 0.5/0.0625 = 8.
		return sigma * sigma * (1 - 2 * p + 2 * p * p) / ((1 - p) * (1 - p) * p * p);
	}

	@Override
	public double skew() {
		double p = getDouble(PARAM_P);
		// Zero at p = 0.5 because the two cubes cancel.
		return 2 * ((1 - p) * (1 - p) * (1 - p) - p * p * p) / Math.pow((1 - p) * (1 - p) + p * p, 1.5);
	}

	@Override
	public double kurt() {
		double p = getDouble(PARAM_P);
		// For p = 0.5 the numerator is 1.5 and the denominator 0.25, giving 6.
		return (9 * p * p * p * p + 6 * p * p * (1 - p) * (1 - p) + 9 * Math.pow(1 - p, 4D)) / Math.pow(1 - 2 * p + 2 * p * p, 2);
	}

	@Override
	public double[] mle(double[] x) throws SolverException {

		// Starts at the sample mean, sigma = 1 and p = 0.5, and keeps sigma within [0, infinity)
		// and p within [0, 1].
		return MLE.fit(this, x, new double[] { Descriptive.mean(x), 1, 0.5 }, new double[] { Double.NEGATIVE_INFINITY, 0, 0 }, new double[] { Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY, 1 });
	}

	@Override
	public double[] mom(double[] x) throws SolverException {

		// Uses the same start point and bounds as mle, so both fits search the same box.
		return MoM.fit(this, x, new double[] { Descriptive.mean(x), 1, 0.5 }, new double[] { Double.NEGATIVE_INFINITY, 0, 0 }, new double[] { Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY, 1 });
	}

	public static class AldMetadata extends FunctionDistributionMetadata {
		public static final String KEY = "ald";

		public AldMetadata() {
			super(KEY, null, "Asymmetric Laplace distribution", "Specifies an Asymmetric Laplace distribution distribution with location mu, scale sigma and skew p.",
					new FunctionParameterMetadata("mu", "Location", new Double(DEFAULT_MU), "The location parameter"),
					new FunctionParameterMetadata("sigma", "Scale", new Double(DEFAULT_SIGMA), "The scale parameter", new BoundaryConditions("0<x")),
					new FunctionParameterMetadata("skew", "Skew", new Double(DEFAULT_P), "The skew parameter", new BoundaryConditions("0<x<1")).altKeys("p"));
		}

		@Override
		public void test(Object... parameterValues) throws IllegalArgumentException {
			super.test(parameterValues);
		}

	}

}
