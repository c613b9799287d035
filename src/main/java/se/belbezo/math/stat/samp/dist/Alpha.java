/*
 * Evaluates an alpha distribution on x > 0 with two shape parameters, alpha and beta, by reducing
 * each formula to a standard normal Norm instance. The cdf is Phi(alpha - beta/x) / Phi(alpha),
 * the pdf is its derivative, and inv solves that ratio for x through the normal quantile. The
 * normal instance is built lazily on first use and then reused by pdf, cdf and inv of the same
 * object. mle and mom refuse any sample whose minimum is not strictly positive, and otherwise fit
 * from the default shapes with zero lower bounds.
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

public class Alpha extends AbstractContinuousDistribution {
	private static final int PARAM_ALPHA = 0;
	private static final int PARAM_BETA = 1;
	private static final double DEFAULT_ALPHA = 5D;
	private static final double DEFAULT_BETA = 5D;

	public Alpha(double alpha, double beta) {
		super(new Object[] { alpha, beta });
	}

	public Alpha() {
		super();
	}

	public Alpha(double[] par) {
		this(par[0], par[1]);
	}

	private static final FunctionDistributionMetadata metadata = new AlphaMetadata();

	@Override
	public FunctionDistributionMetadata getMetadata() {
		return metadata;
	}

	/**
	 * Cached standard normal that stays null until getNorm first runs, so reads should go through
	 * getNorm.
	 */
	Norm norm;

	private Norm getNorm() {
		if (norm == null)
		{
			norm = new Norm(0, 1);
		}
		return norm;
	}

	@Override
	public double[] pdf(double[] x) {
		double[] y = new double[x.length];

		double alpha = getDouble(PARAM_ALPHA);
		double beta = getDouble(PARAM_BETA);

		for (int i = 0; i < y.length; i++)
		{
			if (x[i] > 0)
			{
				// Derivative of the cdf below: the chain rule on alpha - beta/x contributes
				// beta/x^2, and dividing by Phi(alpha) renormalizes the mass to the region x > 0.
				y[i] = beta * getNorm().pdf(alpha - beta / x[i]) / (Math.pow(x[i], 2) * (getNorm().cdf(alpha)));
			}
			else
			{
				// x <= 0 lies outside the support, and the branch also keeps beta/x from dividing
				// by zero.
				y[i] = 0;
			}
		}

		return y;
	}

	@Override
	public double[] cdf(double[] x) {
		double[] p = new double[x.length];

		double alpha = getDouble(PARAM_ALPHA);
		double beta = getDouble(PARAM_BETA);

		for (int i = 0; i < p.length; i++)
		{
			if (x[i] > 0)
			{
				p[i] = getNorm().cdf(alpha - beta / x[i]) / getNorm().cdf(alpha);
			}
			else
			{
				p[i] = 0;
			}
		}

		return p;
	}

	@Override
	public double[] inv(double[] p) {
		double[] r = new double[p.length];

		double alpha = getDouble(PARAM_ALPHA);
		double beta = getDouble(PARAM_BETA);

		for (int i = 0; i < r.length; i++)
		{
			if (p[i] < 1 && p[i] >= 0)
			{
				// Solves Phi(alpha - beta/x) = p*Phi(alpha) for x. p = 1 is handled separately as
				// +infinity, because there the quantile is taken of Phi(alpha) itself and the
				// denominator goes to zero.
				r[i] = beta / (alpha - getNorm().inv(getNorm().cdf(alpha) * p[i]));

			}
			else if (p[i] == 1)
			{
				r[i] = Double.POSITIVE_INFINITY;
			}
			else
			{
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
	public double[] mle(double[] x) throws SolverException {

		// The test is min > 0, so a sample containing zero is rejected as well as one with
		// negative values.
		if (Descriptive.min(x) > 0)
		{

			// Starts from the default shapes 5 and 5, with both lower bounds at zero and no upper
			// bounds.
			return MLE.fit(this, x, new double[] { DEFAULT_ALPHA, DEFAULT_BETA }, new double[] { 0, 0 });

		}
		else
			throw new SolverException("Alpha", "Maximum Likelihood", "Negative data cannot be fitted.");
	}

	@Override
	public double[] mom(double[] x) throws SolverException {

		if (Descriptive.min(x) > 0)
		{

			return MoM.fit(this, x, new double[] { DEFAULT_ALPHA, DEFAULT_BETA }, new double[] { 0, 0 });

		}
		else
			throw new SolverException("Alpha", "Method of Moments", "Negative data cannot be fitted.");
	}

	public static class AlphaMetadata extends FunctionDistributionMetadata {
		public static final String KEY = "alpha";

		public AlphaMetadata() {
			super(KEY, new String[] { "alp" }, "Alpha", "Specifies an alpha distribution with the entered shape values alpha and beta.",
					new FunctionParameterMetadata("alpha", "First shape", new Double(DEFAULT_ALPHA), "First shape", new BoundaryConditions("0<x")),
					new FunctionParameterMetadata("beta", "Second shape", new Double(DEFAULT_BETA), "Second shape", new BoundaryConditions("0<x")));

		}

		@Override
		public void test(Object... parameterValues) throws IllegalArgumentException {
			super.test(parameterValues);
		}
	}

}
