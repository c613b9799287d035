/*
 * Models the Johnson SB distribution, a bounded variable on (epsilon, epsilon + lambda). Its
 * logit, scaled by eta and shifted by gamma, is standard normal. The pdf, cdf and inv all map a
 * point to d = (x - ε)/λ in (0, 1) and go through the lazily created standard normal. The mean
 * comes from numerical integration and the mode from a grid search. Fitting passes the bounds that
 * keep the data inside the support to the generic MLE solver.
 */
package se.belbezo.math.stat.samp.dist;

import se.belbezo.math.common.BoundaryConditions;
import se.belbezo.math.common.FunctionDistributionMetadata;
import se.belbezo.math.common.FunctionParameterMetadata;
import se.belbezo.math.fit.MLE;
import se.belbezo.math.ode.SolverException;
import se.belbezo.math.stat.Descriptive;
import se.belbezo.math.stat.samp.AbstractContinuousDistribution;

public class Jsb extends AbstractContinuousDistribution {
	// Parameters
	private static final int PARAM_GAMMA = 0;
	private static final int PARAM_ETA = 1;
	private static final int PARAM_EPSILON = 2;
	private static final int PARAM_LAMBDA = 3;
	private static final double DEFAULT_GAMMA = 0.5;
	private static final double DEFAULT_ETA = 1.0;
	private static final double DEFAULT_EPSILON = 0.0;
	private static final double DEFAULT_LAMBDA = 1.0;

	Norm norm; // Norm distribution with zero mean and variance 1 used by cdf and inv
	// File metadata
	private static final FunctionDistributionMetadata metadata = new JsbMetadata();

	public Jsb(double gamma, double eta, double epsilon, double lambda) {
		super(gamma, eta, epsilon, lambda);
	}

	public Jsb() {
		super();
	}

	public Jsb(double[] par) {
		this(par[0], par[1], par[2], par[3]);
	}

	/**
	 * The standard normal is created once and reused by cdf and inv on this instance.
	 */
	private Norm getNorm() {
		if (norm == null) {
			norm = new Norm();
		}
		return norm;
	}

	@Override
	public FunctionDistributionMetadata getMetadata() {
		return metadata;
	}

	public double[] pdf(double[] x) {
		double[] y = new double[x.length];

		double epsilon = getDouble(PARAM_EPSILON);
		double eta = getDouble(PARAM_ETA);
		double lambda = getDouble(PARAM_LAMBDA);
		double gamma = getDouble(PARAM_GAMMA);

		for (int i = 0; i < y.length; i++) {
			// The support is open. At the ends d would be 0 or 1, and log(d/(1 - d)) would be
			// infinite, so those points get zero density.
			if (x[i] > epsilon && x[i] < epsilon + lambda) {

				double d5 = (x[i] - epsilon) / lambda;
				y[i] = eta / (lambda * d5 * (1.0 - d5) * Math.sqrt(2 * Math.PI))
						* Math.exp(-Math.pow(gamma + eta * Math.log(d5 / (1.0 - d5)), 2.0) / 2.0);
			} else {
				y[i] = 0.0;
			}
		}
		return y;
	}

	public double[] cdf(double[] x) {
		double[] p = new double[x.length];
		double epsilon = getDouble(PARAM_EPSILON);
		double eta = getDouble(PARAM_ETA);
		double lambda = getDouble(PARAM_LAMBDA);
		double gamma = getDouble(PARAM_GAMMA);

		for (int i = 0; i < p.length; i++) {
			if (x[i] >= epsilon + lambda) {
				p[i] = 1.0;
			} else if (x[i] > epsilon) {
				double d5 = (x[i] - epsilon) / lambda;
				// With the defaults (gamma 0.5, eta 1, epsilon 0, lambda 1) at x = 0.5: d = 0.5,
				// the log-ratio is 0, and the result is Φ(0.5) ≈ 0.69.
				p[i] = getNorm().cdf(gamma + eta * Math.log(d5 / (1.0 - d5)));
			} else {
				p[i] = 0.0;
			}
		}
		return p;
	}

