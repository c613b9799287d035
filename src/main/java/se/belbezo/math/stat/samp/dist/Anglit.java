/*
 * Evaluates an anglit distribution with location t and half-width s on the support [t - s, t + s].
 * The cdf is sin^2 of an angle running from 0 to pi/2 across the support, the pdf is its
 * derivative written as a shifted sine, and inv undoes the cdf by taking the arcsine of the square
 * root of p. min, max, mean and mode follow from the symmetric support. mle and mom derive start
 * points from the sample mean, minimum and maximum before calling MLE.fit and MoM.fit, with only
 * the scale bounded below by zero.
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

public class Anglit extends AbstractContinuousDistribution {
	private static final int PARAM_T = 0;
	private static final int PARAM_S = 1;
	private static final double DEFAULT_T = 0D;
	private static final double DEFAULT_S = 0.785D;

	public Anglit(double t, double s) {
		super(new Double[] { t, s });
	}

	public Anglit() {
		super();
	}

	public Anglit(double[] par) {
		this(par[0], par[1]);
	}

	private static final FunctionDistributionMetadata metadata = new AnglitMetadata();

	@Override
	public FunctionDistributionMetadata getMetadata() {
		return metadata;
	}

	@Override
	public double[] pdf(double[] x) {
		double[] y = new double[x.length];

		double t = getDouble(PARAM_T);
		double s = getDouble(PARAM_S);

		for (int i = 0; i < y.length; i++)
		{
			if (x[i] >= t - s && x[i] <= t + s)
			{
				// Equals pi/(4s)*cos(pi/2*(x-t)/s), which peaks at x = t and falls to zero at both
				// ends; with the default s = 0.785 the peak is about 1.0005.
				y[i] = Math.sin(Math.PI / 2 * (x[i] - t) / s + Math.PI / 2) / s * Math.PI / 4;
			}
			else
			{
				y[i] = 0D;
			}
		}

		return y;
	}

	@Override
	public double[] cdf(double[] x) {
		double t = getDouble(PARAM_T);
		double s = getDouble(PARAM_S);

		double[] p = new double[x.length];
		for (int i = 0; i < p.length; i++)
		{
			if (x[i] >= t - s && x[i] <= t + s)
			{
				// At x = t the angle is pi/4, so the cdf is 0.5, while at t - s and t + s it is 0
				// and 1.
				p[i] = Math.pow(Math.sin(Math.PI / 4 * (x[i] - t) / s + Math.PI / 4), 2D);
			}
			else if (x[i] > t + s)
			{
				p[i] = 1.0D;
			}
			else
			{
				p[i] = 0D;
			}
		}

		return p;
	}

	@Override
	public double[] inv(double[] p) {
		double t = getDouble(PARAM_T);
		double s = getDouble(PARAM_S);

		double[] r = new double[p.length];

		for (int i = 0; i < r.length; i++)
		{
			if (p[i] < 1 && p[i] > 0)
			{
				// Inverse of the cdf: p = 0.5 gives asin(sqrt(0.5)) = pi/4, so the bracket is 0
				// and the result is t.
				r[i] = t + s * ((4. / Math.PI) * Math.asin(Math.sqrt(p[i])) - 1.);
			}
			else if (p[i] == 1 || p[i] == 0)
			{
				// the support bounds
				r[i] = p[i] == 1 ? t + s : t - s;
			}
			else
			{
				r[i] = Double.NaN;
			}
		}

		return r;
	}

	@Override
	public double max() {
		double t = getDouble(PARAM_T);
		double s = getDouble(PARAM_S);
		return t + s;

	}

	@Override
	public double min() {
		double t = getDouble(PARAM_T);
		double s = getDouble(PARAM_S);
		return t - s;
	}

	@Override
	public double mean() {
		return getDouble(PARAM_T);
	}

	@Override
	public double mode() {
		return getDouble(PARAM_T);
	}

	@Override
	public double[] mle(double[] x) throws SolverException {

		double m = Descriptive.mean(x);
		double min = Descriptive.min(x);
		double max = Descriptive.max(x);

		double[] lb = new double[] { Double.NEGATIVE_INFINITY, 0 };
		// The starting half-width exceeds the largest distance from the mean to any sample by 1.0,
		// so every point lies inside the starting support and has nonzero density.
		return MLE.fit(this, x, new double[] { m, Math.max(m - min, max - m) + 1.0 }, lb);
	}

	@Override
	public double[] mom(double[] x) throws SolverException {

		double m = Descriptive.mean(x);
		double min = Descriptive.min(x);
		double max = Descriptive.max(x);

		double[] lb = new double[] { Double.NEGATIVE_INFINITY, 0 };
		// Starts the scale at half the sample range, the half-width that just spans the data.
		return MoM.fit(this, x, new double[] { m, (max - min) / 2D }, lb);
	}

	public static class AnglitMetadata extends FunctionDistributionMetadata {
		public static final String KEY = "anglit";

		public AnglitMetadata() {

			super(KEY, new String[] { "ang" }, "Anglit", "Specifies an anglit distribution with the entered location t and scale s.",
					new FunctionParameterMetadata("t", "Location", new Double(DEFAULT_T), "Location"),
					new FunctionParameterMetadata("scale", "Scale", new Double(DEFAULT_S), "Scale", new BoundaryConditions("0<x")).altKeys("s"));
		}

		@Override
		public void test(Object... parameterValues) throws IllegalArgumentException {
			super.test(parameterValues);
		}
	}

}
