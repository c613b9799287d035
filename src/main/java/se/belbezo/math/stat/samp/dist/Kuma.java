/*
 * Implements the Kumaraswamy distribution on [0,1] with shapes a and b. The pdf, cdf and quantile
 * have closed forms, and each clamps or rejects values outside the unit interval. The mean,
 * variance, skewness and kurtosis are all built from one raw-moment helper that calls
 * DistUtil.beta. mle runs MLE.fit from the uniform case a=b=1.
 */
package se.belbezo.math.stat.samp.dist;

import se.belbezo.math.common.BoundaryConditions;
import se.belbezo.math.common.FunctionDistributionMetadata;
import se.belbezo.math.common.FunctionParameterMetadata;
import se.belbezo.math.fit.MLE;
import se.belbezo.math.ode.SolverException;
import se.belbezo.math.stat.samp.AbstractContinuousDistribution;
import se.belbezo.math.stat.samp.DistUtil;

/**
 * Kumaraswamy distribution on [0,1] with shape parameters a and b, with density
 * f(x)=a*b*x^(a-1)*(1-x^a)^(b-1).
 */
public class Kuma extends AbstractContinuousDistribution {

	private static final int PARAM_A = 0;
	private static final int PARAM_B = 1;

	private static final FunctionDistributionMetadata metadata = new KumaMetadata();

	public Kuma(double a, double b) {
		super(Double.valueOf(a), Double.valueOf(b));
	}

	public Kuma() {
	}

	public Kuma(double[] par) {
		this(par[0], par[1]);
	}

	@Override
	public FunctionDistributionMetadata getMetadata() {
		return metadata;
	}

	@Override
	public double[] pdf(double[] x) {
		double[] y = new double[x.length];
		double a = getDouble(PARAM_A);
		double b = getDouble(PARAM_B);
		for (int i = 0; i < y.length; i++) {
			// Only the open interval is evaluated, because x^(a-1) at x=0 grows without bound when
			// a<1; 0, 1 and points outside get density 0.
			if (x[i] > 0 && x[i] < 1) {
				y[i] = a * b * Math.pow(x[i], a - 1) * Math.pow(1 - Math.pow(x[i], a), b - 1);
			} else {
				y[i] = 0;
			}
		}
		return y;
	}

	@Override
	public double[] cdf(double[] x) {
		double[] p = new double[x.length];
		double a = getDouble(PARAM_A);
		double b = getDouble(PARAM_B);
		for (int i = 0; i < p.length; i++) {
			if (x[i] <= 0) {
				p[i] = 0;
			} else if (x[i] >= 1) {
				p[i] = 1;
			} else {
				// For a=2, b=2 and x=0.5 this gives 1-(1-0.25)^2=1-0.5625=0.4375.
				p[i] = 1 - Math.pow(1 - Math.pow(x[i], a), b);
			}
		}
		return p;
	}

	@Override
	public double[] inv(double[] p) {
		double[] r = new double[p.length];
		double a = getDouble(PARAM_A);
		double b = getDouble(PARAM_B);
		for (int i = 0; i < r.length; i++) {
			// Probabilities outside [0,1] yield NaN. Inside, the closed-form cdf is solved for x:
			// with a=b=2 and p=0.4375, (1-0.5625^0.5)^0.5=(0.25)^0.5=0.5.
			if (p[i] >= 0 && p[i] <= 1) {
				r[i] = Math.pow(1 - Math.pow(1 - p[i], 1 / b), 1 / a);
			} else {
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
	public double max() {
		return 1;
	}

	/**
	 * The n:th raw moment b*B(1+n/a,b).
	 */
	private double rawMoment(int n) {
		double a = getDouble(PARAM_A);
		double b = getDouble(PARAM_B);
		// n/a is floating division because a is a double. For a=b=2 and n=1:
		// 2*B(1.5,2)=2/(1.5*2.5)≈0.533, which is the mean.
		return b * DistUtil.beta(1 + n / a, b);
	}

	@Override
	public double mean() {
		return rawMoment(1);
	}

	@Override
	public double var() {
		// Variance is the second raw moment minus the squared first.
		return rawMoment(2) - Math.pow(rawMoment(1), 2);
	}

	@Override
	public double skew() {
		double m1 = rawMoment(1);
		// The third central moment is expanded in raw moments and divided by var^1.5. Each
		// rawMoment call evaluates the beta function again.
		return (rawMoment(3) - 3 * m1 * rawMoment(2) + 2 * Math.pow(m1, 3)) / Math.pow(var(), 1.5);
	}

	@Override
	public double kurt() {
		double m1 = rawMoment(1);
		// The fourth central moment is expanded in raw moments and divided by var^2, which gives
		// the plain kurtosis rather than the excess.
		return (rawMoment(4) - 4 * m1 * rawMoment(3) + 6 * m1 * m1 * rawMoment(2) - 3 * Math.pow(m1, 4)) / Math.pow(var(), 2);
	}

	@Override
	public double mode() {
		double a = getDouble(PARAM_A);
		double b = getDouble(PARAM_B);
		// An interior mode exists only when both shapes are at least 1 and not both equal to 1;
		// otherwise NaN is returned. For a=b=2: (1/3)^(1/2)≈0.577.
		if (a >= 1 && b >= 1 && a * b > 1) {
			return Math.pow((a - 1) / (a * b - 1), 1 / a);
		}
		return Double.NaN;
	}

	@Override
	public double[] mle(double[] x) throws SolverException {
		// Starts from a=b=1, the uniform distribution, and keeps both shapes at or above 0.
		return MLE.fit(this, x, new double[] { 1, 1 }, new double[] { 0, 0 });
	}

	@Override
	public boolean isValidPars(double[] x) {
		// Rejects non-positive shapes in addition to the base-class checks.
		return super.isValidPars(x) && 0 < x[PARAM_A] && 0 < x[PARAM_B];
	}

	public static class KumaMetadata extends FunctionDistributionMetadata {
		public static final String KEY = "kuma";

		public KumaMetadata() {
			super(KEY, new String[] { "kumaraswamy" }, "Kumaraswamy",
					"Specifies a Kumaraswamy distribution with the shape parameters a and b.",
					new FunctionParameterMetadata("a", "First shape", new Double(2), "The first shape parameter", new BoundaryConditions("0<x")),
					new FunctionParameterMetadata("b", "Second shape", new Double(2), "The second shape parameter", new BoundaryConditions("0<x")));
			setInformation("<p>The Kumaraswamy distribution is a double bounded distribution similar to the Beta distribution, "
					+ "but with a closed form cumulative distribution function.</p>"
					+ "<p><tt>f(x,a,b) = a*b*x^(a-1)*(1-x^a)^(b-1)</tt></p>"
					+ "<p>support [0 &lt;= x &lt;= 1]</p><br>");
		}

		@Override
		public void test(Object... parameterValues) throws IllegalArgumentException {
			super.test(parameterValues);
		}
	}
}
