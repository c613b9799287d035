/*
 * Evaluates the arc-sine distribution on (0, 1), which has no parameters, so the array constructor
 * ignores its argument. The cdf is 2/pi * asin(sqrt(x)), the pdf is its derivative and inv is
 * sin^2(p*pi/2). The bounds, mean, variance, skewness and kurtosis are returned as constants.
 * ArcsinMetadata registers the key with three aliases and attaches an HTML information text.
 */
package se.belbezo.math.stat.samp.dist;

import se.belbezo.math.common.FunctionDistributionMetadata;
import se.belbezo.math.stat.samp.AbstractContinuousDistribution;

public class Arcsin extends AbstractContinuousDistribution {

	public Arcsin() {
		super();
	}

	/**
	 * The array is never read, so an array of any length, or null, is accepted.
	 */
	public Arcsin(double[] par) {
		this();
	}

	private static final FunctionDistributionMetadata metadata = new ArcsinMetadata();

	@Override
	public FunctionDistributionMetadata getMetadata() {
		return metadata;
	}

	@Override
	public double[] pdf(double[] x) {
		double[] y = new double[x.length];

		for (int i = 0; i < y.length; i++)
		{
			if (x[i] < 1 && x[i] > 0)
			{
				// The density grows without bound near 0 and 1, and the endpoints themselves go to
				// the zero branch, where 1/0 would otherwise produce infinity.
				y[i] = 1 / (Math.PI * Math.sqrt(x[i] * (1 - x[i])));
			}
			else
			{
				y[i] = 0;
			}
		}

		return y;
	}

	@Override
	public double[] cdf(double[] x) {
		double[] p = new double[x.length];

		for (int i = 0; i < p.length; i++)
		{
			if (x[i] < 1 && x[i] > 0)
			{
				// Example: x = 0.25 gives asin(0.5) = pi/6, so the cdf is 1/3.
				p[i] = 2. * Math.asin(Math.sqrt(x[i])) / Math.PI;
			}
			else if (x[i] >= 1)
			{
				p[i] = 1;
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

		for (int i = 0; i < r.length; i++)
		{
			if (p[i] <= 1 && p[i] >= 0)
			{
				// Inverse of the cdf: p = 1/3 gives sin^2(pi/6) = 0.25, and p = 0 and p = 1 map to
				// the ends of the support.
				r[i] = Math.pow(Math.sin(p[i] * Math.PI / 2.), 2);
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
		return 1.;
	}

	@Override
	public double min() {
		return 0.;
	}

	@Override
	public double mean() {
		return 0.5;
	}

	@Override
	public double var() {
		return 1. / 8.;
	}

	@Override
	public double skew() {
		return 0.;
	}

	@Override
	public double kurt() {
		return 3. / 2.;
	}

	public static class ArcsinMetadata extends FunctionDistributionMetadata {
		public static final String KEY = "arcsin";

		public ArcsinMetadata() {

			super(KEY, new String[] { "asin", "asine", "arcsine" }, "Arc-sine", "Specifies an arcsin distribution.");
			this.setInformation("<p>The arc-sine distribution is a special case of the beta distribution with both parameters equal to 1/2. The generalized arc-sine distribution is the special case"
					+ " of the beta distribution where the two parameters sum to 1 but are not necessarily equal to 1/2.</p><p><tt>f(x) = 1/(pi*sqrt(x*(1-x)))</tt></p><p>support [0 &lt; x &lt; 1]</p><br>");
		}

		@Override
		public void test(Object... parameterValues) throws IllegalArgumentException {
			super.test(parameterValues);
		}
	}

}