	public double[] inv(double[] p) {
		double[] r = new double[p.length];
		double d5, d6;

		double epsilon = getDouble(PARAM_EPSILON);
		double eta = getDouble(PARAM_ETA);
		double lambda = getDouble(PARAM_LAMBDA);
		double gamma = getDouble(PARAM_GAMMA);

		for (int i = 0; i < r.length; i++) {
			if (p[i] < 1.0 && p[i] > 0.0) {

				d6 = getNorm().inv(p[i]);
				d5 = (d6 - gamma) / eta;
				// A normal quantile beyond ±100, or an exponent beyond about ±709.78 where exp
				// leaves the double range, is clamped to the nearest support edge.
				if (d6 >= 100.00D || d5 >= 709.782712893384D) {
					r[i] = max();
				} else if (d6 <= -100.0D || d5 <= -709.782712893384D) {
					r[i] = min();
				} else {
					d5 = Math.exp(d5);
					// Algebraically this is ε + λ · e / (1 + e), the inverse of the logit used in
					// cdf.
					r[i] = (epsilon + (epsilon + lambda) * d5) / (1.0 + d5);
				}
			} else {
				if (p[i] == 1.0) {
					r[i] = max();
				} else if (p[i] == 0.0) {
					r[i] = min();
				} else {
					r[i] = Double.NaN;
				}
			}
		}

		return r;
	}

	@Override
	public double min() {
		final double epsilon = getDouble(PARAM_EPSILON);
		return epsilon;
	}

	@Override
	public double max() {
		final double epsilon = getDouble(PARAM_EPSILON);
		final double lambda = getDouble(PARAM_LAMBDA);
		return epsilon + lambda;
	}

	@Override
	public double mean() {
		// Steps across the support in n equal slices. Each slice adds its left x times the average
		// of the pdf at its two ends times dt. The pdf is zero at both open ends, so the edges add
		// nothing.
		int n = 10000;
		double dt, mean = 0.0;
		double min = min();
		double max = max();
		double range = max - min;

		dt = range / n;

		// trapezoidal integration of x * pdf(x) over the support
		for (double i = min; i < max; i += dt) {

			mean = mean + i * dt * (pdf(i) + pdf(i + dt)) / 2.0;
		}
		return mean;
	}

	@Override
	public double mode() {
		double min = min();
		double max = max();
		int n = 1000;
		double dx;

		// Samples 1000 evenly spaced points. Because the test is a strict >, the first point that
		// reaches the highest density is the one returned.
		dx = (max - min) / n;
		double x = min;
		double pdf, maxpdf = pdf(x);
		for (double i = min + dx; i <= max; i += dx) {
			pdf = pdf(i);
			if (pdf > maxpdf) {
				maxpdf = pdf;
				x = i;
			}
		}
		return x;
	}

	@Override
	public double[] mle(double[] x) throws SolverException {
		double min = Descriptive.min(x);
		double max = Descriptive.max(x);
		// initial values
		double[] start = { 0.0, 1.0, min - 1.0, max - min + 1.0 };
		// lower bounds
		double[] lb = { Double.NEGATIVE_INFINITY, 0.0, Double.NEGATIVE_INFINITY, max - min };
		// upper bounds
		double[] ub = { Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY, min, Double.POSITIVE_INFINITY };

		return MLE.fit(this, x, start, lb, ub);
	}

	public static class JsbMetadata extends FunctionDistributionMetadata {
		public static final String KEY = "jsb";

		public JsbMetadata() {
			// gamma and epsilon have no bounds, while eta and lambda must be strictly positive.
			super(
					KEY,
					new String[] { "johnsonsb" },
					"Johnson SB",
					"Specifies an Johnson SB distribution with the entered shape gamma and eta and location epsilon and lambda.",
					new FunctionParameterMetadata("gamma", "First shape", new Double(DEFAULT_GAMMA), "First shape"),
					new FunctionParameterMetadata("eta", "Second shape", new Double(DEFAULT_ETA), "Second shape",
							new BoundaryConditions("0<x")),
					new FunctionParameterMetadata("epsilon", "First location", new Double(DEFAULT_EPSILON), "First location"),
					new FunctionParameterMetadata("lambda", "Second location", new Double(DEFAULT_LAMBDA), "Second location",
							new BoundaryConditions("0<x")));
		}

		@Override
		public void test(Object... parameterValues) throws IllegalArgumentException {
			super.test(parameterValues);
		}
	}
}
